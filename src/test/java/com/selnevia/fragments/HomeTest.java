/*
 * Drives HomeFragment and MyLikesFragment inside a signed-in MainActivity under Robolectric, with
 * Host.INSTAGRAM serving a fixed library and logging each request path. Each test builds the
 * activity through Host.signIn or Host.launch. It then clicks buttons, pulls to refresh through
 * the SwipeRefreshLayout's listener, or scrolls the grid through its own OnScrollListener. It runs
 * the main looper with Host.waitFor or Host.settle until background tasks have delivered.
 * Assertions compare the ids held in the fragments' MediaResp lists with the expected lists filled
 * in library(), and count requests by path prefix to show how many pages were fetched.
 */
package com.selnevia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.bribedor.selnevia.R;
import com.selnevia.comman.SessionStore;
import com.selnevia.comman.Uttil;
import com.selnevia.host.Host;
import com.selnevia.webservices.MediaResp;
import com.zaltefen.selnevia.MainActivity;
import com.zaltefen.selnevia.Splash;

import instagram.standin.InstagramStandIn.Media;

import android.widget.AbsListView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Home (Popular, Feed) and My Likes against the Instagram stand-in: 14 items, 6 popular, 12 in
 * the feed (pages of 5), 7 liked; every third is a video.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * Each test method gets a new instance and so a fresh 14-item library; items added in one test
	 * never reach another. Ids run 100_0 to 100_13, and items 2, 5, 8 and 11 carry a video.
	 */
	List<Media> library = Host.library(14);
	List<String> popular = new ArrayList<String>(), feed = new ArrayList<String>(),
			liked = new ArrayList<String>();

	@Before
	public void library() {
		// Index ranges give popular 0 to 5 (6 ids), feed 2 to 13 (12 ids) and liked the even
		// indexes 0 to 12 (7 ids); one item can sit in several lists.
		for (int i = 0; i < library.size(); i++) {
			if (i < 6)
				popular.add(library.get(i).popular().id);
			if (i >= 2)
				feed.add(library.get(i).inFeed().id);
			if (i % 2 == 0)
				liked.add(library.get(i).liked().id);
		}
		// Host.INSTAGRAM is one static server for every test, so its request log is cleared after
		// the library is set and each test counts only its own calls.
		Host.INSTAGRAM.setLibrary(library);
		Host.INSTAGRAM.requests.clear();
	}

	/**
	 * Keeps the response's order, so comparing with an expected list checks order as well as
	 * membership.
	 */
	static List<String> ids(MediaResp mediaResp) {
		List<String> ids = new ArrayList<String>();
		for (MediaResp.Data data : mediaResp.data)
			ids.add(data.id);
		return ids;
	}

	/**
	 * Matches by prefix, so a bare path counts every page and token, while a path carrying
	 * "?access_token=wrong" counts only calls with that token.
	 */
	int requests(String path) {
		int count = 0;
		for (String request : Host.INSTAGRAM.requests)
			count += request.startsWith(path) ? 1 : 0;
		return count;
	}

	/** A finger scrolls the grid so that visible items from first show: what its listener hears. */
	static void userScroll(AbsListView grid, int first, int visible) throws ReflectiveOperationException {
		// Reading the fragment's listener from AbsListView's private field lets the test call it
		// with chosen positions, without laying out or dragging the grid.
		Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
		field.setAccessible(true);
		AbsListView.OnScrollListener listener = (AbsListView.OnScrollListener) field.get(grid);
		listener.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		// The grid's current count is passed as the total, so first + visible equal to it puts the
		// last item on screen; e.g. 12 items with first 0 and visible 12.
		listener.onScroll(grid, first, visible, grid.getCount());
	}

	/**
	 * A finger scrolls to the end and, while the page it asks for is still on its way, pulls to
	 * refresh: that page is dropped, and the list, filled again on the main thread only, begins
	 * with first.
	 */
	static void pullWhileAPageIsOnItsWay(AbsListView grid, SwipeRefreshLayout swipe,
			Supplier<AsyncTask<?, ?, ?>> task, MediaResp list, List<String> first) throws Exception {
		int loaded = list.data.size();
		int asked = Host.INSTAGRAM.requests.size();
		// While this latch is set, Host.INSTAGRAM holds its answers, so the page the scroll asks
		// for stays on its way until countDown below.
		Host.INSTAGRAM.hold = new CountDownLatch(1);
		// first = count - 9 with 9 visible reaches the last item; e.g. 15 items gives first 6.
		userScroll(grid, grid.getCount() - 9, 9);
		// Waiting until the request is logged makes sure the page is in flight before the pull,
		// not after it.
		Host.waitFor(() -> Host.INSTAGRAM.requests.size() > asked);
		Host.pull(swipe);
		Host.INSTAGRAM.hold.countDown();
		Host.INSTAGRAM.hold = null;
		// task.get() reads the fragment's AsyncTask field after the pull; blocking on it for up to
		// 5 s lets its background work end while the main looper stands still, so nothing it posts
		// has run yet.
		task.get().get(5, TimeUnit.SECONDS);
		// Empty here means the pull cleared the list and nothing was added from a background
		// thread.
		assertTrue("a page joins the list on the main thread only", list.data.isEmpty());
		// The list must come back to exactly its size before the scroll, and open with the first
		// page's ids, so the held page was not appended.
		Host.waitFor(() -> list.data.size() == loaded);
		assertEquals(first, ids(list).subList(0, first.size()));
	}

	HomeFragment home(MainActivity main) {
		HomeFragment home = Host.fragment(main, HomeFragment.class);
		// Callers use the Popular grid straight away, so this waits until adapterPopular is set.
		Host.waitFor(() -> home.adapterPopular != null);
		return home;
	}

	@Test
	public void popularFillsTheGridOnceMarksSavedAndRefreshes() throws Exception {
		// An empty file named after popular item 1 is enough for the isSaved asserts below: item 1
		// is marked, item 0 is not.
		File saved = new File(new File(android.os.Environment.getExternalStorageDirectory(), "Selnevia"),
				popular.get(1) + ".jpg");
		saved.getParentFile().mkdirs();
		saved.createNewFile();
		HomeFragment home = home(Host.signIn());
		Host.settle(300);
		assertEquals(popular, ids(home.mediaRespPopular));
		assertEquals(popular.size(), home.gridItemsPopular.getAdapter().getCount());
		assertTrue(home.mediaRespPopular.data.get(1).isSaved);
		assertFalse(home.mediaRespPopular.data.get(0).isSaved);
		int asked = requests("/v1/media/popular");

		// 200_1 goes at index 0, so the refreshed list must lead with it, showing the pull
		// replaced the list from a new request.
		library.add(0, Host.media("200_1", false).popular());
		Host.INSTAGRAM.setLibrary(library);
		Host.pull(home.swipeContainerPopular);
		Host.waitFor(() -> home.mediaRespPopular.data.size() == popular.size() + 1);
		assertEquals("200_1", home.mediaRespPopular.data.get(0).id);
		assertTrue(requests("/v1/media/popular") > asked);
	}

	@Test
	public void feedLoadsPageByPageShowsTheEndAndRefreshes() throws Exception {
		HomeFragment home = home(Host.signIn());
		home.btnFeed.performClick();
		// 12 items in pages of 5 take 3 requests (5, 5, 2), and the end label shows only after the
		// last one.
		Host.waitFor(() -> home.mediaRespFeed.data.size() == feed.size()
				&& home.txtNoMoreAvail.getVisibility() == View.VISIBLE);
		Host.settle(300);
		assertEquals(feed, ids(home.mediaRespFeed));
		assertEquals(3, requests("/v1/users/self/feed"));
		assertEquals(View.VISIBLE, home.swipeContainerFeed.getVisibility());
		assertEquals(View.GONE, home.swipeContainerPopular.getVisibility());

		// switching keeps what each loaded
		home.btnPopularMedia.performClick();
		Host.settle(100);
		assertEquals(popular, ids(home.mediaRespPopular));
		home.btnFeed.performClick();
		Host.settle(100);
		assertEquals(feed, ids(home.mediaRespFeed));
		assertEquals(3, requests("/v1/users/self/feed"));
		// a finger scrolls to the end again: the last page is asked once more, and that is all
		userScroll(home.gridItemsFeed, 0, feed.size());
		Host.settle(300);
		assertEquals(4, requests("/v1/users/self/feed"));
		assertEquals(feed, ids(home.mediaRespFeed));

		Host.pull(home.swipeContainerFeed);
		// A refresh fetches the feed again from its first page: 3 more requests make 4 + 3 = 7,
		// with the same 12 ids.
		Host.waitFor(() -> requests("/v1/users/self/feed") == 7 && home.mediaRespFeed.data.size() == feed.size());
		assertEquals(feed, ids(home.mediaRespFeed));
	}

	@Test
	public void refreshingPopularKeepsTheFeedsNextPage() throws Exception {
		// 20 more feed items make 32. The check below (loaded < 32) proves a next page is still
		// left to ask for.
		for (int i = 0; i < 20; i++)
			library.add(Host.media("300_" + i, false).inFeed());
		Host.INSTAGRAM.setLibrary(library);
		HomeFragment home = home(Host.signIn());
		home.btnFeed.performClick();
		Host.settle(500);
		int loaded = home.mediaRespFeed.data.size();
		assertTrue(loaded < feed.size() + 20);
		pullWhileAPageIsOnItsWay(home.gridItemsFeed, home.swipeContainerFeed, () -> home.mediaFeed,
				home.mediaRespFeed, feed.subList(0, 5));

		home.btnPopularMedia.performClick();
		Host.pull(home.swipeContainerPopular);
		Host.settle(300);
		home.btnFeed.performClick();
		// Even after Popular was refreshed, scrolling to the end of the feed must fetch its next
		// page of 5, giving loaded + 5.
		userScroll(home.gridItemsFeed, loaded - 9, 9);
		Host.waitFor(() -> home.mediaRespFeed.data.size() == loaded + 5);
	}

	@Test
	public void myLikesLoadsPageByPageShowsTheEndAndRefreshes() throws Exception {
		MainActivity main = Host.signIn();
		main.findViewById(R.id.btn_mylikes).performClick();
		Host.settle(50);
		MyLikesFragment likes = Host.fragment(main, MyLikesFragment.class);
		Host.waitFor(() -> likes.mediaResp.data.size() == liked.size()
				&& likes.txtNoMoreAvail.getVisibility() == View.VISIBLE);
		Host.settle(300);
		assertEquals(liked, ids(likes.mediaResp));
		// 7 liked ids in pages of 5 take 2 requests (5 and 2); the refresh below adds 2 more, 4 in
		// all.
		assertEquals(2, requests("/v1/users/self/media/liked"));
		assertEquals(liked.size(), likes.gridItems.getAdapter().getCount());

		Host.pull(likes.swipeContainer);
		Host.waitFor(() -> requests("/v1/users/self/media/liked") == 4 && likes.mediaResp.data.size() == liked.size());
		assertEquals(liked, ids(likes.mediaResp));
	}

	@Test
	public void myLikesRefreshDropsAPageOnItsWayAndNoLikesEndAfterOneRequest() throws Exception {
		for (int i = 0; i < 20; i++)
			library.add(Host.media("300_" + i, false).liked());
		Host.INSTAGRAM.setLibrary(library);
		MainActivity main = Host.signIn();
		main.findViewById(R.id.btn_mylikes).performClick();
		Host.settle(500);
		MyLikesFragment likes = Host.fragment(main, MyLikesFragment.class);
		int loaded = likes.mediaResp.data.size();
		// 7 + 20 = 27 liked items; fewer loaded leaves a page for the scroll in
		// pullWhileAPageIsOnItsWay.
		assertTrue(loaded < 27);
		pullWhileAPageIsOnItsWay(likes.gridItems, likes.swipeContainer, () -> likes.media,
				likes.mediaResp, liked.subList(0, 5));

		// With an empty library the refresh's first answer holds no items, and exactly one request
		// must follow it.
		Host.INSTAGRAM.setLibrary(new ArrayList<Media>());
		int asked = requests("/v1/users/self/media/liked");
		Host.pull(likes.swipeContainer);
		Host.settle(300);
		assertEquals(asked + 1, requests("/v1/users/self/media/liked"));
		assertEquals(0, likes.gridItems.getAdapter().getCount());
	}

	@Test
	public void tappingOpensTheViewerAndEachWayClosesIt() throws Exception {
		MainActivity main = Host.signIn();
		HomeFragment home = home(main);
		// saved copies of other items, whose ids begin with the ids tapped below
		new File(Uttil.root, popular.get(0) + "0.jpg").createNewFile();
		new File(Uttil.root, popular.get(2) + "0.mp4").createNewFile();
		// an image: zoom view with download and repost, the full image from the stand-in
		Host.tap(home.gridItemsPopular, 0);
		assertEquals(View.VISIBLE, home.imgZoomAnim.getVisibility());
		assertEquals(View.VISIBLE, home.layDownloadImage.getVisibility());
		assertEquals(popular.get(0), home.currentOpenMedia);
		Host.waitFor(() -> Host.INSTAGRAM.requests.contains("/files/" + popular.get(0) + ".jpg"));
		Host.waitFor(() -> home.selectedView.getVisibility() == View.GONE);
		home.imgZoomAnim.performClick();
		assertEquals(View.INVISIBLE, home.imgZoomAnim.getVisibility());
		assertEquals(View.VISIBLE, home.swipeContainerPopular.getVisibility());

		// a video: the player on the video's URL
		Host.tap(home.gridItemsPopular, 2);
		Host.waitFor(() -> home.videoPlayer.getVisibility() == View.VISIBLE);
		// The expected URI joins url() and "files/" directly, matching the "/files/" request path
		// waited for above.
		assertEquals(Host.INSTAGRAM.url() + "files/" + popular.get(2) + ".mp4",
				shadowOf(home.videoPlayer).getVideoURIString());
		assertEquals(View.VISIBLE, home.layDownloadVideo.getVisibility());
		home.imgZoomAnim.performClick(); // a tap on a playing video does nothing
		assertEquals(View.VISIBLE, home.videoPlayer.getVisibility());
		main.onBackPressed();
		assertNotEquals(View.VISIBLE, home.videoPlayer.getVisibility());
		assertEquals(View.GONE, home.layDownloadVideo.getVisibility());
		assertFalse(main.isFinishing());

		// the Feed button, the multi-select button and a tab change close it too
		View[] closers = { home.btnFeed, home.btnMultiDownload, main.findViewById(R.id.btn_help) };
		// Each round returns to Popular and reopens item 3, so every closer starts from an open
		// zoom view.
		for (View closer : closers) {
			home.btnPopularMedia.performClick();
			Host.tap(home.gridItemsPopular, 3);
			assertEquals(View.VISIBLE, home.imgZoomAnim.getVisibility());
			closer.performClick();
			Host.settle(50);
			assertNotEquals(View.VISIBLE, home.imgZoomAnim.getVisibility());
			main.findViewById(R.id.btn_home).performClick();
			if (closer == home.btnMultiDownload)
				closer.performClick();
		}
		// Back with nothing open closes the app
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void wrongTokenLeavesAnEmptyGridAndTheAppRunning() throws Exception {
		// A session stored before launch makes Splash start MainActivity by itself, which
		// Host.next checks. The token "wrong" then goes out on the popular request.
		new SessionStore(RuntimeEnvironment.getApplication()).storeInstagram("wrong", "nobody");
		Splash splash = Host.launch();
		MainActivity main = Host.next(splash, MainActivity.class);
		HomeFragment home = home(main);
		Host.settle(500);
		assertEquals(0, home.gridItemsPopular.getAdapter().getCount());
		// Exactly one request with that token: the failed answer is not asked again.
		assertEquals(1, requests("/v1/media/popular?access_token=wrong"));
		assertFalse(main.isFinishing());
		assertEquals(main, Uttil.currentActivity);
		assertTrue(home.getView().isShown());
	}
}
