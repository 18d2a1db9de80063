/*
 * Exercises the save paths of MainActivity end to end under Robolectric. Setup marks every media
 * of the library popular and liked, signs in and waits for the home grid to hold all of it. The
 * tests then tap grid items and buttons, count the requests queued with the DownloadManager
 * through its shadow, finish them with Host.completeDownloads and check the bytes written under
 * Uttil.root. main.savingMedia maps a media id to its download id while a save is pending, so the
 * checks also expect that entry to be gone once the download is done.
 */
package com.selnevia.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;

import com.bribedor.selnevia.R;
import com.selnevia.comman.Uttil;
import com.selnevia.host.Host;
import com.zaltefen.selnevia.MainActivity;

import instagram.standin.InstagramStandIn.Media;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** Download one or many, repost, and save from a pasted link: 8 items, all popular and liked. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * In the tests below, positions 2 and 5 are saved as .mp4, and positions 0, 1, 3 and 4 as
	 * .jpg.
	 */
	List<Media> library = Host.library(8);
	MainActivity main;
	HomeFragment home;

	@Before
	public void signIn() throws Exception {
		for (Media media : library)
			media.popular().liked();
		Host.INSTAGRAM.setLibrary(library);
		main = Host.signIn();
		home = Host.fragment(main, HomeFragment.class);
		// The grid positions used by the tests exist only once all eight media are loaded.
		Host.waitFor(() -> home.mediaRespPopular.data.size() == library.size());
	}

	int requests() {
		// The count is cumulative within a test, so a count that does not grow shows that nothing
		// new was queued.
		return shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount();
	}

	void assertSaved(Media media, String name, byte[] bytes) throws Exception {
		// Checks the exact bytes of the saved file and that the pending entry for the media was
		// cleared.
		assertArrayEquals(bytes, Files.readAllBytes(new File(Uttil.root, name).toPath()));
		assertFalse(main.savingMedia.containsKey(media.id));
	}

	@Test
	public void downloadOneImageAndRefuseItAgain() throws Exception {
		// the first download, while the app folder is not there
		new File(Uttil.vidThumb, ".nomedia").delete();
		// A directory is deleted only when empty, hence .nomedia first, then vidThumb, then root;
		// the download has to create them again.
		assertTrue(Uttil.vidThumb.delete() && Uttil.root.delete());
		Host.tap(home.gridItemsPopular, 0);
		home.btnDownloadDeleteImage.performClick();
		// While the save is pending, the button is disabled and savingMedia holds the media id.
		assertFalse(home.btnDownloadDeleteImage.isEnabled());
		assertTrue(main.savingMedia.containsKey(library.get(0).id));
		assertEquals(1, Host.completeDownloads());
		assertEquals("Image saved to Downloads and Gallery.", ShadowToast.getTextOfLatestToast());
		assertSaved(library.get(0), library.get(0).id + ".jpg", library.get(0).image);
		assertTrue(home.btnDownloadDeleteImage.isEnabled());
		// The shown item is marked saved, which the second click below relies on.
		assertTrue(home.mediaRespPopular.data.get(0).isSaved);

		home.btnDownloadDeleteImage.performClick();
		assertEquals("Media is already saved.", ShadowToast.getTextOfLatestToast());
		// The repeated click only shows a toast, and the request count stays at one.
		assertEquals(1, requests());
	}

	@Test
	public void downloadOneVideoWithItsStillImage() throws Exception {
		Media video = library.get(2);
		Host.tap(home.gridItemsPopular, 2);
		// The download button is used only after the player is shown.
		Host.waitFor(() -> home.videoPlayer.getVisibility() == View.VISIBLE);
		home.btnDownloadDeleteVideo.performClick();
		File thumb = new File(Uttil.vidThumb, video.id + ".jpg");
		// The video's still image goes to vidThumb under the media id; waiting for its full length
		// means it has been written completely.
		Host.waitFor(() -> thumb.length() == video.image.length);
		assertEquals(1, Host.completeDownloads());
		assertEquals("Video saved to Downloads and Gallery.", ShadowToast.getTextOfLatestToast());
		assertSaved(video, video.id + ".mp4", video.video);
		assertTrue(home.btnDownloadDeleteVideo.isEnabled());
		assertTrue(home.mediaRespPopular.data.get(2).isSaved);
	}

	void tick(AbsListView grid, int position) {
		// getChildAt counts only visible children, so the position is made relative: position 3
		// with first visible position 1 is child 2.
		grid.getChildAt(position - grid.getFirstVisiblePosition()).findViewById(R.id.checkbox).performClick();
	}

	@Test
	public void multiSelectOnHomeDownloadsTheTickedOnes() throws Exception {
		home.btnMultiDownload.performClick();
		Host.settle(50);
		assertEquals(View.VISIBLE, home.layTopHomeDownload.getVisibility());
		CheckBox box = (CheckBox) home.gridItemsPopular.getChildAt(0).findViewById(R.id.checkbox);
		assertEquals(View.VISIBLE, box.getVisibility());
		home.btnDownloadAll.performClick();
		// With nothing ticked, download-all shows a toast and queues nothing.
		assertEquals("Please select any media first.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, requests());

		tick(home.gridItemsPopular, 1);
		tick(home.gridItemsPopular, 3);
		home.btnDownloadAll.performClick();
		// After a multi download, the selection bar hides, the normal top bar returns and the
		// adapter leaves multi-select mode.
		assertFalse(home.layTopHomeDownload.isShown());
		assertEquals(View.VISIBLE, home.layTopHome.getVisibility());
		assertFalse(home.adapterPopular.isMultiSelect);
		assertEquals(2, Host.completeDownloads());
		assertSaved(library.get(1), library.get(1).id + ".jpg", library.get(1).image);
		assertSaved(library.get(3), library.get(3).id + ".jpg", library.get(3).image);
		// Only the two ticked images were saved as .jpg.
		assertEquals(2, Uttil.root.list((dir, name) -> name.endsWith(".jpg")).length);
	}

	@Test
	public void aFinishedDownloadIsReportedByItsOwnIdWhenTwoHaveFinished() throws Exception {
		home.btnMultiDownload.performClick();
		Host.settle(50);
		tick(home.gridItemsPopular, 1);
		tick(home.gridItemsPopular, 3);
		home.btnDownloadAll.performClick();
		ShadowDownloadManager manager = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
		for (long id : main.savingMedia.values())
			shadowOf(manager.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// Any key serves, since only the one whose id is broadcast is checked.
		String first = main.savingMedia.keySet().iterator().next();
		main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, main.savingMedia.get(first)));
		Host.settle(20);
		assertFalse(main.savingMedia.containsKey(first));
		assertEquals(1, main.savingMedia.size());
	}

	@Test
	public void multiSelectOnMyLikesDownloadsTheTickedOnes() throws Exception {
		// The same flow runs on the My Likes tab, which lists the liked media.
		main.findViewById(R.id.btn_mylikes).performClick();
		Host.settle(50);
		MyLikesFragment likes = Host.fragment(main, MyLikesFragment.class);
		Host.waitFor(() -> likes.mediaResp.data.size() == library.size());
		likes.btnMultiDownload.performClick();
		Host.settle(50);
		likes.btnDownloadAll.performClick();
		assertEquals("Please select any media first.", ShadowToast.getTextOfLatestToast());
		tick(likes.gridItems, 4);
		likes.btnDownloadAll.performClick();
		assertEquals(View.GONE, likes.layTopHomeDownload.getVisibility());
		assertEquals(1, Host.completeDownloads());
		assertSaved(library.get(4), library.get(4).id + ".jpg", library.get(4).image);
	}

	@Test
	public void repostSharesTheShownImage() throws Exception {
		// the image is still on its way when repost is tapped: the tap does not wait for it
		Host.INSTAGRAM.hold = new CountDownLatch(1);
		Host.tap(home.gridItemsPopular, 1);
		long tapped = System.currentTimeMillis();
		home.btnRepost.performClick();
		// The click returns within five seconds even though the image is held, and the button
		// stays disabled until the share ends.
		assertTrue(System.currentTimeMillis() - tapped < 5000);
		assertFalse(home.btnRepost.isEnabled());
		Host.INSTAGRAM.hold.countDown();
		// The hold is cleared so that later requests in this test are not held.
		Host.INSTAGRAM.hold = null;
		// The image is shared as a PNG copy in the .temp folder under root.
		File png = new File(Uttil.root, ".temp/temp_share.png");
		Host.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		// The share goes through a chooser that wraps an ACTION_SEND intent for that file.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/png", share.getType());
		assertEquals(png, new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
		assertTrue(png.length() > 0);
		// The repost button is enabled again only when the chooser returns, even when it was
		// cancelled.
		shadowOf(main).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		assertTrue(home.btnRepost.isEnabled());
	}

	@Test
	public void repostOfAnImageThatCannotBeLoadedSharesNothing() throws Exception {
		// A liked media with no image or video is inserted first, so the My Likes grid shows it at
		// position 0.
		library.add(0, new Media("400_1", "sc400_1", "owner_400_1", null, null).liked());
		Host.INSTAGRAM.setLibrary(library);
		main.findViewById(R.id.btn_mylikes).performClick();
		Host.settle(50);
		MyLikesFragment likes = Host.fragment(main, MyLikesFragment.class);
		Host.waitFor(() -> likes.mediaResp.data.size() == library.size());
		Host.tap(likes.gridItems, 0);
		likes.btnRepost.performClick();
		Host.settle(300);
		// An image that cannot be loaded starts no share and re-enables the button.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertTrue(likes.btnRepost.isEnabled());
	}

	@Test
	public void saveMediaFromAPastedLink() throws Exception {
		main.findViewById(R.id.btn_save).performClick();
		Host.settle(50);
		SaveMediaFragment save = Host.fragment(main, SaveMediaFragment.class);
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);

		save.btnPasteLink.performClick();
		// An empty clipboard and an empty URL field each give their own toast.
		assertEquals("No URL to paste, please copy the instagram link first.", ShadowToast.getTextOfLatestToast());
		save.btnNext.performClick();
		assertEquals("Please Paste URL first.", ShadowToast.getTextOfLatestToast());

		// A link on another host is rejected even when it carries a real shortcode.
		clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://example.com/p/" + library.get(5).shortcode));
		save.btnPasteLink.performClick();
		save.btnNext.performClick();
		assertEquals("Please enter valid instagram link.", ShadowToast.getTextOfLatestToast());

		// An Instagram link with an unknown shortcode goes through the lookup, which ends when the
		// progress bar hides, and it queues no download.
		clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://www.instagram.com/p/nosuchcode/"));
		save.btnPasteLink.performClick();
		save.btnNext.performClick();
		Host.waitFor(() -> save.progressBar.getVisibility() == View.GONE);
		assertEquals("Please enter valid instagram link.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, requests());

		String link = "https://www.instagram.com/p/" + library.get(5).shortcode + "/";
		clipboard.setPrimaryClip(ClipData.newPlainText("link", link));
		save.btnPasteLink.performClick();
		// Paste copies the clipboard text into the URL field unchanged.
		assertEquals(link, save.tvUrl.getText().toString());
		save.btnNext.performClick();
		Host.waitFor(() -> requests() == 1);
		// The media was looked up by shortcode with the stored session token.
		assertTrue(Host.INSTAGRAM.requests.contains("/v1/media/shortcode/" + library.get(5).shortcode
				+ "?access_token=" + Uttil.sessionStore.getInstaAccessToken()));
		// As with a video downloaded from the grid, the still image is written to vidThumb as
		// well.
		Host.waitFor(() -> new File(Uttil.vidThumb, library.get(5).id + ".jpg").length() > 0);
		assertEquals(1, Host.completeDownloads());
		assertSaved(library.get(5), library.get(5).id + ".mp4", library.get(5).video);
	}

	@Test
	public void openInstagramLaunchesItOnlyWhenInstalled() {
		main.findViewById(R.id.btn_save).performClick();
		Host.settle(50);
		SaveMediaFragment save = Host.fragment(main, SaveMediaFragment.class);
		save.btnOpenInstagram.performClick();
		// Without an installed launcher activity for the package, the button shows a toast and
		// starts nothing.
		assertEquals("Instagram is Not Installed!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.instagram.android";
		info.activityInfo.name = "com.instagram.android.MainTabActivity";
		// Registers a launcher activity for that package so the launch intent resolves.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
						.setPackage("com.instagram.android"), info);
		save.btnOpenInstagram.performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals("com.instagram.android", started.getComponent().getPackageName());
	}
}
