/*
 * Robolectric tests of the settings and help screens and of the ads, each starting from a
 * signed-in MainActivity built in signIn. open clicks a tab and returns the view of the fragment
 * then current, and tapAndGetView clicks buttons in that view. The ad tests read state kept on the
 * SelneVia application, which holds one banner for all activities.
 */
package com.zaltefen.selnevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bribedor.selnevia.R;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.instabug.wrapper.impl.v10.InstabugAnnotationActivity;
import com.selnevia.app.SelneVia;
import com.selnevia.host.Host;

import androidx.test.platform.app.InstrumentationRegistry;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	MainActivity main;

	@Before
	public void signIn() throws Exception {
		Host.INSTAGRAM.setLibrary(Host.library(3));
		main = Host.signIn();
	}

	View open(int tab) {
		main.findViewById(tab).performClick();
		Host.settle(50);
		return main.currentFragment.getView();
	}

	/**
	 * getNextStartedActivity takes the intent off Robolectric's queue, so each call sees only the
	 * intent from its own click. A click that starts nothing gives null and fails on getAction.
	 */
	Intent tapAndGetView(View settings, int button) {
		settings.findViewById(button).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent;
	}

	@Test
	public void settingsOpenTheirLinksAndTheBugReport() {
		View settings = open(R.id.btn_setting);
		assertEquals(main.getString(R.string.review_play) + "com.bribedor.selnevia",
				tapAndGetView(settings, R.id.btnreviewus).getDataString());
		assertEquals(main.getString(R.string.fb_link), tapAndGetView(settings, R.id.btnlikeonfb).getDataString());
		assertEquals(main.getString(R.string.more_app_play), tapAndGetView(settings, R.id.btnmoreapp).getDataString());

		settings.findViewById(R.id.btnreportabug).performClick();
		// The intent is read from the application, not from main, because the Instabug stub starts
		// the report activity from the Application with FLAG_ACTIVITY_NEW_TASK.
		Intent report = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(InstabugAnnotationActivity.class.getName(), report.getComponent().getClassName());
	}

	@Test
	public void helpShowsTheAppsHelp() {
		View help = open(R.id.btn_help);
		TextView text = Host.find(help, TextView.class);
		assertEquals(main.getString(R.string.help_text), text.getText().toString());
		assertTrue(text.isShown());
	}

	@Test
	public void bannerIsRequestedOncePlacedWhenLoadedAndMovedOnResume() throws Exception {
		SelneVia app = (SelneVia) main.getApplication();
		ViewGroup layAdd = (ViewGroup) main.findViewById(R.id.layadd);
		// The banner lives on the application, is already loaded after sign-in, and is the first
		// child of main's layadd slot.
		assertTrue(app.isAdLoaded);
		AdView banner = app.adView;
		assertSame(banner, layAdd.getChildAt(0));

		// another MainActivity takes the same banner; it is never in two parents
		ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
		ViewGroup secondLayAdd = (ViewGroup) second.get().findViewById(R.id.layadd);
		assertSame(banner, secondLayAdd.getChildAt(0));
		assertEquals(0, layAdd.getChildCount());
		// The second activity is torn down before main resumes. main was never paused, so onResume
		// is called directly, and it must put the same banner back in main's slot.
		second.pause().stop().destroy();
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		assertSame(banner, layAdd.getChildAt(0));
		assertSame(banner, app.adView);

		// After destroy the flag drops. loadAd must then build a new AdView, which the stub
		// reports as loaded only once its posted callback runs.
		app.destroy();
		assertFalse(app.isAdLoaded);
		app.loadAd(main);
		Host.settle(50);
		assertNotSame(banner, app.adView);
		assertTrue(app.isAdLoaded);
		assertSame(app.adView, layAdd.getChildAt(layAdd.getChildCount() - 1));
	}

	@Test
	public void interstitialShowsOnceLoaded() throws Exception {
		SelneVia app = (SelneVia) main.getApplication();
		app.loadInterstitial(main);
		// The interstitial and the stub's shown flag are both private, so reflection reads them.
		// shown stays false until the stub's posted load has run and the app's onAdLoaded has
		// called show(), which sets it only on a loaded ad.
		Field field = SelneVia.class.getDeclaredField("interstitialAd");
		field.setAccessible(true);
		InterstitialAd interstitial = (InterstitialAd) field.get(app);
		Field shown = InterstitialAd.class.getDeclaredField("shown");
		shown.setAccessible(true);
		assertFalse(shown.getBoolean(interstitial));
		Host.settle(50);
		assertTrue(shown.getBoolean(interstitial));
	}
}
