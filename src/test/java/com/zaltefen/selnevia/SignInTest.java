package com.zaltefen.selnevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;

import com.bribedor.selnevia.R;
import com.selnevia.comman.SessionStore;
import com.selnevia.comman.Uttil;
import com.selnevia.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	/**
	 * Reads the same preferences that InstaImpl writes through SessionStore, so the tests can see
	 * what sign-in stored.
	 */
	SessionStore session = new SessionStore(RuntimeEnvironment.getApplication());

	@Before
	public void library() {
		Host.INSTAGRAM.setLibrary(Host.library(3));
	}

	@Test
	public void signInStoresTheTokenAndOpensMain() throws Exception {
		Splash splash = Host.launch();
		splash.findViewById(R.id.btn_login).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView webView = Host.signInWebView();
		String page = shadowOf(webView).getLastLoadedUrl();
		assertTrue(page, page.startsWith(Host.INSTAGRAM.url() + "oauth/authorize/?client_id="));
		assertTrue(page, page.contains("&response_type=token"));

		// browse hands the authorize page's redirect to the WebView client, which starts GetUser;
		// waitFor runs the looper until that task's broadcast makes Splash finish.
		Host.browse(webView);
		Host.waitFor(() -> splash.isFinishing());
		assertFalse(dialog.isShowing());
		String token = session.getInstaAccessToken();
		assertNotNull(token);
		assertTrue(Host.INSTAGRAM.requests.contains("/v1/users/self?access_token=" + token));
		MainActivity main = Host.next(splash, MainActivity.class);
		assertFalse(main.isFinishing());

		// the next launch goes straight to MainActivity
		Splash again = Host.launch();
		assertTrue(again.isFinishing());
		Host.next(again, MainActivity.class);
	}

	@Test
	public void refusedSignInReachesOnFailAndSplashStays() {
		Splash splash = Host.launch();
		splash.findViewById(R.id.btn_login).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView webView = Host.signInWebView();
		// This URL starts with the callback URL but has no "access_token=", so the client reads
		// "error" from the query, calls onFail and dismisses the dialog.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
				RuntimeEnvironment.getApplication().getString(R.string.instagram_callback_url)
						+ "?error_reason=user_denied&error=access_denied");
		Host.settle(50);
		assertEquals(1, ShadowLog.getLogsForTag("Fail").size());
		assertFalse(dialog.isShowing());
		assertFalse(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertNull(session.getInstaAccessToken());
	}

	@Test
	public void logoutClearsTheSessionAndOpensSplash() throws Exception {
		MainActivity main = Host.signIn();
		main.findViewById(R.id.btn_setting).performClick();
		// Settling lets the settings click take effect before currentFragment's view is read.
		Host.settle(50);
		main.currentFragment.getView().findViewById(R.id.btnlogout).performClick();
		assertNull(session.getInstaAccessToken());
		assertTrue(main.isFinishing());
		Splash splash = Host.next(main, Splash.class);
		assertFalse(splash.isFinishing());
		assertEquals(splash, Uttil.currentActivity);
	}
}
