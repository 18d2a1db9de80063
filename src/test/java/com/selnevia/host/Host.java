package com.selnevia.host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;

import com.zaltefen.selnevia.MainActivity;
import com.zaltefen.selnevia.Splash;

import instagram.standin.InstagramStandIn;
import instagram.standin.InstagramStandIn.Media;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * What the tests need of the host: the Instagram stand-in the app is pointed at, the browser's
 * part of signing in, the download service's part of a download, and time passing.
 */
public final class Host {
	public static final InstagramStandIn INSTAGRAM;

	static {
		try {
			INSTAGRAM = new InstagramStandIn("selnevia_tester", 5);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
		System.setProperty("instagram.api", INSTAGRAM.url());
	}

	private Host() {
	}

	/** An item with a small JPEG of its own colour, and a video file when video is true. */
	public static Media media(String id, boolean video) {
		BufferedImage image = new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics graphics = image.getGraphics();
		graphics.setColor(new Color(id.hashCode() & 0xFFFFFF));
		graphics.fillRect(0, 0, 48, 32);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpg", jpeg);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		return new Media(id, "sc" + id, "owner_" + id, jpeg.toByteArray(),
				video ? ("video of " + id).getBytes() : null);
	}

	/** A library of count items, ids 100_0, 100_1, ...; every third is a video. */
	public static List<Media> library(int count) {
		List<Media> library = new ArrayList<Media>();
		for (int i = 0; i < count; i++)
			library.add(media("100_" + i, i % 3 == 2));
		return library;
	}

	/** Runs the main looper, 20 ms of clock at a time, until the condition holds (10 s at most). */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets posted work and background tasks settle for the given time. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		waitFor(() -> System.currentTimeMillis() >= end);
	}

	/** Opens the launcher activity the manifest names, as the launcher does. */
	public static Splash launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return (Splash) Robolectric.buildActivity(Splash.class, intent).setup().get();
	}

	/** Starts the activity that activity asked for last, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity activity, Class<T> type) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertTrue("no " + type.getSimpleName() + " started",
				intent != null && type.getName().equals(intent.getComponent().getClassName()));
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The WebView of the sign-in dialog that is showing. */
	public static WebView signInWebView() {
		return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
	}

	/** The browser's part: follows the page the WebView loaded and hands its redirect back. */
	public static void browse(WebView webView) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(
				shadowOf(webView).getLastLoadedUrl()).openConnection();
		connection.setInstanceFollowRedirects(false);
		String location = connection.getHeaderField("Location");
		connection.disconnect();
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location);
	}

	/** Signs in through Splash as a new user would, and returns the MainActivity it opens. */
	public static MainActivity signIn() throws IOException {
		Splash splash = launch();
		splash.findViewById(com.bribedor.selnevia.R.id.btn_login).performClick();
		browse(signInWebView());
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		return next(splash, MainActivity.class);
	}

	/**
	 * The download service's part: every request not yet done is fetched from its URI, written to
	 * its destination, marked successful and broadcast, one at a time. Returns how many it did.
	 */
	public static int completeDownloads() throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		ShadowDownloadManager manager = shadowOf(
				(DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE));
		int done = 0;
		// Robolectric numbers requests on from earlier tests: look for as many as it holds.
		for (long id = 1, found = 0; found < manager.getRequestCount(); id++) {
			if (manager.getRequest(id) == null)
				continue;
			found++;
			ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(id));
			if (request.getStatus() == DownloadManager.STATUS_SUCCESSFUL)
				continue;
			File file = new File(request.getDestination().getPath());
			try (InputStream in = new URL(request.getUri().toString()).openStream();
					FileOutputStream out = new FileOutputStream(file)) {
				in.transferTo(out);
			}
			request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
			app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
					.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
			shadowOf(Looper.getMainLooper()).idle();
			done++;
		}
		return done;
	}

	/** The fragment of the given class that the activity holds. */
	public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(fragment))
				return type.cast(fragment);
		}
		return null;
	}

	/** Taps the grid's item at position, as a finger would (the grid is laid out first). */
	public static void tap(AbsListView grid, int position) {
		settle(50);
		grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, 0);
	}

	/** Pulls to refresh: the listener the fragment gave the SwipeRefreshLayout runs. */
	public static void pull(SwipeRefreshLayout layout) throws ReflectiveOperationException {
		java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
	}

	/** The first view of the given class in the tree, depth first. */
	public static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root))
			return type.cast(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
