/*
 * Stand-in for Google Mobile Ads (not the real SDK): an interstitial that reports loaded once its
 * request has been made (posted on the main looper) and shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
	private AdListener adListener;
	private String adUnitId;
	private boolean loaded;
	/** Whether show() was called on a loaded ad. */
	private boolean shown;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				loaded = adUnitId != null;
				if (adListener == null)
					return;
				if (loaded)
					adListener.onAdLoaded();
				else
					adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
			}
		});
	}

	/** Shows nothing; a shown ad is used up. */
	public void show() {
		shown = loaded;
		loaded = false;
	}
}
