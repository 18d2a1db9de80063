/*
 * Hosts a bottom menu of six image buttons that switch fragments inside one container, and saves
 * media items to shared storage. onClick keeps each fragment it has added in listFrag, keyed by
 * simple class name, so a later tap hides the current fragment and shows the stored one instead of
 * adding it again. downloadMedia checks isFileSaved against files already on disk, queues the
 * media with DownloadManager and records the queue id in savingMedia; for videos it also starts
 * DownloadFileFromURL to fetch the still image as a thumbnail. The receiver registered in init
 * handles completions, removes the entry and notifies every stored fragment.
 */
package com.zaltefen.selnevia;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.ixbedor.AISCommon;
import com.ixbedor.R;
import com.selnevia.app.SelneVia;
import com.selnevia.comman.Uttil;
import com.selnevia.fragments.BaseFragment;
import com.selnevia.fragments.DownloadsFragment;
import com.selnevia.fragments.HelpFragment;
import com.selnevia.fragments.HomeFragment;
import com.selnevia.fragments.MyLikesFragment;
import com.selnevia.fragments.SaveMediaFragment;
import com.selnevia.fragments.SettingFragment;
import com.selnevia.webservices.MediaResp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MainActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * resetMenuSelection compares these buttons by reference to choose the one drawn as pressed.
	 */
	ImageButton btnHome, btnDownloads, btnMyLikes, btnSaveMedia, btnHelp,
			btnSetting;

	FragmentManager fragmentManager;
	FragmentTransaction ft;

	HomeFragment frHome;
	DownloadsFragment frDownloads;
	MyLikesFragment frMyLikes;
	SaveMediaFragment frSaveMedia;
	HelpFragment frHelp;
	SettingFragment frSetting;
	/**
	 * The visible fragment. onBackPressed delegates to it, and onClick uses its simple class name
	 * as the key of the fragment to hide.
	 */
	BaseFragment currentFragment;

	/**
	 * Keyed by getSimpleName; holds only fragments already added to the fragment manager, starting
	 * with home in init. Entries are never removed here.
	 */
	HashMap<String, BaseFragment> listFrag;

	/**
	 * Assigned in downloadMedia before the first enqueue; the completion receiver and
	 * validDownload query it.
	 */
	private DownloadManager dm;
	private long enqueue;
	BroadcastReceiver receiver;
	/**
	 * Media id to DownloadManager id for downloads still in progress. The receiver removes an
	 * entry using the finished file's name without its extension, which equals the media id
	 * because downloadMedia names each file id plus extension.
	 */
	public HashMap<String, Long> savingMedia;
	/**
	 * Static, so it is replaced each time any instance runs onCreate.
	 */
	public static int[] size;
	SelneVia selneVia;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		savingMedia = new HashMap<String, Long>();

		// The cast requires the manifest's application class to be SelneVia, otherwise it throws
		// ClassCastException.
		selneVia = (SelneVia) getApplication();
		listFrag = new HashMap<String, BaseFragment>();
		size = new AISCommon(this).getScreenSizeInPixels();
		btnHome = (ImageButton) findViewById(com.bribedor.selnevia.R.id.btn_home);
		btnDownloads = (ImageButton) findViewById(com.bribedor.selnevia.R.id.btn_download);
		btnMyLikes = (ImageButton) findViewById(com.bribedor.selnevia.R.id.btn_mylikes);
		btnSaveMedia = (ImageButton) findViewById(com.bribedor.selnevia.R.id.btn_save);
		btnHelp = (ImageButton) findViewById(com.bribedor.selnevia.R.id.btn_help);
		btnSetting = (ImageButton) findViewById(com.bribedor.selnevia.R.id.btn_setting);
		videoPlayer = (VideoView) findViewById(com.bribedor.selnevia.R.id.videoplayer);

		// setting default selection
		resetMenuSelection(btnHome);

		btnHome.setOnClickListener(this);
		btnDownloads.setOnClickListener(this);
		btnMyLikes.setOnClickListener(this);
		btnSaveMedia.setOnClickListener(this);
		btnHelp.setOnClickListener(this);
		btnSetting.setOnClickListener(this);
		// loadAd runs here and again in onResume, so a fresh start calls it twice. init must run
		// during creation because onDestroy unregisters the receiver it creates.
		loadAd();
		init();

	}

	/**
	 * If the application has no ad yet it is asked to load one, otherwise the existing ad is
	 * placed in this layout. A listener is set on each call so an ad that finishes loading later
	 * is put into this activity's layout.
	 */
	void loadAd() {

		final LinearLayout adLayout = (LinearLayout) findViewById(com.bribedor.selnevia.R.id.layadd);
		if (!selneVia.isAdLoaded) {
			selneVia.loadAd(this);
		} else {
			selneVia.setAdToLayout(adLayout);
		}
		selneVia.setOnAdLoadedListener(new SelneVia.AdLoadedListener() {

			@Override
			public void onAdLoaded(boolean isAdLoaded) {
				selneVia.setAdToLayout(adLayout);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// The current fragment gets the first chance to consume Back; only when it returns false
		// does the activity finish. currentFragment is set in init, so it is non-null after
		// onCreate.
		if (!currentFragment.onBackPressed()) {
			finish();
		}
	}

	@Override
	protected void onResume() {
		loadAd();
		// Publishes this activity through the static Uttil.currentActivity field each time it
		// returns to the foreground.
		Uttil.currentActivity = this;
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Pairs with the registerReceiver call in init, which onCreate runs on every creation.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	public void init() {
		// registers Download completion receiver
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
					// Falls back to 0 when the broadcast carries no id.
					long finished = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
					DownloadManager.Query query = new DownloadManager.Query();
					long id = 0;
					// Only the broadcast's download is handled, when savingMedia tracks it and its
					// row reports success. savingMedia only gets entries after downloadMedia has
					// assigned dm, so dm is set whenever validDownload runs here.
					for (Long i : savingMedia.values()) {
						if (i == finished && validDownload(i)) {
							id = i;
						}
					}
					// An id of 0 means the broadcast's download is not tracked or did not succeed,
					// so the broadcast is ignored.
					if (id > 0) {
						// The row is read again here to fetch its local URI; its status was
						// already confirmed by validDownload.
						query.setFilterById(id);
						Cursor c = dm.query(query);
						if (c.moveToFirst()) {
							int columnIndex = c
									.getColumnIndex(DownloadManager.COLUMN_STATUS);
							if (DownloadManager.STATUS_SUCCESSFUL == c
									.getInt(columnIndex)) {

								try {
									uriString = c
											.getString(c
													.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
									String toastMessage = "Image saved to Downloads and Gallery.";
									// A plain substring test, so ".mp4" anywhere in the URI
									// selects the video message.
									if (uriString.contains(".mp4")
											|| uriString.contains(".mov")
											|| uriString.contains(".vob")
											|| uriString.contains(".3gp"))
										toastMessage = "Video saved to Downloads and Gallery.";

									Uttil.makeToast(toastMessage);
									Log.e(getClass().getSimpleName(), "File at 1" + uriString);
									Log.e(getClass().getSimpleName(), "File at2 " + uriString);
									// The text between the last "/" and the last "." is the key.
									// For example ".../App/123_456.jpg" gives "123_456", the media
									// id downloadMedia stored.
									savingMedia.remove(uriString.substring(uriString.lastIndexOf("/") + 1, uriString.lastIndexOf(".")));
									// Every fragment in listFrag is told, including hidden ones;
									// fragments never opened are not in the map and get no call.
									for (BaseFragment frag : listFrag.values()) {
										frag.onDownloadFinished(uriString);
										frag.onScanFile();
									}
								} catch (Exception ex) {
									Log.e(getClass().getSimpleName(), "Error at : " + ex);
									ex.printStackTrace();
								}

							}
						}
						c.close();
					}
				}
			}
		};
		// Registered at runtime, so completions are only heard while this activity exists.
		registerReceiver(receiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));

		// Constructed only for its side effects; the instance is not kept.
		new Uttil(getApplicationContext());

		// All six fragments are created now but only home is added; the others serve as class-name
		// keys in onClick until their first tap.
		frHome = new HomeFragment();
		frDownloads = new DownloadsFragment();
		frMyLikes = new MyLikesFragment();
		frSaveMedia = new SaveMediaFragment();
		frHelp = new HelpFragment();
		frSetting = new SettingFragment();

		currentFragment = frHome;

		fragmentManager = getSupportFragmentManager();
		ft = fragmentManager.beginTransaction();
		// Home is added with its class name as tag; fragments added later in onClick get no tag.
		ft.add(com.bribedor.selnevia.R.id.fragment_place, frHome, frHome.getClass().getName());
		listFrag.put(frHome.getClass().getSimpleName(), frHome);
		ft.commit();
	}

	String uriString;
	VideoView videoPlayer;

	/**
	 * Returns the File without creating it, but throws IOException when the name's canonical
	 * parent is not dir. For example "../x.jpg" or "a/b.jpg" resolve outside dir and are rejected.
	 */
	private static File fileInFolder(File dir, String name) throws IOException {
		File file = new File(dir, name);
		if (!dir.getCanonicalFile().equals(
				file.getCanonicalFile().getParentFile())) {
			throw new IOException("Invalid file name: " + name);
		}
		return file;
	}

	/**
	 * True only when the row exists and its status is STATUS_SUCCESSFUL; a missing row, a pending
	 * or a failed download gives false.
	 */
	private boolean validDownload(long downloadId) {
		boolean validDownload = true;
		DownloadManager.Query q = new DownloadManager.Query();
		Cursor c = dm.query(q.setFilterById(downloadId));
		if (c.moveToFirst()) {
			int status = c.getInt(c
					.getColumnIndex(DownloadManager.COLUMN_STATUS));
			if (status != DownloadManager.STATUS_SUCCESSFUL) {// check if the
																// download is
																// succesfull.
				validDownload = false;
			}
		} else {
			validDownload = false;
		}
		c.close();
		return validDownload;
	}

	/**
	 * Background Async Task to download file
	 * */
	class DownloadFileFromURL extends AsyncTask<String, String, String> {

		/**
		 * Together these pick the item whose id names the saved file.
		 */
		MediaResp mediaResp;
		int pos;

		public DownloadFileFromURL(MediaResp mediaResp, int pos) {
			this.mediaResp = mediaResp;
			this.pos = pos;
		}

		/**
		 * Downloading file in background thread
		 * */
		@Override
		protected String doInBackground(String... f_url) {
			int count;
			try {
				// f_url[0] is the image URL. One connection is opened for the content length and a
				// second stream via openStream for the bytes.
				URL url = new URL(f_url[0]);
				URLConnection conection = url.openConnection();
				conection.connect();
				// getting file length
				int lenghtOfFile = conection.getContentLength();

				// input stream to read file - with 8k buffer
				InputStream input = new BufferedInputStream(url.openStream(),
						8192);

				// Output stream to write file
				Uttil.vidThumb.mkdirs();
				// The name is the media id plus everything from the URL's last ".", so ".../p.jpg"
				// gives "<id>.jpg", the same base name downloadMedia gives the main file.
				OutputStream output = new FileOutputStream(
						fileInFolder(Uttil.vidThumb,
								mediaResp.data.get(pos).id
								+ f_url[0].substring(f_url[0].lastIndexOf("."))));

				byte data[] = new byte[1024];

				long total = 0;

				// Each 1024-byte chunk adds to total, and progress is published as a whole percent
				// of the reported length.
				while ((count = input.read(data)) != -1) {
					total += count;
					// publishing the progress....
					// After this onProgressUpdate will be called
					publishProgress("" + (int) ((total * 100) / lenghtOfFile));

					// writing data to file
					output.write(data, 0, count);
				}

				// flushing output
				output.flush();

				// closing streams
				output.close();
				input.close();

			} catch (Exception e) {
				// Any failure is only logged; the task returns null whether or not it succeeded.
				Log.e("Error: ", e.getMessage());
			}

			return null;
		}
	}

	@Override
	public void onClick(View v) {
		String CurrFragString;
		switch (v.getId()) {
		case com.bribedor.selnevia.R.id.btn_home:

			// When the tapped tab is already current, no transaction is committed and only the
			// menu icon and currentFragment are refreshed.
			CurrFragString = currentFragment.getClass().getSimpleName();
			if (!CurrFragString.equals(frHome.getClass().getSimpleName())) {
				ft = fragmentManager.beginTransaction();
				// Stored: the current fragment is paused and hidden and the stored one resumed and
				// shown in one transaction. onPause and onResume are called directly as signals to
				// the fragments.
				if (listFrag.containsKey(frHome.getClass().getSimpleName())) {
					frHome = (HomeFragment) listFrag.get(frHome.getClass()
							.getSimpleName());
					BaseFragment frag = listFrag.get(CurrFragString);
					frag.onPause();
					ft.hide(frag);
					frHome.onResume();
					ft.show(frHome);
					ft.commit();
				} else {
					// Not yet stored: a new instance is added to the container, the current one
					// hidden, and the new one stored under its simple name.
					frHome = new HomeFragment();
					ft = fragmentManager.beginTransaction();
					ft.add(com.bribedor.selnevia.R.id.fragment_place, frHome);
					BaseFragment frag = listFrag.get(CurrFragString);
					frag.onPause();
					ft.hide(frag);
					listFrag.put(frHome.getClass().getSimpleName(), frHome);
					ft.commit();
				}
			}
			resetMenuSelection(btnHome);
			// Set after the switch so the next tap compares against the fragment now shown.
			currentFragment = frHome;
			break;
		case com.bribedor.selnevia.R.id.btn_download:

			CurrFragString = currentFragment.getClass().getSimpleName();
			// Same show-or-add steps as home, keyed by DownloadsFragment's simple name.
			if (!CurrFragString.equals(frDownloads.getClass().getSimpleName())) {
				ft = fragmentManager.beginTransaction();

				if (listFrag.containsKey(frDownloads.getClass()
						.getSimpleName())) {
					frDownloads = (DownloadsFragment) listFrag
							.get(frDownloads.getClass().getSimpleName());
					BaseFragment frag = listFrag.get(CurrFragString);
					frag.onPause();
					ft.hide(frag);
					frDownloads.onResume();
					ft.show(frDownloads);
					ft.commit();
				} else {
					frDownloads = new DownloadsFragment();
					ft = fragmentManager.beginTransaction();
					ft.add(com.bribedor.selnevia.R.id.fragment_place, frDownloads);
					BaseFragment frag = listFrag.get(CurrFragString);
					frag.onPause();
					ft.hide(frag);
					listFrag.put(frDownloads.getClass().getSimpleName(),
							frDownloads);
					ft.commit();
				}
			}
			resetMenuSelection(btnDownloads);
			currentFragment = frDownloads;
			break;
		case com.bribedor.selnevia.R.id.btn_mylikes:

			CurrFragString = currentFragment.getClass().getSimpleName();
			// Same show-or-add steps, keyed by MyLikesFragment's simple name.
			if (!CurrFragString.equals(frMyLikes.getClass().getSimpleName())) {
				ft = fragmentManager.beginTransaction();

				if (listFrag.containsKey(frMyLikes.getClass().getSimpleName())) {
					frMyLikes = (MyLikesFragment) listFrag.get(frMyLikes
							.getClass().getSimpleName());
					BaseFragment frag = listFrag.get(CurrFragString);
					frag.onPause();
					ft.hide(frag);
					frMyLikes.onResume();
					ft.show(frMyLikes);
					ft.commit();
				} else {
					frMyLikes = new MyLikesFragment();
					ft = fragmentManager.beginTransaction();
					ft.add(com.bribedor.selnevia.R.id.fragment_place, frMyLikes);
					BaseFragment frag = listFrag.get(CurrFragString);
					frag.onPause();
					ft.hide(frag);
					listFrag.put(frMyLikes.getClass().getSimpleName(),
							frMyLikes);
					ft.commit();
				}
			}
			resetMenuSelection(btnMyLikes);
			currentFragment = frMyLikes;
			break;
		case com.bribedor.selnevia.R.id.btn_save:

			CurrFragString = currentFragment.getClass().getSimpleName();
			// Same show-or-add steps, keyed by SaveMediaFragment's simple name.
			if (!CurrFragString.equals(frSaveMedia.getClass().getSimpleName())) {
				ft = fragmentManager.beginTransaction();

				if (listFrag
						.containsKey(frSaveMedia.getClass().getSimpleName())) {
					frSaveMedia = (SaveMediaFragment) listFrag.get(frSaveMedia
							.getClass().getSimpleName());
					BaseFragment frag = listFrag.get(CurrFragString);
					frag.onPause();
					ft.hide(frag);
					frSaveMedia.onResume();
					ft.show(frSaveMedia);
					ft.commit();
				} else {
					frSaveMedia = new SaveMediaFragment();
					ft = fragmentManager.beginTransaction();
					ft.add(com.bribedor.selnevia.R.id.fragment_place, frSaveMedia);
					BaseFragment frag = listFrag.get(CurrFragString);
					frag.onPause();
					ft.hide(frag);
					listFrag.put(frSaveMedia.getClass().getSimpleName(),
							frSaveMedia);
					ft.commit();
				}
			}
			resetMenuSelection(btnSaveMedia);
			currentFragment = frSaveMedia;
			break;
		case com.bribedor.selnevia.R.id.btn_help:

			CurrFragString = currentFragment.getClass().getSimpleName();
			// Same show-or-add steps, keyed by HelpFragment's simple name.
			if (!CurrFragString.equals(frHelp.getClass().getSimpleName())) {
				ft = fragmentManager.beginTransaction();
				if (listFrag.containsKey(frHelp.getClass().getSimpleName())) {
					frHelp = (HelpFragment) listFrag.get(frHelp.getClass()
							.getSimpleName());
					BaseFragment frag = listFrag.get(CurrFragString);
					frag.onPause();
					ft.hide(frag);
					frHelp.onResume();
					ft.show(frHelp);
					ft.commit();
				} else {
					frHelp = new HelpFragment();
					ft = fragmentManager.beginTransaction();
					ft.add(com.bribedor.selnevia.R.id.fragment_place, frHelp);
					BaseFragment frag = listFrag.get(CurrFragString);
					frag.onPause();
					ft.hide(frag);
					listFrag.put(frHelp.getClass().getSimpleName(), frHelp);
					ft.commit();
				}
			}
			resetMenuSelection(btnHelp);
			currentFragment = frHelp;
			break;
		case com.bribedor.selnevia.R.id.btn_setting:

			CurrFragString = currentFragment.getClass().getSimpleName();
			// Same show-or-add steps, keyed by SettingFragment's simple name.
			if (!CurrFragString.equals(frSetting.getClass().getSimpleName())) {
				ft = fragmentManager.beginTransaction();

				if (listFrag.containsKey(frSetting.getClass().getSimpleName())) {
					frSetting = (SettingFragment) listFrag.get(frSetting
							.getClass().getSimpleName());
					BaseFragment frag = listFrag.get(CurrFragString);
					frag.onPause();
					ft.hide(frag);
					frSetting.onResume();
					ft.show(frSetting);
					ft.commit();
				} else {
					frSetting = new SettingFragment();
					ft = fragmentManager.beginTransaction();
					ft.add(com.bribedor.selnevia.R.id.fragment_place, frSetting);
					BaseFragment frag = listFrag.get(CurrFragString);
					frag.onPause();
					ft.hide(frag);
					listFrag.put(frSetting.getClass().getSimpleName(),
							frSetting);
					ft.commit();
				}
			}
			resetMenuSelection(btnSetting);
			currentFragment = frSetting;
			break;

		default:
			break;
		}
	}

	/**
	 * This method is used to reset button selection
	 * 
	 * @param selBtn
	 *            : selected button
	 */
	public void resetMenuSelection(ImageButton selBtn) {
		// Every button is reset to its normal image first, so exactly the matched one ends up
		// pressed; a button matching none leaves all six normal.
		btnHome.setImageResource(com.bribedor.selnevia.R.drawable.btn_home);
		btnDownloads.setImageResource(com.bribedor.selnevia.R.drawable.btn_downlods);
		btnMyLikes.setImageResource(com.bribedor.selnevia.R.drawable.btn_my_likes);
		btnSaveMedia.setImageResource(com.bribedor.selnevia.R.drawable.btn_save);
		btnHelp.setImageResource(com.bribedor.selnevia.R.drawable.btn_help);
		btnSetting.setImageResource(com.bribedor.selnevia.R.drawable.btn_setting);
		if (selBtn == btnHome) {
			btnHome.setImageResource(com.bribedor.selnevia.R.drawable.btn_home_pressed);
		} else if (selBtn == btnDownloads) {
			btnDownloads.setImageResource(com.bribedor.selnevia.R.drawable.btn_downlods_pressed);
		} else if (selBtn == btnMyLikes) {
			btnMyLikes.setImageResource(com.bribedor.selnevia.R.drawable.btn_my_likes_pressed);
		} else if (selBtn == btnSaveMedia) {
			btnSaveMedia.setImageResource(com.bribedor.selnevia.R.drawable.btn_save_pressed);
		} else if (selBtn == btnHelp) {
			btnHelp.setImageResource(com.bribedor.selnevia.R.drawable.btn_help_pressed);
		} else if (selBtn == btnSetting) {
			btnSetting.setImageResource(com.bribedor.selnevia.R.drawable.btn_setting_pressed);
		}
	}

	/**
	 * Rebuilt on every isFileSaved call.
	 */
	List<String> savedMedia;

	/**
	 * Lists the save folder and reports whether a file there has id as its name before the first
	 * ".". Images (.png, .jpg, .gif) always count; videos (.mp4, .mov, .vob, .3gp) count only when
	 * the .thumb subfolder holds a file with the same base name. For example "123_456.mp4" counts
	 * for id "123_456" only if ".thumb/123_456.jpg" exists.
	 */
	public boolean isFileSaved(String id) {

		// Empty when the save folder does not exist yet, so nothing counts as saved.
		savedMedia = new ArrayList<String>();
		if (Uttil.root != null && Uttil.root.exists()) {
			File vidThumb = new File(Uttil.root, ".thumb");
			Log.e("ThumbFile", vidThumb.exists() + "");
			final List<String> thumbs = new ArrayList<String>();
			if (vidThumb.exists()) {
				thumbs.addAll(Arrays.asList(vidThumb.list()));
			}
			// Each thumbnail name is replaced in place by its part before the first ".", so
			// "123_456.jpg" becomes "123_456". set does not change the list's structure, so the
			// loop keeps iterating.
			for (String fn : thumbs) {
				thumbs.set(thumbs.indexOf(fn),
						(fn.substring(0, fn.indexOf("."))));
				Log.e("File", fn.substring(0, fn.indexOf(".")));
			}
			savedMedia.addAll(Arrays.asList(Uttil.root
					.list(new FilenameFilter() {

						@Override
						public boolean accept(File dir, String name) {

							// A name whose only "." is at index 0 is rejected. The extension is
							// lowercased, so ".JPG" matches.
							if (name.lastIndexOf('.') > 0) {
								// get last index for '.' char
								int lastIndex = name.lastIndexOf('.');

								// get extension
								String strext = name.substring(lastIndex)
										.toLowerCase(Locale.getDefault());
								// match path name extension
								if (strext.equals(".png")
										|| strext.equals(".jpg")
										|| strext.equals(".gif")
										|| ((strext.equals(".mp4")
												|| strext.equals(".mov")
												|| strext.equals(".vob") || strext
													.equals(".3gp")) && thumbs
													.contains(name.substring(0,
															lastIndex)))) {
									return true;
								}
							}
							return false;
						}
					})));
		}

		boolean valid = false;

		// Here the base name is cut at the first ".", whereas the filter above cut at the last.
		for (String fn : savedMedia) {
			if (id.equals((fn.substring(0, fn.indexOf("."))))) {
				valid = true;
				break;
			}
		}
		return valid;
	}

	/**
	 * This method is used to download media
	 * 
	 * @param isFromSaveMedia
	 *            : true if request is from save media fragment
	 */
	public void downloadMedia(final MediaResp mediaResp, final int pos,
			boolean isFromSaveMedia) {

		// Any exception, including one from fileInFolder, skips the enqueue and shows a message
		// that depends on isFromSaveMedia.
		try {
			// checks if media is already saved
			if (isFileSaved(mediaResp.data.get(pos).id)) {
				Uttil.makeToast("Media is already saved.");
			} else {
				String url = "";
				// For a video the still image is fetched as a thumbnail on a background task, then
				// url switches to the video so DownloadManager fetches the video itself.
				if (mediaResp.data.get(pos).videos != null) {
					url = mediaResp.data.get(pos).images.standard_resolution.url;
					// the image of a video is stored as its thumbnail
					DownloadFileFromURL downloadThread = new DownloadFileFromURL(
							mediaResp, pos);
					downloadThread.execute(url);
					url = mediaResp.data.get(pos).videos.standard_resolution.url;
				} else {
					url = mediaResp.data.get(pos).images.standard_resolution.url;
				}
				// Built as the media id plus the URL's last extension, such as "123_456.mp4"; the
				// receiver later recovers the id from this name.
				String fileName = mediaResp.data.get(pos).id
						+ url.substring(url.lastIndexOf("."));
				// The returned File is discarded; the call is there to throw when fileName would
				// leave the app's public folder.
				fileInFolder(Environment.getExternalStoragePublicDirectory(
						"/" + getString(R.string.app_name) + "/"), fileName);
				dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
				// The title joins the app name, the media id and the URL's last path segment; the
				// destination is a public folder named after the app.
				request.setTitle(
						getString(R.string.app_name)
								+ mediaResp.data.get(pos).id
								+ url.substring(url.lastIndexOf("/") + 1))
						.setDescription("Image File Download")
						.setDestinationInExternalPublicDir(
								"/" + getString(R.string.app_name) + "/",
								fileName)
						.setNotificationVisibility(
								DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
						.setVisibleInDownloadsUi(true)
						.allowScanningByMediaScanner();
				enqueue = dm.enqueue(request);
				// A repeat request for the same id before completion overwrites the earlier queue
				// id, so the receiver then ignores the earlier download's completion.
				savingMedia.put(mediaResp.data.get(pos).id, enqueue);

			}
		} catch (Exception e) {
			if (isFromSaveMedia)
				Uttil.makeToast("Please enter valid instagram link.");
			else
				Uttil.makeToast("Unable to download.");
		}
	}
}
