/*
 * The Application subclass sets up shared services when the process starts: a disk-backed image
 * loader, a folder named after the app on external storage, and the Instabug reporter. Activities
 * then use it to request ads. loadAd builds one shared banner view, setAdToLayout moves that view
 * into a given layout, and destroy releases it so the next loadAd builds a fresh one.
 * loadInterstitial loads a full-screen ad and shows it as soon as it arrives. A registered
 * AdLoadedListener is told when the banner finishes loading.
 */
package com.selnevia.app;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zaltefen.selnevia.MainActivity;
import com.bribedor.selnevia.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.instabug.library.Instabug;
import com.instabug.wrapper.impl.v10.InstabugAnnotationActivity;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SelneVia extends Application {

	/**
	 * Rebuilt as "<package>/SelneVia" by each load method and used as the tag for the interstitial
	 * listener's log lines.
	 */
	String LOG_TAG;

	private InterstitialAd interstitialAd;
	private String deviceId;

	public AdView adView;
	public View myAdView;

	public boolean isAdLoaded;
	/**
	 * The ad unit ids are static and filled from string resources in onCreate, which must run
	 * before either load method reads them.
	 */
	private static String AD_UNIT_ID;
	private static String INTERSTITIAL_UNIT_ID;

	AdLoadedListener adLoadListener;

	// onCreate() will perform initialization logic
	@Override
	public void onCreate() {
		super.onCreate();
		LOG_TAG = getPackageName() + "/" + this.getClass().getSimpleName();
		deviceId = getTestDeviceId();
		AD_UNIT_ID = getString(R.string.AD_UNIT_ID);
		INTERSTITIAL_UNIT_ID = getString(R.string.Interstitial_Ad_Unit_Id);

		File cacheDir = StorageUtils
				.getCacheDirectory(getApplicationContext());
		// Three loader threads take requests in arrival order, and memory keeps only one decoded
		// size per image; the disk cache in the app cache directory has limits of 50 MB (50 * 1024
		// * 1024 bytes) and 100 files.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.threadPoolSize(3)
				.tasksProcessingOrder(QueueProcessingType.FIFO)
				.denyCacheImageMultipleSizesInMemory()
				.diskCache(new UnlimitedDiscCache(cacheDir))
				.diskCacheSize(50 * 1024 * 1024).diskCacheFileCount(100).build();

		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
		File file = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/" + getString(com.ixbedor.R.string.app_name));
		// The boolean result of mkdirs is ignored, so a folder that already exists is not an
		// error.
		file.mkdirs();

		Instabug.initialize(this)
				.setAnnotationActivityClass(InstabugAnnotationActivity.class)
				.setShowIntroDialog(true, MainActivity.class)
				.setCommentRequired(true).enableEmailField(true, true)
				.setEnableOverflowMenuItem(true).setTrackUserSteps(true);

	}

	protected void finalize() throws Throwable {
		super.finalize();
	}

	public void loadAd(final Activity activity) {

		LOG_TAG = getPackageName() + "/" + this.getClass().getSimpleName();
		deviceId = getTestDeviceId();
		// A banner is built only when none exists, so repeated calls reuse the same view until
		// destroy() clears myAdView.
		if (!isAdLoaded && myAdView == null) {
			adView = new AdView(this);
			adView.setAdSize(AdSize.SMART_BANNER);
			adView.setAdUnitId(AD_UNIT_ID);

			Log.e("device id", deviceId);
			AdRequest.Builder builder = new AdRequest.Builder();
			// deviceId can be the empty string when getTestDeviceId finds no match, and it is
			// still passed to the log and to addTestDevice.
			AdRequest adRequest = builder.addTestDevice(deviceId).build();

			adView.loadAd(adRequest);
			myAdView = adView;
			adView.setAdListener(new AdListener() {

				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
				}

				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					// Only a successful load sets the flag; a failure leaves it false, but the
					// non-null myAdView still blocks a rebuild.
					isAdLoaded = true;
					if (adLoadListener != null) {
						adLoadListener.onAdLoaded(isAdLoaded);
					}
				}
			});

		}

	}

	/**
	 * loadAd must have run first, because this dereferences myAdView without a null check.
	 */
	public void setAdToLayout(ViewGroup viewGroup) {

		// An Android view can have only one parent, so the banner is detached from the layout that
		// last held it before it is added here.
		if (myAdView.getParent() != null)
			((ViewGroup) myAdView.getParent()).removeView(myAdView);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		viewGroup.addView(myAdView, params);

		viewGroup.invalidate();

	}

	/**
	 * Each call builds a new InterstitialAd and replaces the previous reference; the activity
	 * argument is not used.
	 */
	public void loadInterstitial(final Activity activity) {
		LOG_TAG = getPackageName() + "/" + this.getClass().getSimpleName();
		deviceId = getTestDeviceId();
		// Create the interstitial.
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(INTERSTITIAL_UNIT_ID);

		// Create ad listener.
		interstitialAd.setAdListener(new AdListener() {

			@Override
			public void onAdLoaded() {
				Log.d(LOG_TAG, "onAdLoaded");
				// The ad is shown as soon as it loads, so callers only need to start the load.
				interstitialAd.show();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				String errorReason = getErrorReason(errorCode);
				String message = String.format("onAdFailedToLoad (%s)",
						errorReason);
				Log.d(LOG_TAG, message);
			}
		});

		// Begin loading your interstitial.

		AdRequest adRequest = new AdRequest.Builder().addTestDevice(deviceId)
				.build();
		interstitialAd.loadAd(adRequest);
	}

	public void destroy() {
		// Clearing the flag and both view references lets the next loadAd pass its guard and build
		// a new banner.
		isAdLoaded = false;
		if (myAdView != null) {
			adView.destroy();
			adView = null;
			myAdView = null;
		}
	}

	/**
	 * Codes outside the four listed cases give an empty reason, which is logged as
	 * "onAdFailedToLoad ()".
	 */
	private String getErrorReason(int errorCode) {
		String errorMessage = "";
		switch (errorCode) {
		case AdRequest.ERROR_CODE_INTERNAL_ERROR:
			errorMessage = "Internal error";
			break;
		case AdRequest.ERROR_CODE_INVALID_REQUEST:
			errorMessage = "Invalid request";
			break;
		case AdRequest.ERROR_CODE_NETWORK_ERROR:
			errorMessage = "Network Error";
			break;
		case AdRequest.ERROR_CODE_NO_FILL:
			errorMessage = "No fill";
			break;
		}
		return errorMessage;
	}

	private static final String md5(final String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF turns a signed byte into 0–255, so a byte of -1 gives "ff" and
				// a byte of 10 gives "a", which the loop pads to "0a"; the result is always 32 hex
				// characters.
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// This is reached only when the MD5 algorithm is unavailable.
		return "";
	}

	/**
	 * Hashes ANDROID_ID into the test-device id used by both ad requests; it returns the empty
	 * string unless the package named below is installed.
	 */
	private String getTestDeviceId() {
		String androidId = Settings.Secure.getString(this.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		String md5AndroidId = "";
		try {
			// the id is only derived when this package is installed
			getPackageManager().getApplicationInfo(
					"com.gameimax.gameimaxStore", 0);
		} catch (PackageManager.NameNotFoundException e) {
			return md5AndroidId;
		}
		// Uppercasing turns a digest such as "0a1f…" into "0A1F…".
		return md5(androidId).toUpperCase();
	}

	/**
	 * Implemented by callers of setOnAdLoadedListener; it is called from the banner's onAdLoaded
	 * with true.
	 */
	public static interface AdLoadedListener {

		public void onAdLoaded(boolean isAdLoaded);

	}

	public void setOnAdLoadedListener(AdLoadedListener adlis) {
		adLoadListener = adlis;
	}
}
