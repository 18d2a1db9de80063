package com.zaltefen.selnevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageButton;

import com.bribedor.selnevia.R;
import com.selnevia.comman.SessionStore;
import com.selnevia.fragments.BaseFragment;
import com.selnevia.fragments.HomeFragment;
import com.selnevia.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void library() {
		Host.INSTAGRAM.setLibrary(Host.library(6));
	}

	@Test
	public void withoutSessionSplashShowsLogin() {
		Splash splash = Host.launch();
		assertFalse(splash.isFinishing());
		assertEquals(View.VISIBLE, splash.findViewById(R.id.btn_login).getVisibility());
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertTrue(Splash.width > 0);
	}

	@Test
	public void withSessionSplashOpensHome() {
		// A session is stored before launch, so Splash finds it and goes straight on instead of
		// showing login.
		new SessionStore(RuntimeEnvironment.getApplication()).storeInstagram("token", "name");
		Splash splash = Host.launch();
		assertTrue(splash.isFinishing());
		MainActivity main = Host.next(splash, MainActivity.class);
		assertTrue(main.currentFragment instanceof HomeFragment);
		assertTrue(main.currentFragment.isVisible());
	}

	@Test
	public void tabsShowTheirScreenAndBackCloses() throws Exception {
		MainActivity main = Host.signIn();
		// Each row pairs a tab button with the drawable it must show when selected. Home comes
		// last, so the loop ends on HomeFragment and the back press below is made from home.
		int[][] tabs = { { R.id.btn_download, R.drawable.btn_downlods_pressed },
				{ R.id.btn_mylikes, R.drawable.btn_my_likes_pressed },
				{ R.id.btn_save, R.drawable.btn_save_pressed }, { R.id.btn_help, R.drawable.btn_help_pressed },
				{ R.id.btn_setting, R.drawable.btn_setting_pressed },
				{ R.id.btn_home, R.drawable.btn_home_pressed } };
		for (int[] tab : tabs) {
			View before = main.currentFragment.getView();
			ImageButton button = (ImageButton) main.findViewById(tab[0]);
			button.performClick();
			Host.settle(50);
			assertTrue(main.currentFragment.isVisible());
			assertEquals(View.VISIBLE, main.currentFragment.getView().getVisibility());
			assertEquals(tab[1], shadowOf(button.getDrawable()).getCreatedFromResId());
			for (BaseFragment other : main.listFrag.values())
				assertEquals(other == main.currentFragment, other.isVisible());
			// The loop starts on home and no tab repeats the one before it, so every click must
			// bring a different view.
			assertTrue(before != main.currentFragment.getView());
		}
		// each tab's fragment is created once and shown again later
		assertEquals(6, main.listFrag.size());
		assertSame(main.listFrag.get("HomeFragment"), main.currentFragment);
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
