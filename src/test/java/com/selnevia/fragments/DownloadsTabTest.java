/*
 * Checks the Downloads tab against files written straight into Uttil.root and Uttil.vidThumb after
 * sign-in, with no download involved. Setup writes each image as id.jpg and each video as id.mp4,
 * with its still image in vidThumb except for 100_5, and then opens the tab. The tests tap the
 * Image and Video buttons to rescan, open items, answer delete dialogs, call the video player's
 * listeners and repost. They check the files, the listed ids and the MediaStore delete statements
 * recorded by the content resolver's shadow.
 */
package com.selnevia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.bribedor.selnevia.R;
import com.selnevia.comman.Uttil;
import com.selnevia.host.Host;
import com.selnevia.webservices.MediaResp;
import com.zaltefen.selnevia.MainActivity;

import instagram.standin.InstagramStandIn.Media;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/**
 * The Downloads tab on files in the app folder, put there as the download service would: three
 * images, two videos with their .thumb image and one video without.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTabTest {
	List<Media> library = Host.library(6);
	MainActivity main;
	DownloadsFragment downloads;

	@Before
	public void savedFilesAndDownloadsTab() throws Exception {
		// The media are marked popular only, not liked.
		for (Media media : library)
			media.popular();
		Host.INSTAGRAM.setLibrary(library);
		main = Host.signIn();
		for (Media media : library) {
			if (media.video == null) {
				Files.write(new File(Uttil.root, media.id + ".jpg").toPath(), media.image);
			} else {
				Files.write(new File(Uttil.root, media.id + ".mp4").toPath(), media.video);
				// 100_5 gets no still image, and the Video list leaves it out.
				if (!media.id.equals("100_5"))
					Files.write(new File(Uttil.vidThumb, media.id + ".jpg").toPath(), media.image);
			}
		}
		main.findViewById(R.id.btn_download).performClick();
		Host.settle(100);
		downloads = Host.fragment(main, DownloadsFragment.class);
	}

	/** The listed ids, in any order: the tab lists in the order the folder gives. */
	static TreeSet<String> ids(MediaResp mediaResp) {
		// Wraps HomeTest.ids in a sorted set so the comparison ignores order.
		return new TreeSet<String>(HomeTest.ids(mediaResp));
	}

	/**
	 * Returns the index of the id in the loaded list, which taps and getView use as the grid
	 * position; an id that is not listed fails the test and names the id.
	 */
	int position(String id) {
		for (int i = 0; i < downloads.mediaResp.data.size(); i++) {
			if (downloads.mediaResp.data.get(i).id.equals(id))
				return i;
		}
		throw new AssertionError(id + " not listed");
	}

	@Test
	public void listsSavedImagesAndVideosWithTheirThumbImage() {
		// The Image list opens first, with four images and the same count in the grid adapter.
		assertEquals(new TreeSet<String>(Arrays.asList("100_0", "100_1", "100_3", "100_4")), ids(downloads.mediaResp));
		assertEquals(4, downloads.gridItems.getAdapter().getCount());
		downloads.btnVideo.performClick();
		assertEquals(new TreeSet<String>(Arrays.asList("100_2")), ids(downloads.mediaResp));
		assertEquals(View.GONE, downloads.txtNoMoreAvail.getVisibility());

		// Tapping a tab rescans the folder, so deleting the only listed video empties the Video
		// list.
		new File(Uttil.root, "100_2.mp4").delete();
		downloads.btnVideo.performClick();
		assertEquals(View.VISIBLE, downloads.txtNoMoreAvail.getVisibility());
		assertEquals("No Saved Video", downloads.txtNoMoreAvail.getText().toString());
		assertEquals(View.GONE, downloads.gridItems.getVisibility());
		// The same happens for images once every .jpg in root is gone.
		for (String image : Uttil.root.list((dir, name) -> name.endsWith(".jpg")))
			new File(Uttil.root, image).delete();
		downloads.btnImage.performClick();
		assertEquals("No Saved Image", downloads.txtNoMoreAvail.getText().toString());
	}

	@Test
	public void openAnImageAndDeleteItOnlyOnYes() {
		Host.tap(downloads.gridItems, position("100_1"));
		assertEquals(View.VISIBLE, downloads.imgZoomAnim.getVisibility());
		assertEquals(View.VISIBLE, downloads.layDownloadImage.getVisibility());
		assertEquals(R.drawable.btn_delete,
				shadowOf(downloads.btnDownloadDeleteImage.getDrawable()).getCreatedFromResId());
		File image = new File(Uttil.root, "100_1.jpg");

		downloads.btnDownloadDeleteImage.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to delete this image?", shadowOf(dialog).getMessage().toString());
		answer(DialogInterface.BUTTON_NEGATIVE);
		// No keeps the file.
		assertTrue(image.exists());

		downloads.btnDownloadDeleteImage.performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		// Yes removes the file, hides the zoomed image, drops the id from the list and deletes its
		// MediaStore image row by absolute path.
		assertFalse(image.exists());
		assertEquals(View.INVISIBLE, downloads.imgZoomAnim.getVisibility());
		assertFalse(ids(downloads.mediaResp).contains("100_1"));
		List<ShadowContentResolver.DeleteStatement> deleted = shadowOf(main.getContentResolver()).getDeleteStatements();
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, deleted.get(0).getUri());
		assertEquals(image.getAbsolutePath(), deleted.get(0).getSelectionArgs()[0]);
	}

	/** Taps a button of the dialog that is showing. */
	static void answer(int button) {
		// Uses the latest dialog, which is the one the last delete click opened.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		Host.settle(20);
	}

	MediaPlayer openVideo() {
		downloads.btnVideo.performClick();
		Host.tap(downloads.gridItems, position("100_2"));
		Host.waitFor(() -> downloads.videoPlayer.getVisibility() == View.VISIBLE);
		// The player is pointed at the .mp4 file in root.
		assertEquals(new File(Uttil.root, "100_2.mp4").getAbsolutePath(),
				shadowOf(downloads.videoPlayer).getVideoURIString());
		// The new MediaPlayer is only passed to the player's listeners, which the tests call
		// directly.
		return new MediaPlayer();
	}

	@Test
	public void playAVideoThenDeleteItWithItsThumbImage() {
		MediaPlayer player = openVideo();
		shadowOf(downloads.videoPlayer).getOnPreparedListener().onPrepared(player);
		Host.settle(100);
		assertEquals(View.VISIBLE, downloads.imgZoomAnim.getVisibility()); // not moved yet
		// The still image hides only once the playback position moves, and here seekTo moves it.
		downloads.videoPlayer.seekTo(500);
		Host.waitFor(() -> downloads.imgZoomAnim.getVisibility() == View.GONE);
		// The loading spinner is gone once playback shows.
		assertEquals(View.GONE, downloads.progressBarVideo.getVisibility());

		downloads.btnDownloadDeleteVideo.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to delete this video?", shadowOf(dialog).getMessage().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(Uttil.root, "100_2.mp4").exists());
		// Deleting a video also deletes its still image in vidThumb.
		assertFalse(new File(Uttil.vidThumb, "100_2.jpg").exists());
		assertFalse(downloads.videoPlayer.getVisibility() == View.VISIBLE);
		List<Uri> uris = new ArrayList<Uri>();
		for (ShadowContentResolver.DeleteStatement statement : shadowOf(main.getContentResolver()).getDeleteStatements())
			uris.add(statement.getUri());
		// The MediaStore rows are deleted in this order: the still image's row, then the video's.
		assertEquals(Arrays.asList(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI), uris);
	}

	@Test
	public void aVideoThatCannotPlayIsKeptUnlessItIsMalformed() {
		MediaPlayer player = openVideo();
		shadowOf(downloads.videoPlayer).getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN,
				MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
		// An unsupported-media error only warns: the file is kept and the view returns to the
		// grid.
		assertEquals("Can't play, Video may corrupted!", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(Uttil.root, "100_2.mp4").exists());
		assertFalse(downloads.videoPlayer.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, downloads.gridItems.getVisibility());

		player = openVideo();
		shadowOf(downloads.videoPlayer).getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN,
				MediaPlayer.MEDIA_ERROR_MALFORMED);
		// A malformed-media error deletes the video and its still image, and the first MediaStore
		// row deleted is the video's.
		assertFalse(new File(Uttil.root, "100_2.mp4").exists());
		assertFalse(new File(Uttil.vidThumb, "100_2.jpg").exists());
		List<ShadowContentResolver.DeleteStatement> deleted = shadowOf(main.getContentResolver()).getDeleteStatements();
		assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, deleted.get(0).getUri());
		assertEquals(new File(Uttil.root, "100_2.mp4").getAbsolutePath(), deleted.get(0).getSelectionArgs()[0]);
	}

	@Test
	public void anImageGoneFromTheFolderSinceTheScanShowsNothingAndRepostsNothing() {
		View shown = downloads.gridItems.getChildAt(position("100_0"));
		ImageView image = (ImageView) shown.findViewById(R.id.imgsub1);
		// Waits until the row's image has loaded, so that clearing it later can be seen.
		Host.waitFor(() -> image.getDrawable() != null);
		// The file is deleted after the scan, so the list still holds 100_1.
		new File(Uttil.root, "100_1.jpg").delete();
		// A fresh row view is still made for the missing file.
		assertNotNull(downloads.adapter.getView(position("100_1"), null, downloads.gridItems));
		// Reusing the shown row for the missing file clears the image the row held.
		downloads.adapter.getView(position("100_1"), shown, downloads.gridItems);
		assertNull(image.getDrawable());

		Host.tap(downloads.gridItems, position("100_1"));
		downloads.btnRepost.performClick();
		Host.settle(300);
		// A repost of the missing file starts no share and re-enables the button.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertTrue(downloads.btnRepost.isEnabled());
	}

	@Test
	public void repostASavedImage() {
		Host.tap(downloads.gridItems, position("100_3"));
		downloads.btnRepost.performClick();
		Host.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		File png = new File(Uttil.root, ".temp/temp_share.png");
		assertEquals(png, new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
		assertTrue(png.length() > 0);
		// Here the button is enabled again without any chooser result.
		assertTrue(downloads.btnRepost.isEnabled());
	}

	@Test
	public void aFinishedDownloadAppearsAtTheNextScan() throws Exception {
		// The file is removed and the tab rescanned, so 100_0 is absent before it is downloaded
		// again from Home.
		new File(Uttil.root, "100_0.jpg").delete();
		downloads.btnImage.performClick();
		main.findViewById(R.id.btn_home).performClick();
		Host.settle(50);
		HomeFragment home = Host.fragment(main, HomeFragment.class);
		Host.tap(home.gridItemsPopular, 0);
		home.btnDownloadDeleteImage.performClick();
		// The pending download is not listed yet; the tab instance from setup is still checked
		// while Home is shown.
		assertFalse(ids(downloads.mediaResp).contains("100_0"));
		assertEquals(1, Host.completeDownloads());
		// Once the download completes, the item is listed without another tap on the tab.
		assertTrue(ids(downloads.mediaResp).contains("100_0"));
	}
}
