/*
 * Shows the signed-in user's liked media as a grid, loading it page by page as JSON over HTTP and
 * flagging items already saved in the local media folder. onCreateView wires the views and starts
 * the first GetMedia task. The grid's scroll listener starts further GetMedia tasks near the end
 * of the list. Each finished task appends its items to mediaResp, which the GridAdapter and the
 * download calls share by position. Tapping a cell opens an image or video overlay with download
 * and repost buttons, and the back, hide and button paths close it by simulating a tap on the
 * preview. The static SELECTED_URL and LAST_ITEM hold the paging cursor between tasks, and
 * itemCount tells the first load from later ones.
 */
package com.selnevia.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.VideoView;

import com.zaltefen.selnevia.MainActivity;
import com.bribedor.selnevia.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.selnevia.adapters.GridAdapter;
import com.selnevia.comman.Uttil;
import com.selnevia.customview.ImageViewZoom;
import com.selnevia.customview.progressbar.CircleProgressBar;
import com.selnevia.webservices.MediaResp;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Handles the multi-select and download-all button clicks and the pull-to-refresh callback itself;
 * onBackPressed, onScanFile and onDownloadFinished are inherited hooks overridden below.
 */
public class MyLikesFragment extends BaseFragment implements
		OnClickListener, OnRefreshListener {

	/**
	 * Becomes true once a page arrives whose pagination has no next_url. It is static, so it is
	 * shared across instances, and onCreateView and onRefresh reset it; while it is true,
	 * scrolling fetches nothing and shows the no-more text instead.
	 */
	private static boolean LAST_ITEM = false;
	/**
	 * Holds the URL of the next page to fetch. It starts at Uttil.LIKED, which gets the access
	 * token appended, and after each page it holds that page's next_url as is.
	 */
	private static String SELECTED_URL = Uttil.LIKED;
	ImageButton btnMultiDownload, btnDownloadAll, btnDownloadDeleteImage,
			btnDownloadDeleteVideo, btnRepost;
	LinearLayout layTopHomeDownload;
	LinearLayout layDownloadImage;
	LinearLayout layDownloadVideo;
	SwipeRefreshLayout swipeContainer;
	MainActivity activity;
	GridView gridItems;
	TextView txtNoMoreAvail;
	CircleProgressBar progressBar;

	GridAdapter adapter;
	/**
	 * Size of mediaResp.data after the last finished load; 0 means no adapter is attached yet, so
	 * the next onPostExecute builds a new GridAdapter.
	 */
	int itemCount;

	VideoView videoPlayer;
	ImageViewZoom imgZoomAnim;
	RelativeLayout zoomImageBG;

	MediaController mediaController;
	/**
	 * Set by both zoom methods from how much of the tapped thumbnail is clipped; reset to 0 on
	 * every open.
	 */
	int paddingTop = 0, paddingBottom = 0;
	DisplayImageOptions options;
	/**
	 * All loaded items in display order, shared with GridAdapter and passed to downloadMedia
	 * together with a position, so indexes here must match grid positions.
	 */
	MediaResp mediaResp;
	/**
	 * True only during a touch scroll or fling, so the paging checks in onScroll run for user
	 * scrolling and not for layout passes.
	 */
	protected boolean isUserScrolled;
	/**
	 * Current paging task; a new one is started only when this is null or FINISHED, so scrolling
	 * never runs two loads at once.
	 */
	GetMedia media;

	CircleProgressBar progressBarVideo;
	/**
	 * Id of the media shown in the overlay, or "" when none is open; onDownloadFinished compares
	 * it with the finished file's name.
	 */
	String currentOpenMedia;
	/**
	 * Set after a load that grew the list, so the next onScroll call runs the paging checks once
	 * even without user scrolling, letting a page too short to fill the screen pull in the next
	 * one.
	 */
	boolean isMediaUpdated;
	/**
	 * Playback position in milliseconds saved by onPause and restored by onResume; 0 means there
	 * is nothing to resume.
	 */
	int stopPosition;
	/**
	 * Gate for the video overlay's close handler. The back, hide and click paths set it just
	 * before performClick, so a plain tap on the preview during playback does not close it.
	 */
	boolean isTouchThumb;
	View baseView;
	/**
	 * Resets both per-view and static paging state before inflating, so a recreated view always
	 * starts from the first page with an empty list.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		currentOpenMedia = "";

		isMediaUpdated = false;
		isTouchThumb = false;
		SELECTED_URL = Uttil.LIKED;
		LAST_ITEM = false;
		savedMedia = new ArrayList<>();
		mediaResp = new MediaResp();
		mediaResp.data = new ArrayList<MediaResp.Data>();
		// Kept for dpToPx and for scaneFiles, which reads the activity's savingMedia map.
		activity = (MainActivity) getActivity();
	
		baseView = inflater.inflate(R.layout.fragment_my_likes, container, false);

		btnMultiDownload = (ImageButton) baseView
				.findViewById(R.id.btnmultydownload);
		btnDownloadAll = (ImageButton) baseView
				.findViewById(R.id.btndownloadall);
		btnDownloadDeleteImage = (ImageButton) baseView
				.findViewById(R.id.btndownload_delete_image);
		btnDownloadDeleteVideo = (ImageButton) baseView
				.findViewById(R.id.btndownload_delete_video);
		btnRepost = (ImageButton) baseView.findViewById(R.id.btnrepost);
		swipeContainer = (SwipeRefreshLayout) baseView
				.findViewById(R.id.swipe_container);
		progressBar = (CircleProgressBar) baseView.findViewById(R.id.progLoading);
		progressBarVideo = (CircleProgressBar) baseView
				.findViewById(R.id.progVideoLoading);
		progressBar.setColorSchemeColors(Color.parseColor("#BD2D2D"),
				Color.parseColor("#EDB526"), Color.parseColor("#64A828"),
				Color.parseColor("#2677AD"));

		progressBarVideo.setColorSchemeColors(Color.parseColor("#BD2D2D"),
				Color.parseColor("#EDB526"), Color.parseColor("#64A828"),
				Color.parseColor("#2677AD"));

		layTopHomeDownload = (LinearLayout) baseView
				.findViewById(R.id.laytophomedownload);
		layDownloadImage = (LinearLayout) baseView
				.findViewById(R.id.laydownloadimage);
		layDownloadVideo = (LinearLayout) baseView
				.findViewById(R.id.laydownloadvideo);
		zoomImageBG = (RelativeLayout) baseView.findViewById(R.id.layzoombase);
		swipeContainer.setColorSchemeColors(Color.parseColor("#BD2D2D"),
				Color.parseColor("#EDB526"), Color.parseColor("#64A828"),
				Color.parseColor("#2677AD"));
		swipeContainer.setOnRefreshListener(this);

		gridItems = (GridView) baseView.findViewById(R.id.griditems);
		txtNoMoreAvail = (TextView) baseView
				.findViewById(R.id.txtnomoreavailable);
		videoPlayer = (VideoView) baseView.findViewById(R.id.videoplayer);
		imgZoomAnim = (ImageViewZoom) baseView.findViewById(R.id.img_zoom_anim);

		btnMultiDownload.setOnClickListener(this);
		btnDownloadAll.setOnClickListener(this);
		// Picks the URLs for the tapped item, preferring local copies, then opens the video or
		// image overlay.
		gridItems.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					final int position, long id) {
				String fileUrl = null;
				// A saved file is found by its name, the media id and an extension, and the first
				// match is used.
				File[] files = Uttil.root.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						return filename.toLowerCase().startsWith(
								mediaResp.data.get(position).id + ".");
					}
				});
				// Only the first matching file is used; with no match fileUrl stays null and the
				// remote URLs are kept.
				if (files != null && files.length > 0) {
					fileUrl = files[0].getAbsolutePath();
				}
				String videoUrl = null, imageUrl = mediaResp.data.get(position).images.standard_resolution.url;
				if (mediaResp.data.get(position).videos != null) {
					videoUrl = mediaResp.data.get(position).videos.standard_resolution.url;
				}
				if (fileUrl != null) {

					if (videoUrl != null) {
						videoUrl = fileUrl;
						File tempRoot = new File(Uttil.root.getAbsolutePath()
								+ "/.thumb");
						String fname[] = tempRoot.list(new FilenameFilter() {
							@Override
							public boolean accept(File dir, String filename) {
								return filename
										.startsWith(mediaResp.data.get(position).id + ".");
							}
						});
						if (fname != null && fname.length > 0) {
							imageUrl = "file://" + tempRoot.getAbsolutePath()
									+ "/" + fname[0];
						}
					} else {
						imageUrl = "file://" + fileUrl;
					}
				}
				Log.e("Media Id", "" + mediaResp.data.get(position).id);
				Log.e("File", "Url : " + fileUrl);
				Log.e("Video", "Url : " + videoUrl);
				Log.e("Image", "Url : " + imageUrl);
				// In multi-select mode a tap opens nothing here.
				if (!adapter.isMultiSelect) {
					swipeContainer.setRefreshing(false);
					swipeContainer.setVisibility(View.GONE);
					currentOpenMedia = mediaResp.data.get(position).id;
					if (videoUrl != null) {
						// The cell's drawable is cast to BitmapDrawable and its bitmap is used as
						// the placeholder and for the aspect ratio; if it has no bitmap, the zoom
						// method only hides the multi-select button.
						ImageView tempimg = (ImageView) view
								.findViewById(R.id.imgsub1);
						final BitmapDrawable imgThumb = (BitmapDrawable) tempimg
								.getDrawable();
						zoomVideoFromThumb(tempimg, imgThumb, imageUrl,
								videoUrl, position, mediaResp);
					} else {
						ImageView tempimg = (ImageView) view
								.findViewById(R.id.imgsub1);
						final BitmapDrawable imgThumb = (BitmapDrawable) tempimg
								.getDrawable();
						zoomImageFromThumb(tempimg, imgThumb, imageUrl,
								position, mediaResp);
					}

				}

			}

		});
		gridItems.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_TOUCH_SCROLL
						|| scrollState == OnScrollListener.SCROLL_STATE_FLING) {
					isUserScrolled = true;
				} else {
					isUserScrolled = false;
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// isMediaUpdated is used up by a single callback, so a layout pass after a load
				// triggers at most one check.
				if (isUserScrolled || isMediaUpdated) {
					isMediaUpdated = false;
					if (!LAST_ITEM) {
						// Prefetch rule: with firstVisibleItem 10, visibleItemCount 9 and
						// totalItemCount 24, 19 >= 18, so a load starts once the view is within
						// six items of the end.
						if (firstVisibleItem + visibleItemCount >= totalItemCount - 6) {
							if (media == null) {
								media = new GetMedia();
								media.execute();
							} else if (media.getStatus() == Status.FINISHED) {
								media = new GetMedia();
								media.execute();
							}
						}
						// At the very bottom, the refresh spinner's end target moves to the
						// container's height, so it appears at the foot of the grid while the page
						// loads.
						if (firstVisibleItem + visibleItemCount >= totalItemCount) {
							swipeContainer
									.setProgressViewEndTarget(
											false,
											swipeContainer.getHeight());
							swipeContainer.setRefreshing(true);
						} else if (firstVisibleItem + visibleItemCount < totalItemCount
								- getResources().getInteger(R.integer.NumOfCol)) {
							// After scrolling back more than one row (NumOfCol) from the end, the
							// spinner returns to its 64 dp target and stops; at firstVisibleItem 0
							// it is left running so a pull-to-refresh at the top is not cut off.
							if (swipeContainer.isRefreshing()
									&& firstVisibleItem != 0) {
								swipeContainer
										.setProgressViewEndTarget(
												false,
												(int) (64 * getResources()
														.getDisplayMetrics().density));
								swipeContainer.setRefreshing(false);
							}
						}
					} else {
						if (firstVisibleItem + visibleItemCount >= totalItemCount) {
							// The no-more text follows the same thresholds: shown at the last row,
							// hidden once the view is more than one row above it.
							txtNoMoreAvail.setVisibility(View.VISIBLE);
						} else if (firstVisibleItem + visibleItemCount < totalItemCount
								- getResources().getInteger(R.integer.NumOfCol)) {
							if (txtNoMoreAvail.getVisibility() == View.VISIBLE) {

								txtNoMoreAvail.setVisibility(View.GONE);
							}

						}
					}
				}
			}
		});
		// Stays visible until GetMedia.onPostExecute; onRefresh ignores pulls while it shows.
		progressBar.setVisibility(View.VISIBLE);

		media = new GetMedia();
		media.execute();
		return baseView;
	}

	/**
	 * The share chooser started by ShareMedia with request code 999 returns here, so the repost
	 * button is enabled again and the spinner hidden.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		btnRepost.setEnabled(true);
		progressBarVideo.setVisibility(View.GONE);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {

		// When the fragment is shown with nothing loaded and no task running, a fresh load starts.
		if (!hidden && itemCount == 0
				&& (media == null || media.getStatus() == Status.FINISHED)) {
			progressBar.setVisibility(View.VISIBLE);
			media = new GetMedia();
			media.execute();
		}
		// An open overlay is closed by simulating a tap on the preview; for video, isTouchThumb is
		// set first so the video close handler runs.
		if (videoPlayer.getVisibility() == View.VISIBLE) {
			videoPlayer.setVisibility(View.GONE);
			videoPlayer.stopPlayback();
			progressBarVideo.setVisibility(View.GONE);

			swipeContainer.setVisibility(View.VISIBLE);
			imgZoomAnim.setVisibility(View.VISIBLE);
			isTouchThumb = true;
			imgZoomAnim.performClick();
		} else if (imgZoomAnim.getVisibility() == View.VISIBLE) {
			swipeContainer.setVisibility(View.VISIBLE);
			imgZoomAnim.performClick();
		}
		super.onHiddenChanged(hidden);
	}
	
	/*
	 * Resume video player to runing mode, when used press "Home button".
	 * 
	 */

	@Override
	public void onResume() {
		super.onResume();
		// Only a pause that caught playback leaves a non-zero position, and it is cleared after
		// use so a later resume does not seek again.
		if (stopPosition > 0) {
			videoPlayer.seekTo(stopPosition);
			videoPlayer.start();
			stopPosition = 0;
		}
		// Rescanning on every resume keeps the saved flags in line with what is in the media
		// folder now.
		scaneFiles();
	}

	/*
	 * Pause video player to stop mode, when used press "Home button".
	 * 
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Cleared first, so a pause while nothing plays never leaves an old position behind.
		stopPosition = 0;
		if (videoPlayer.isPlaying()) {
			stopPosition = videoPlayer.getCurrentPosition();
			videoPlayer.pause();
		}
	}

	/**
	 * Base names (up to the first dot) of saved files; GetMedia.onPostExecute checks each new
	 * item's id against it.
	 */
	List<String> savedMedia;

	/**
	 * Clears every saved flag, rebuilds savedMedia from the media folder, and flags the items
	 * whose id matches a saved file.
	 */
	public void scaneFiles() {

		for (MediaResp.Data data : mediaResp.data) {
			data.isSaved = false;
		}
		savedMedia = new ArrayList<String>();
		if (Uttil.root != null && Uttil.root.exists()) {

			// Video thumbnails live in .thumb under the root; their names are trimmed at the first
			// dot, so "123.jpg" becomes "123".
			File vidThumb = new File(Uttil.root, ".thumb");
			Log.e("ThumbFile", "" + vidThumb.exists());
			final List<String> thumbs = new ArrayList<String>();
			if (vidThumb.exists()) {
				thumbs.addAll(Arrays.asList(vidThumb.list()));
			}
			// List.set replaces each name in place while iterating, which changes no structure, so
			// the for-each loop can continue.
			for (String fn : thumbs) {
				thumbs.set(thumbs.indexOf(fn),
						fn.substring(0, fn.indexOf(".")));
				Log.e("File", "" + fn.substring(0, fn.indexOf(".")));
			}
			savedMedia.addAll(Arrays.asList(Uttil.root
					.list(new FilenameFilter() {

						@Override
						public boolean accept(File file, String filename) {
							// lastIndexOf('.') > 0 skips names without a dot and names starting
							// with one, such as .thumb and .temp; the extension is lowercased, so
							// ".JPG" also matches.
							if (filename.lastIndexOf('.') > 0) {
								// get last index for '.' char
								int pos = filename.lastIndexOf('.');

								// get extension
								String extension = filename.substring(pos)
										.toLowerCase();

								if (extension.equals(".png")
										|| extension.equals(".jpg")
										|| extension.equals(".gif")) {
									return true;
								} else if (extension.equals(".mp4")
										|| extension.equals(".mov")
										|| extension.equals(".vob")
										|| extension.equals(".3gp")) {
									// videos count only once their thumbnail exists
									if (thumbs.contains(filename
											.substring(0, pos))) {
										return true;
									}
								}
							}
							return false;
						}
					})));
		}
		// Each saved name is trimmed at its first dot and compared with every item id.
		for (String fn : savedMedia) {
			savedMedia.set(savedMedia.indexOf(fn),
					fn.substring(0, fn.indexOf(".")));
			for (MediaResp.Data data : mediaResp.data) {
				if (data.id.equals(fn.substring(0, fn.indexOf(".")))) {
					// An id still present as a key in the activity's savingMedia map is not
					// flagged, so a download in progress does not show as saved.
					if (!activity.savingMedia.keySet().contains(data.id)) {
						data.isSaved = true;
					}
				}
			}

			Log.e("File", "" + fn.substring(0, fn.indexOf(".")));
		}
		// The grid is refreshed only once an adapter exists and is attached.
		if (adapter != null && gridItems.getAdapter() != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * A pull while the first-load bar shows is ignored and only stops the spinner. Otherwise the
	 * list is emptied, paging resets to the first page, and itemCount 0 makes the next
	 * onPostExecute build a new adapter.
	 */
	@Override
	public void onRefresh() {
		try {
			Log.e(getClass().getSimpleName(), "onRefresh");

			if (progressBar.getVisibility() != View.VISIBLE) {
				mediaResp.data.clear();
				adapter.notifyDataSetChanged();
				itemCount = 0;
				SELECTED_URL = Uttil.LIKED;
				LAST_ITEM = false;
				// A running task is cancelled before the new one starts; AsyncTask then calls
				// onCancelled instead of onPostExecute, so its items are not appended.
				if (media != null && media.getStatus() != Status.FINISHED) {
					media.cancel(true);
					media = new GetMedia();
					media.execute();
				} else {
					media = new GetMedia();
					media.execute();
				}

			} else {
				swipeContainer.setRefreshing(false);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {
		// Any button click first closes an open overlay, the same way the back path does, before
		// doing its own action.
		txtNoMoreAvail.setVisibility(View.GONE);
		if (imgZoomAnim.getVisibility() == View.VISIBLE) {
			swipeContainer.setVisibility(View.VISIBLE);
			imgZoomAnim.performClick();
		} else if (videoPlayer.getVisibility() == View.VISIBLE) {
			videoPlayer.setVisibility(View.GONE);
			videoPlayer.stopPlayback();
			swipeContainer.setVisibility(View.VISIBLE);
			imgZoomAnim.setVisibility(View.VISIBLE);
			isTouchThumb = true;
			imgZoomAnim.performClick();
		}
		// Toggles multi-select mode, switching the icon between share and share_p and showing or
		// hiding the top bar; the choice is cleared both ways, so a selection always starts empty.
		if (v == btnMultiDownload && adapter != null) {
			progressBar.setVisibility(View.GONE);
			if (adapter.isMultiSelect) {
				btnMultiDownload.setImageResource(R.drawable.share);
				layTopHomeDownload.setVisibility(View.GONE);

				adapter.isMultiSelect = false;
				adapter.clearChoice();
				adapter.notifyDataSetChanged();
			} else {
				btnMultiDownload.setImageResource(R.drawable.share_p);
				layTopHomeDownload.setVisibility(View.VISIBLE);

				adapter.isMultiSelect = true;
				adapter.clearChoice();
				adapter.notifyDataSetChanged();
			}
		}

		if (v == btnDownloadAll) {
			// Index i in the checked list is taken as the position in mediaResp, and each checked
			// item is passed to downloadMedia on its own.
			List<Boolean> chkList = adapter.getCheckedList();
			btnMultiDownload.setImageResource(R.drawable.share);
			progressBar.setVisibility(View.GONE);

			boolean hasAnythingSel = false;
			if (chkList != null && chkList.size() > 0) {
				for (int i = 0; i < chkList.size(); i++) {
					if (chkList.get(i) != null && chkList.get(i)) {
						((MainActivity) getActivity()).downloadMedia(mediaResp,
								i, false);
						hasAnythingSel = true;
					}
				}

			}
			// With nothing checked, a toast is shown and multi-select stays on; otherwise the mode
			// ends and the selection is cleared.
			if (!hasAnythingSel) {
				Uttil.makeToast("Please select any media first.");
			} else {
				layTopHomeDownload.setVisibility(View.GONE);

				adapter.isMultiSelect = false;
				adapter.clearChoice();
				adapter.notifyDataSetChanged();
			}

		}

	}

	@Override
	public boolean onBackPressed() {
		// Returns true when an overlay was closed and false when none was open.
		if (videoPlayer.getVisibility() == View.VISIBLE) {
			videoPlayer.setVisibility(View.GONE);
			videoPlayer.stopPlayback();
			progressBarVideo.setVisibility(View.GONE);

			swipeContainer.setVisibility(View.VISIBLE);
			imgZoomAnim.setVisibility(View.VISIBLE);
			isTouchThumb = true;
			imgZoomAnim.performClick();
		} else if (imgZoomAnim.getVisibility() == View.VISIBLE) {
			swipeContainer.setVisibility(View.VISIBLE);
			imgZoomAnim.performClick();
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Shows the selected image in the zoom view over the grid, starting with
	 * its thumbnail until the full image is loaded, and wires the download
	 * and repost buttons. Clicking the zoomed-in image closes it again.
	 * 
	 * @param thumbView
	 *            The thumbnail view to zoom in.
	 * @param imgThumb
	 *            The thumbnail drawable shown while the full image loads.
	 */
	private void zoomImageFromThumb(final ImageView thumbView,
			BitmapDrawable imgThumb, final String imageUrl,
			final int position, final MediaResp mediaResp) {
		// The multi-select button stays hidden while the overlay is open; the close handler shows
		// it again.
		btnMultiDownload.setVisibility(View.INVISIBLE);
		if (imgThumb.getBitmap() != null) {
			zoomImageBG.setVisibility(View.VISIBLE);
			imgZoomAnim.setImageDrawable(imgThumb);

			imgZoomAnim.setVisibility(View.VISIBLE);

			// Reset on every open; after a tap it stays disabled until onDownloadFinished sees
			// this item's id.
			btnDownloadDeleteImage.setEnabled(true);
			btnDownloadDeleteImage.setImageResource(R.drawable.btn_download);
			btnDownloadDeleteImage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					((MainActivity) getActivity()).downloadMedia(mediaResp,
							position, false);
					btnDownloadDeleteImage.setEnabled(false);
				}

			});
			// Shares the overlay's imageUrl; the button is disabled until ShareMedia.onPostExecute
			// or onActivityResult enables it again.
			btnRepost.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					btnRepost.setEnabled(false);
					ShareMedia shareMedia = new ShareMedia(imageUrl);
					shareMedia.execute();
				}
			});

			Rect startBounds = new Rect();
			Rect finalBounds = new Rect();
			Point globalOffset = new Point();

			// The start bounds are the global visible rectangle of the
			// thumbnail, and the final bounds are the global visible rectangle
			// of the container view, both relative to the container's offset.
			thumbView.getGlobalVisibleRect(startBounds);

			zoomImageBG.getGlobalVisibleRect(finalBounds, globalOffset);
			startBounds.offset(-globalOffset.x, -globalOffset.y);
			finalBounds.offset(-globalOffset.x, -globalOffset.y);

			float startScaleX;
			float startScaleY;

			// startScaleX is the thumbnail-to-container width ratio, and multiplying it back by
			// the container width returns the thumbnail width: for 200 px in 1000 px the scale is
			// 0.2, startWidth 200 and deltaWidth 0, so the bounds keep their size; the height
			// works the same way.
			startScaleX = (float) startBounds.width() / finalBounds.width();
			float startWidth = startScaleX * finalBounds.width();
			float deltaWidth = (startWidth - startBounds.width()) / 2;
			startBounds.left -= deltaWidth;
			startBounds.right += deltaWidth;
			startScaleY = (float) startBounds.height() / finalBounds.height();
			float startHeight = startScaleY * finalBounds.height();
			float deltaHeight = (startHeight - startBounds.height()) / 2;
			startBounds.top -= deltaHeight;
			startBounds.bottom += deltaHeight;

			// Hide the thumbnail and show the zoomed-in view.
			thumbView.setAlpha(0f);
			zoomImageBG.setVisibility(View.VISIBLE);

			// Fits the thumbnail's aspect ratio to the container. For a 1080x1920 container
			// (0.5625) and a 480x960 bitmap (0.5) the container is wider, so width = 1920*480/960
			// = 960; for a 640x640 bitmap (1.0) the width is the full 1080.
			float rootRetio = zoomImageBG.getWidth() * 1.0f
					/ zoomImageBG.getHeight();
			float imgRatio = imgThumb.getBitmap().getWidth() * 1.0f
					/ imgThumb.getBitmap().getHeight();
			int width;
			if (rootRetio > imgRatio) {
				width = zoomImageBG.getHeight()
						* imgThumb.getBitmap().getWidth()
						/ imgThumb.getBitmap().getHeight();
				paddingTop = 0;
				paddingBottom = 0;
				// A thumbnail clipped by the grid edge has a visible height below its view height;
				// the hidden amount goes to paddingTop when the visible part starts in the upper
				// half, else to paddingBottom, e.g. view 300, visible 120 near the top gives
				// paddingTop 180.
				if (thumbView.getHeight() > startBounds.height()) {
					if (startBounds.top < zoomImageBG.getHeight() / 2) {
						paddingTop = thumbView.getHeight()
								- startBounds.height();
					} else {
						paddingBottom = thumbView.getHeight()
								- startBounds.height();
					}
				}

			} else {
				paddingTop = 0;
				paddingBottom = 0;
				width = zoomImageBG.getWidth();

				if (thumbView.getHeight() > startBounds.height()) {
					if (startBounds.top < zoomImageBG.getHeight() / 2) {
						paddingTop = thumbView.getHeight()
								- startBounds.height();
					} else {
						paddingBottom = thumbView.getHeight()
								- startBounds.height();
					}
				}
			}
			// The computed width and a MATCH_PARENT height are passed to the zoom view.
			imgZoomAnim.setAlpha(1);
			imgZoomAnim.setWidth(width);
			imgZoomAnim.setHeight(LayoutParams.MATCH_PARENT);
			layDownloadImage.setVisibility(View.VISIBLE);
			layDownloadImage.setAlpha(1);

			// The thumbnail is shown while loading, for an empty URI and on failure, so the
			// overlay never goes blank; EXIF orientation is applied.
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(imgThumb)
					.showImageForEmptyUri(imgThumb).showImageOnFail(imgThumb)
					.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
					.bitmapConfig(Bitmap.Config.ARGB_8888).build();
			ImageLoader.getInstance().displayImage(imageUrl, imgZoomAnim,
					options, new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
							// Hides the grid again in case it became visible between the tap and
							// the load.
							swipeContainer.setVisibility(View.GONE);
							txtNoMoreAvail.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri, View view,
								final Bitmap loadedImage) {
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
						}
					});
			// Clicking the zoomed-in image closes it and shows the thumbnail
			// again.
			imgZoomAnim.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Closing clears currentOpenMedia, so a later onDownloadFinished no longer
					// enables these buttons.
					currentOpenMedia = "";
					btnMultiDownload.setVisibility(View.VISIBLE);
					swipeContainer.setVisibility(View.VISIBLE);
					thumbView.setAlpha(1f);
					imgZoomAnim.setVisibility(View.INVISIBLE);
					videoPlayer.setVisibility(View.INVISIBLE);
					layDownloadImage.setVisibility(View.GONE);
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					// Both download listeners are dropped, so the buttons do nothing until the
					// next open sets them for a new position.
					btnDownloadDeleteImage.setOnClickListener(null);
					btnDownloadDeleteVideo.setOnClickListener(null);
				}
			});
		}
	}

	private void zoomVideoFromThumb(final ImageView thumbView,
			BitmapDrawable imgThumb, final String imageUrl,
			final String videoUrl, final int position, final MediaResp mediaResp) {
		// Removes the image overlay's close handler first, so with a bitmap-less thumbnail no
		// earlier handler stays on the preview.
		imgZoomAnim.setOnClickListener(null);
		btnMultiDownload.setVisibility(View.INVISIBLE);
		if (imgThumb.getBitmap() != null) {

			zoomImageBG.setVisibility(View.VISIBLE);
			imgZoomAnim.setImageDrawable(imgThumb);

			imgZoomAnim.setVisibility(View.VISIBLE);

			// Same download wiring as the image overlay, on the video layout's button.
			btnDownloadDeleteVideo.setEnabled(true);
			btnDownloadDeleteVideo.setImageResource(R.drawable.btn_download);
			btnDownloadDeleteVideo.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					((MainActivity) getActivity()).downloadMedia(mediaResp,
							position, false);
					btnDownloadDeleteVideo.setEnabled(false);
				}
			});

			// Same bounds arithmetic as in zoomImageFromThumb, where the starting bounds keep the
			// thumbnail's size.
			Rect startBounds = new Rect();
			Rect finalBounds = new Rect();
			Point globalOffset = new Point();

			// The start bounds are the global visible rectangle of the
			// thumbnail, and the final bounds are the global visible rectangle
			// of the container view, both relative to the container's offset.
			thumbView.getGlobalVisibleRect(startBounds);

			zoomImageBG.getGlobalVisibleRect(finalBounds, globalOffset);
			startBounds.offset(-globalOffset.x, -globalOffset.y);
			finalBounds.offset(-globalOffset.x, -globalOffset.y);

			float startScaleX;
			float startScaleY;

			startScaleX = (float) startBounds.width() / finalBounds.width();
			float startWidth = startScaleX * finalBounds.width();
			float deltaWidth = (startWidth - startBounds.width()) / 2;
			startBounds.left -= deltaWidth;
			startBounds.right += deltaWidth;
			startScaleY = (float) startBounds.height() / finalBounds.height();
			float startHeight = startScaleY * finalBounds.height();
			float deltaHeight = (startHeight - startBounds.height()) / 2;
			startBounds.top -= deltaHeight;
			startBounds.bottom += deltaHeight;

			// Hide the thumbnail and show the zoomed-in view.
			thumbView.setAlpha(0f);
			zoomImageBG.setVisibility(View.VISIBLE);

			float rootRetio = zoomImageBG.getWidth() * 1.0f
					/ zoomImageBG.getHeight();
			float imgRatio = imgThumb.getBitmap().getWidth() * 1.0f
					/ imgThumb.getBitmap().getHeight();
			// Same fitting as the image overlay, with the width applied inside each branch.
			if (rootRetio > imgRatio) {
				int width = zoomImageBG.getHeight()
						* imgThumb.getBitmap().getWidth()
						/ imgThumb.getBitmap().getHeight();
				paddingTop = 0;
				paddingBottom = 0;
				if (thumbView.getHeight() > startBounds.height()) {
					if (startBounds.top < zoomImageBG.getHeight() / 2) {
						paddingTop = thumbView.getHeight()
								- startBounds.height();
					} else {
						paddingBottom = thumbView.getHeight()
								- startBounds.height();
					}
				}
				imgZoomAnim.setAlpha(1);
				imgZoomAnim.setWidth(width);
				imgZoomAnim.setHeight(LayoutParams.MATCH_PARENT);
			} else {
				paddingTop = 0;
				paddingBottom = 0;
				int width = zoomImageBG.getWidth();

				if (thumbView.getHeight() > startBounds.height()) {
					if (startBounds.top < zoomImageBG.getHeight() / 2) {
						paddingTop = thumbView.getHeight()
								- startBounds.height();
					} else {
						paddingBottom = thumbView.getHeight()
								- startBounds.height();
					}
				}
				imgZoomAnim.setAlpha(1);
				imgZoomAnim.setWidth(width);
				imgZoomAnim.setHeight(LayoutParams.MATCH_PARENT);

			}

			// Only the video button bar is shown; the image bar stays hidden.
			layDownloadVideo.setVisibility(View.VISIBLE);

			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(imgThumb)
					.showImageForEmptyUri(imgThumb).showImageOnFail(imgThumb)
					.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
					.bitmapConfig(Bitmap.Config.ARGB_8888).build();
			ImageLoader.getInstance().displayImage(imageUrl, imgZoomAnim,
					options, new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
							swipeContainer.setVisibility(View.GONE);
							txtNoMoreAvail.setVisibility(View.GONE);
							// The video spinner stays up until a size change or setProgressVis
							// sees playback start.
							progressBarVideo.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri, View view,
								final Bitmap loadedImage) {
							// Once the preview image is shown, start playing
							// the video over it.
							txtNoMoreAvail.setVisibility(View.GONE);
							videoPlayer.setVisibility(View.VISIBLE);
							// The cast needs the VideoView's parent to be a RelativeLayout; the
							// player is stretched to fill it.
							RelativeLayout.LayoutParams layoutParams = (LayoutParams) videoPlayer
									.getLayoutParams();
							layoutParams.width = LayoutParams.MATCH_PARENT;
							layoutParams.height = LayoutParams.MATCH_PARENT;
							videoPlayer.setLayoutParams(layoutParams);
							videoPlayer.invalidate();
							// A new controller is made on every open and anchored to the player
							// once it is prepared.
							final MediaController mediaController = new MediaController(
									getActivity());
							videoPlayer
									.setOnPreparedListener(new OnPreparedListener() {
										@Override
										public void onPrepared(
												MediaPlayer mediaPlayer) {
											// Starts playback once the source is ready; on
											// completion it rewinds to 0 instead of staying on the
											// last frame.
											videoPlayer.start();
											mediaController
													.setAnchorView(videoPlayer);
											mediaPlayer
													.setOnCompletionListener(new OnCompletionListener() {

														@Override
														public void onCompletion(
																MediaPlayer mp) {
															videoPlayer
																	.seekTo(0);
														}
													});
											mediaPlayer
													.setOnVideoSizeChangedListener(new OnVideoSizeChangedListener() {

														@Override
														public void onVideoSizeChanged(
																MediaPlayer mp,
																int width,
																int height) {
															// The first size report means frames are coming, so
															// the preview and spinner are hidden early;
															// setProgressVis covers players that report late.
															imgZoomAnim
																	.setVisibility(View.GONE);
															progressBarVideo
																	.setVisibility(View.GONE);
														}
													});
											setProgressVis();
											videoPlayer.setBackgroundColor(
													Color.TRANSPARENT);
										}
									});
							videoPlayer.setMediaController(mediaController);
							videoPlayer.setVideoURI(Uri.parse(videoUrl));
							videoPlayer.requestFocus();
							// start() before preparation sets the VideoView's target state, and
							// onPrepared calls start() again once the source is ready.
							videoPlayer.start();
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
						}
					});
			// Closing is only done once the video has been stopped and
			// isTouchThumb was set by the caller.
			imgZoomAnim.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (isTouchThumb) {
						btnMultiDownload.setVisibility(View.VISIBLE);
						currentOpenMedia = "";
						// stopPlayback releases the player, so the next open sets the video URI
						// again.
						videoPlayer.stopPlayback();
						progressBarVideo.setVisibility(View.GONE);
						videoPlayer.setVisibility(View.INVISIBLE);
						swipeContainer.setVisibility(View.VISIBLE);
						thumbView.setAlpha(1f);
						imgZoomAnim.setVisibility(View.INVISIBLE);
						videoPlayer.setVisibility(View.INVISIBLE);
						imgZoomAnim.invalidate();
						layDownloadVideo.setVisibility(View.GONE);
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						btnDownloadDeleteImage.setOnClickListener(null);
						btnDownloadDeleteVideo.setOnClickListener(null);
						// Cleared so the next plain tap on the preview is ignored again.
						isTouchThumb = false;
					}
				}
			});
		}
	}

	// Polls every 300 ms until playback has started, then hides the preview
	// image and the progress bar.
	void setProgressVis() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// A position above 1 ms shows that playback is running; otherwise the check
				// reschedules itself with another 300 ms delay on the caller's looper.
				if (videoPlayer.getCurrentPosition() > 1) {
					imgZoomAnim.setVisibility(View.GONE);
					progressBarVideo.setVisibility(View.GONE);
				} else {
					setProgressVis();
				}
			}
		}, 300);

	}

	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = activity.getResources()
				.getDisplayMetrics();
		// Converts using the horizontal dpi: with xdpi 320, 320/160 = 2, so 10 dp gives 20 px.
		int px = Math.round(dp
				* (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
		return px;
	}

	/**
	 * Fetches pages on a background thread until one adds an item not yet loaded or the last page
	 * arrives, advancing the static cursor, then appends the new items and updates the grid on the
	 * UI thread.
	 */
	class GetMedia extends AsyncTask<Void, Void, Void> {

		/**
		 * The most recently parsed page.
		 */
		MediaResp onePageResp;
		// New items wait here until onPostExecute adds them on the UI thread.
		List<MediaResp.Data> newItems = new ArrayList<MediaResp.Data>();

		@Override
		protected void onPreExecute() {
			// Rebuilds the list only when it is null, and only then shows the first-load bar.
			if (mediaResp == null) {
				mediaResp = new MediaResp();
				mediaResp.data = new ArrayList<MediaResp.Data>();
				progressBar.setVisibility(View.VISIBLE);
			}
			txtNoMoreAvail.setVisibility(View.GONE);
			super.onPreExecute();
		}

		// Loads pages until at least one new item has been added.
		@Override
		protected Void doInBackground(Void... params) {
			// Repeats while no new item has been found, so a page of duplicates moves on to the
			// next URL, until the last page. Any exception ends the loop through the break below,
			// and a cancelled task stops before it changes the paging URL.
			while (newItems.isEmpty()) {
				try {
					// A new client per request; the first-page URL gets the access token appended,
					// while next_url values are used unchanged.
					HttpClient httpclient = new DefaultHttpClient(
							Uttil.httpParams);
					HttpGet httpget = new HttpGet(SELECTED_URL
							+ (SELECTED_URL
									.equals(Uttil.LIKED) ? Uttil.sessionStore
									.getInstaAccessToken() : ""));

					HttpResponse response = httpclient.execute(httpget);
					HttpEntity entity = response.getEntity();
					InputStream is = entity.getContent();
					Log.e("SELECTED_URL", "" + SELECTED_URL);

					Reader reader = new InputStreamReader(is);
					GsonBuilder gsonBuilder = new GsonBuilder();
					Gson gson = gsonBuilder.create();
					onePageResp = gson.fromJson(reader, MediaResp.class);
					if (isCancelled())
						break;
					// With a next_url the cursor moves on and paging stays open; without one this
					// is the last page; if pagination is absent, neither value changes.
					if (onePageResp.pagination != null) {
						if (onePageResp.pagination.next_url != null) {
							SELECTED_URL = onePageResp.pagination.next_url;
							LAST_ITEM = false;
						} else {
							LAST_ITEM = true;
						}
					}
					// Items are deduplicated by id against everything already loaded.
					for (MediaResp.Data opData : onePageResp.data) {
						boolean hasToAdd = true;
						for (MediaResp.Data data : mediaResp.data) {
							if (data.id.equals(opData.id)) {
								hasToAdd = false;
								break;
							}
						}
						if (hasToAdd) {
							newItems.add(opData);
						}
					}
					// After the last page the loop ends even when no new item was found.
					if (LAST_ITEM)
						break;

					// Skips the break, so the loop condition decides whether to fetch again.
					continue;
				} catch (SSLPeerUnverifiedException e) {
					Log.e(getClass().getSimpleName(), e.getMessage());
					e.printStackTrace();
					// Host or certificate failures show a toast on the UI thread; other exceptions
					// are only logged.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Uttil.makeToast("Server not rechable.");
						}
					});

				} catch (UnknownHostException ex) {
					Log.e(getClass().getSimpleName(), ex.getMessage());
					ex.printStackTrace();
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Uttil.makeToast("Server not rechable.");
						}
					});
				} catch (Exception ex) {
					Log.e(getClass().getSimpleName(), "" + ex.getMessage());
				}
				break;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Hiding this bar lets onRefresh accept pulls again.
			progressBar.setVisibility(View.GONE);
			// New items whose id is in savedMedia are flagged saved.
			for (MediaResp.Data data : newItems) {
				// savedMedia comes from the latest scaneFiles run, so new items get their saved
				// flag without another scan.
				if (savedMedia.contains(data.id)) {
					data.isSaved = true;
				}
			}
			mediaResp.data.addAll(newItems);
			try {
				// Only a load that added items arms the next paging pass.
				isMediaUpdated = mediaResp.data.size() > itemCount;
				if (swipeContainer.isRefreshing()) {
					swipeContainer.setRefreshing(false);
				}
				// Returns the spinner's end target to 64 dp scaled by screen density, after the
				// bottom-of-grid position the scroll listener may have set.
				swipeContainer.setProgressViewEndTarget(false,
						(int) (64 * getResources().getDisplayMetrics().density));
				// Example: a first page of 20 with itemCount 0 builds and attaches the adapter and
				// sets itemCount 20; a next page of 18 only notifies, with itemCount 38 and
				// isMediaUpdated true.
				if (itemCount == 0) {
					adapter = new GridAdapter(getActivity(), mediaResp);
					swipeContainer.setVisibility(View.VISIBLE);
					gridItems.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();

				}
				itemCount = mediaResp.data.size();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Loads the full image, writes it to a temporary PNG and opens a share chooser; a null bm
	 * marks failure for onPostExecute.
	 */
	public class ShareMedia extends AsyncTask<Void, Void, Void> {

		String imageUri;
		Bitmap bm;
		File file;

		public ShareMedia(String imageUri) {
			this.imageUri = imageUri;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBarVideo.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... p) {
			DisplayImageOptions options = new DisplayImageOptions.Builder()

			.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
					.bitmapConfig(Bitmap.Config.ARGB_8888).build();
			// The full image is loaded here, off the UI thread. If it cannot be loaded or written,
			// onPostExecute shares nothing.
			bm = ImageLoader.getInstance().loadImageSync(imageUri, options);
			if (bm == null)
				return null;

			// Uses one fixed file in .temp, deleted first, so every share overwrites the previous
			// file.
			Uttil.root.mkdirs();
			File myDir = new File(Uttil.root + "/.temp");
			myDir.mkdirs();
			String fname = "temp_share.png";
			file = new File(myDir, fname);
			if (file.exists()) {
				file.delete();
			}
			try {
				FileOutputStream out = new FileOutputStream(file);
				// PNG is lossless, so the quality value has no effect on the output.
				bm.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
				bm = null;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void p) {
			super.onPostExecute(p);
			// On failure only the button and spinner are restored and no chooser opens.
			if (bm == null) {
				btnRepost.setEnabled(true);
				progressBarVideo.setVisibility(View.GONE);
				return;
			}
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/png");

			share.putExtra(Intent.EXTRA_STREAM,
					Uri.parse("file:///" + file.getAbsolutePath()));
			// Request code 999 brings the chooser's result to onActivityResult.
			startActivityForResult(
					Intent.createChooser(share, "Repost Image"),999);
			btnRepost.setEnabled(true);
			progressBarVideo.setVisibility(View.GONE);
			// Drops the bitmap reference once the file has been handed to the chooser.
			bm = null;
		}
	}

	@Override
	public void onScanFile() {
		// Rescans the folder when asked, refreshing the saved flags and the grid.
		scaneFiles();
	}

	@Override
	public void onDownloadFinished(String uriString) {
		// Takes the file name between the last slash and the last dot, e.g. "/…/123.jpg" gives
		// "123", and re-enables the buttons only when the overlay shows that id; the URI must have
		// a dot after its last slash.
		if (currentOpenMedia.equals(uriString.substring(
				uriString.lastIndexOf("/") + 1, uriString.lastIndexOf(".")))) {
			btnDownloadDeleteImage.setEnabled(true);
			btnDownloadDeleteVideo.setEnabled(true);
		}
	}
}
