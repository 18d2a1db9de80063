/*
 * Shows media items in two switchable grids: a single-request popular list and a paged feed. Each
 * grid is filled by its own background task, which fetches JSON over HTTP, parses it with Gson and
 * drops ids already listed. On the UI thread the task then appends the new items to the shared
 * list the grid's adapter reads. Scrolling near the end or pulling to refresh starts another
 * fetch. A tap opens the item full size in an overlay (zoomed image or video) with download and
 * repost buttons. scaneFiles marks items whose files already exist in the local media folder.
 * Starting either task cancels the other, so only one fetch runs at a time.
 */
package com.selnevia.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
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
import com.selnevia.webservices.MediaResp.Data;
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
 * Fragment whose grids, overlay and tasks all share the fields below; every listener is registered
 * in onCreateView, so the view must be created before any other method runs.
 */
public class HomeFragment extends BaseFragment {
	MainActivity activity;
	View baseView;
	ImageButton btnPopularMedia, btnFeed, btnMultiDownload, btnDownloadAll, btnDownloadDeleteImage, btnDownloadDeleteVideo, btnRepost;
	SwipeRefreshLayout selectedView, swipeContainerPopular, swipeContainerFeed;
	LinearLayout layTopHome, layTopHomeDownload, layDownloadImage, layDownloadVideo;
	RelativeLayout zoomImageBG;
	DisplayImageOptions options;
	ImageViewZoom imgZoomAnim;
	TextView txtNoMoreAvail;
	CircleProgressBar progressBar, progressBarVideo;
	VideoView videoPlayer;
	MediaController mediaController;
	/**
	 * Static, so it outlives this fragment instance. It is set when a feed response has pagination
	 * but no next_url, and it stops the feed's scroll paging. Feed refresh and the Feed button
	 * clear it.
	 */
	private static boolean LAST_ITEM = false;

	GridAdapter adapterPopular, adapterFeed;

	MediaResp mediaRespPopular;
	GetMediaPopular mediaPopular;

	MediaResp mediaRespFeed;
	GetMediaFeed mediaFeed;

	GridView gridItemsPopular, gridItemsFeed;

	/**
	 * Static URL of the next feed page. It starts at Uttil.FEED, the only value that gets the
	 * access token appended, and after each page it is replaced by that page's next_url.
	 */
	private static String SELECTED_URL = Uttil.FEED;

	/**
	 * Id of the item open in the overlay, or "" when none is open; onDownloadFinished compares
	 * against it.
	 */
	String currentOpenMedia;
	/**
	 * The two Updated flags let the next onScroll run the paging check once without a touch.
	 * isTouchThumb is the gate the video overlay's close listener checks.
	 */
	boolean isPoppularUpdated,isFeedUpdated, isTouchThumb;
	protected boolean isUserScrolled;

	/**
	 * Ids of files found by the last scaneFiles, each being the file name cut at its first dot;
	 * new items from a fetch are flagged saved against it.
	 */
	List<String> savedMedia;

	/**
	 * itemCount fields hold each list's size after the last completed load, and 0 means the grid
	 * has no adapter yet. stopPosition is the playback position in ms kept across pause and
	 * resume.
	 */
	int itemCountPopular, itemCountFeed, paddingTop = 0, paddingBottom = 0, stopPosition;

	/**
	 * Builds the screen, resets all per-view state, wires every button, grid and refresh listener,
	 * then selects the popular tab, which starts the first fetch.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Both lists start empty but non-null, so scaneFiles and the fetch tasks can iterate them
		// before anything has loaded.
		currentOpenMedia = "";
		isPoppularUpdated = isFeedUpdated = false;
		isTouchThumb = false;
		savedMedia = new ArrayList<String>();
		mediaRespPopular = new MediaResp();
		mediaRespPopular.data = new ArrayList<MediaResp.Data>();

		mediaRespFeed = new MediaResp();
		mediaRespFeed.data = new ArrayList<MediaResp.Data>();

		activity = (MainActivity) getActivity();

		baseView = inflater.inflate(R.layout.fragment_home, container, false);

		btnPopularMedia = (ImageButton) baseView.findViewById(R.id.btnpopularmedia);
		btnFeed = (ImageButton) baseView.findViewById(R.id.btnfeed);
		btnMultiDownload = (ImageButton) baseView.findViewById(R.id.btnmultydownload);
		btnDownloadAll = (ImageButton) baseView.findViewById(R.id.btndownloadall);
		btnDownloadDeleteImage = (ImageButton) baseView.findViewById(R.id.btndownload_delete_image);
		btnDownloadDeleteVideo = (ImageButton) baseView.findViewById(R.id.btndownload_delete_video);
		btnRepost = (ImageButton) baseView.findViewById(R.id.btnrepost);

		// selectedView tracks the container of the current tab; closing an overlay makes that
		// container visible again.
		selectedView = swipeContainerPopular = (SwipeRefreshLayout) baseView.findViewById(R.id.swipe_container_pop);
		swipeContainerFeed = (SwipeRefreshLayout) baseView.findViewById(R.id.swipe_container_feed);

		progressBar = (CircleProgressBar) baseView.findViewById(R.id.progLoading);
		progressBarVideo =(CircleProgressBar)  baseView.findViewById(R.id.progVideoLoading);
		// The spinner cycles through these four colours; both swipe containers use the same set.
		progressBar.setColorSchemeColors(Color.parseColor("#BD2D2D"), Color.parseColor("#EDB526"), Color.parseColor("#64A828"),
				Color.parseColor("#2677AD"));
		progressBarVideo.setColorSchemeColors(Color.parseColor("#BD2D2D"), Color.parseColor("#EDB526"), Color.parseColor("#64A828"),
				Color.parseColor("#2677AD"));

		layTopHome = (LinearLayout) baseView.findViewById(R.id.laytophome);
		layTopHomeDownload = (LinearLayout) baseView.findViewById(R.id.laytophomedownload);
		layDownloadImage = (LinearLayout) baseView.findViewById(R.id.laydownloadimage);
		layDownloadVideo = (LinearLayout) baseView.findViewById(R.id.laydownloadvideo);
		zoomImageBG = (RelativeLayout) baseView.findViewById(R.id.layzoombase);

		swipeContainerFeed.setColorSchemeColors(Color.parseColor("#BD2D2D"), Color.parseColor("#EDB526"),
				Color.parseColor("#64A828"), Color.parseColor("#2677AD"));
		swipeContainerFeed.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			// Pull-to-refresh on the feed restarts paging from the first page.
			@Override
			public void onRefresh() {
				try {

					Log.e(getClass().getSimpleName(), "onRefresh");

					SELECTED_URL = Uttil.FEED;

					// Emptying the list, detaching the adapter and zeroing the count makes the
					// next onPostExecute build a fresh adapter instead of notifying the old one.
					mediaRespFeed.data.clear();
					gridItemsFeed.setAdapter(null);
					itemCountFeed = 0;

					LAST_ITEM = false;

					// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the old
					// request's items never reach the list.
					if (mediaFeed != null)
						mediaFeed.cancel(true);

					mediaFeed = new GetMediaFeed();
					mediaFeed.execute();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		});

		swipeContainerPopular.setColorSchemeColors(Color.parseColor("#BD2D2D"), Color.parseColor("#EDB526"),
				Color.parseColor("#64A828"), Color.parseColor("#2677AD"));

		swipeContainerPopular.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				try {
					Log.e(getClass().getSimpleName(), "onRefresh");

					// GetMediaPopular builds its own URL; SELECTED_URL stays the feed's next page.
					mediaRespPopular.data.clear();
					// Same reset as the feed refresh; LAST_ITEM is left alone because the popular
					// list does not page.
					gridItemsPopular.setAdapter(null);
					itemCountPopular = 0;
					if (mediaPopular != null)
						mediaPopular.cancel(true);

					mediaPopular = new GetMediaPopular();
					mediaPopular.execute();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		});

		gridItemsPopular = (GridView) baseView.findViewById(R.id.griditems_pop);
		gridItemsFeed = (GridView) baseView.findViewById(R.id.griditems_feed);

		// Alpha 0.6 marks the selected tab button and 1.0 the other one; both tab handlers swap
		// these values.
		btnPopularMedia.setAlpha(0.6f);

		txtNoMoreAvail = (TextView) baseView.findViewById(R.id.txtnomoreavailable);
		videoPlayer = (VideoView) baseView.findViewById(R.id.videoplayer);

		imgZoomAnim = (ImageViewZoom) baseView.findViewById(R.id.img_zoom_anim);

		btnPopularMedia.setOnClickListener(new View.OnClickListener() {

			// Switches to the popular grid, closes any open overlay, cancels both fetches and
			// starts a new popular fetch only while that list is empty.
			@Override
			public void onClick(View v) {
				txtNoMoreAvail.setVisibility(View.GONE);
				selectedView = swipeContainerPopular;
				swipeContainerPopular.setVisibility(View.VISIBLE);
				swipeContainerFeed.setRefreshing(false);
				swipeContainerFeed.setVisibility(View.GONE);

				// An open image overlay is closed through its own click listener. An open video is
				// stopped first and isTouchThumb is set, because the video overlay's listener only
				// closes when that flag is true. selectedView was already switched, so the close
				// shows the new tab.
				if (imgZoomAnim.getVisibility() == View.VISIBLE) {
					imgZoomAnim.performClick();
				} else if (videoPlayer.getVisibility() == View.VISIBLE) {
					videoPlayer.setVisibility(View.GONE);
					videoPlayer.stopPlayback();
					progressBarVideo.setVisibility(View.GONE);
					imgZoomAnim.setVisibility(View.VISIBLE);
					isTouchThumb = true;
					imgZoomAnim.performClick();
				}

				try {
					btnPopularMedia.setAlpha(0.6f);
					btnFeed.setAlpha(1.0f);

					if (mediaPopular != null)
						mediaPopular.cancel(true);

					if (mediaFeed != null)
						mediaFeed.cancel(true);

					// The spinner is hidden here and shown again only when a fetch is started;
					// switching to a tab that already has items shows no spinner.
					progressBar.setVisibility(View.GONE);

					if (itemCountPopular == 0) {
						progressBar.setVisibility(View.VISIBLE);
						mediaPopular = new GetMediaPopular();
						mediaPopular.execute();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		btnFeed.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				txtNoMoreAvail.setVisibility(View.GONE);
				selectedView = swipeContainerFeed;
				swipeContainerFeed.setVisibility(View.VISIBLE);
				swipeContainerPopular.setRefreshing(false);
				swipeContainerPopular.setVisibility(View.GONE);

				if (imgZoomAnim.getVisibility() == View.VISIBLE) {
					imgZoomAnim.performClick();
				} else if (videoPlayer.getVisibility() == View.VISIBLE) {
					videoPlayer.setVisibility(View.GONE);
					videoPlayer.stopPlayback();
					progressBarVideo.setVisibility(View.GONE);
					imgZoomAnim.setVisibility(View.VISIBLE);
					isTouchThumb = true;
					imgZoomAnim.performClick();
				}

				try {

					btnFeed.setAlpha(0.6f);
					btnPopularMedia.setAlpha(1.0f);
					if (mediaFeed != null)
						mediaFeed.cancel(true);

					if (mediaPopular != null)
						mediaPopular.cancel(true);

					// Clearing LAST_ITEM lets scrolling to the end request SELECTED_URL again. If
					// that page again has no next_url, the flag is set once more.
					LAST_ITEM = false;

					progressBar.setVisibility(View.GONE);

					if (itemCountFeed == 0) {
						// The paging URL goes back to the first page only when the feed is empty;
						// otherwise it keeps the next page saved from the last fetch.
						SELECTED_URL = Uttil.FEED;
						progressBar.setVisibility(View.VISIBLE);
						mediaFeed = new GetMediaFeed();
						mediaFeed.execute();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Toggles multi-select on the grid now visible. The overlay is closed first so that
		// selectedView is shown again and isShown can pick the current grid, since opening an item
		// hides both containers.
		btnMultiDownload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				txtNoMoreAvail.setVisibility(View.GONE);
				if (imgZoomAnim.getVisibility() == View.VISIBLE) {
					selectedView.setVisibility(View.VISIBLE);
					imgZoomAnim.performClick();
				} else if (videoPlayer.getVisibility() == View.VISIBLE) {
					videoPlayer.setVisibility(View.GONE);
					videoPlayer.stopPlayback();
					progressBarVideo.setVisibility(View.GONE);
					selectedView.setVisibility(View.VISIBLE);
					imgZoomAnim.setVisibility(View.VISIBLE);
					isTouchThumb = true;
					imgZoomAnim.performClick();
				}

				if (adapterPopular != null && swipeContainerPopular.isShown()) {
					if (adapterPopular.isMultiSelect) {
						// The share icon and the plain top bar mean normal mode; share_p and the
						// download bar mean multi-select. Each toggle clears any checked cells.
						btnMultiDownload.setImageResource(R.drawable.share);
						layTopHome.setVisibility(View.VISIBLE);
						layTopHomeDownload.setVisibility(View.GONE);
						adapterPopular.isMultiSelect = false;
						adapterPopular.clearChoice();
						adapterPopular.notifyDataSetChanged();
					} else {
						btnMultiDownload.setImageResource(R.drawable.share_p);
						layTopHomeDownload.setVisibility(View.VISIBLE);
						layTopHome.setVisibility(View.INVISIBLE);
						adapterPopular.isMultiSelect = true;
						adapterPopular.clearChoice();
						adapterPopular.notifyDataSetChanged();
					}
				}
				if (adapterFeed != null && swipeContainerFeed.isShown()) {
					if (adapterFeed.isMultiSelect) {
						btnMultiDownload.setImageResource(R.drawable.share);
						layTopHome.setVisibility(View.VISIBLE);
						layTopHomeDownload.setVisibility(View.GONE);
						adapterFeed.isMultiSelect = false;
						adapterFeed.clearChoice();
						adapterFeed.notifyDataSetChanged();
					} else {
						btnMultiDownload.setImageResource(R.drawable.share_p);
						layTopHomeDownload.setVisibility(View.VISIBLE);
						layTopHome.setVisibility(View.INVISIBLE);
						adapterFeed.isMultiSelect = true;
						adapterFeed.clearChoice();
						adapterFeed.notifyDataSetChanged();
					}
				}

			}
		});

		// Downloads every checked item. Popular checks win: the feed's checks are read only when
		// no popular item is checked. For example, checks [false, true, null, true] download
		// indexes 1 and 3. After any download both adapters leave multi-select; if nothing was
		// checked, a toast is shown and the mode stays on.
		btnDownloadAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean hasAnythingSel = false;
				List<Boolean> chkList = null;
				btnMultiDownload.setImageResource(R.drawable.share);

				if (adapterPopular != null)
					chkList = adapterPopular.getCheckedList();

				// A null entry counts as unchecked; each index i is passed to downloadMedia with
				// the list it came from.
				if (chkList != null && chkList.size() > 0) {
					for (int i = 0; i < chkList.size(); i++) {
						if (chkList.get(i) != null && chkList.get(i).booleanValue()) {
							((MainActivity) getActivity()).downloadMedia(mediaRespPopular, i, false);
							hasAnythingSel = true;
						}
					}
				}

				if (!hasAnythingSel) {
					if (adapterFeed != null) {
						chkList = adapterFeed.getCheckedList();

						if (chkList != null && chkList.size() > 0) {
							for (int i = 0; i < chkList.size(); i++) {
								if (chkList.get(i) != null && chkList.get(i).booleanValue()) {
									((MainActivity) getActivity()).downloadMedia(mediaRespFeed, i, false);
									hasAnythingSel = true;
								}
							}
						}
					}

					if (!hasAnythingSel) {
						Uttil.makeToast("Please select any media first.");
					} else {
						layTopHome.setVisibility(View.VISIBLE);
						layTopHomeDownload.setVisibility(View.GONE);

						if (adapterPopular != null) {
							adapterPopular.isMultiSelect = false;
							adapterPopular.clearChoice();
							adapterPopular.notifyDataSetChanged();
						}
						if (adapterFeed != null) {
							adapterFeed.isMultiSelect = false;
							adapterFeed.clearChoice();
							adapterFeed.notifyDataSetChanged();
						}
					}
				} else {
					layTopHome.setVisibility(View.VISIBLE);
					layTopHomeDownload.setVisibility(View.INVISIBLE);

					if (adapterPopular != null) {
						adapterPopular.isMultiSelect = false;
						adapterPopular.clearChoice();
						adapterPopular.notifyDataSetChanged();
					}
					if (adapterFeed != null) {
						adapterFeed.isMultiSelect = false;
						adapterFeed.clearChoice();
						adapterFeed.notifyDataSetChanged();
					}
				}
			}
		});

		gridItemsFeed.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// Works out where to show the tapped feed item from. fileUrl is a saved copy, videoUrl
			// the video and imageUrl the image to show first. Example: id "abc" with "abc.mp4"
			// saved and ".thumb/abc.jpg" present plays the local file over the local thumbnail.
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
				String fileUrl = null, videoUrl = null, imageUrl = null;

				// A saved copy is found by its name, the media id and an extension; the first match
				// wins.
				File[] files = Uttil.root.listFiles(new FilenameFilter() {

					// Matching id plus a dot keeps id "12" from matching "123.jpg".
					@Override
					public boolean accept(File dir, String filename) {
						return filename.toLowerCase().startsWith(mediaRespFeed.data.get(position).id + ".");
					}
				});

				if (files != null && files.length > 0)
					fileUrl = files[0].getAbsolutePath();

				// A non-null videos field is what marks the item as a video; images are always
				// read.
				if ((mediaRespFeed.data.get(position).videos != null))
					videoUrl = mediaRespFeed.data.get(position).videos.standard_resolution.url;
				imageUrl = mediaRespFeed.data.get(position).images.standard_resolution.url;

				if (fileUrl != null) {
					if (videoUrl != null) {
						videoUrl = fileUrl;
						final File tempRoot = new File(Uttil.root.getAbsolutePath() + "/.thumb");

						String[] fname = tempRoot.list(new FilenameFilter() {

							@Override
							public boolean accept(File dir, String filename) {
								return filename.startsWith(mediaRespFeed.data.get(position).id + ".");
							}
						});

						if (fname != null && fname.length > 0)
							imageUrl = "file://" + tempRoot.getAbsolutePath() + "/" + fname[0];
					} else
						imageUrl = "file://" + fileUrl;
				}

				Log.e("Media Id", "" + mediaRespFeed.data.get(position).id);
				Log.e("File", "Url : " + fileUrl);
				Log.e("Video", "Url : " + videoUrl);
				Log.e("Image", "Url : " + imageUrl);

				// In multi-select mode a tap opens nothing from here.
				if (!adapterFeed.isMultiSelect) {
					// Both grids are hidden while the overlay is open; the close paths show
					// selectedView again.
					swipeContainerFeed.setRefreshing(false);
					swipeContainerFeed.setVisibility(View.GONE);
					swipeContainerPopular.setRefreshing(false);
					swipeContainerPopular.setVisibility(View.GONE);
					currentOpenMedia = mediaRespFeed.data.get(position).id;
					if (videoUrl != null) {
						ImageView tempimg = (ImageView) view.findViewById(R.id.imgsub1);
						// The cell's current thumbnail is both the overlay's first frame and the
						// placeholder while the full image loads; it is cast to BitmapDrawable, so
						// the cell must hold one.
						BitmapDrawable imgThumb = (BitmapDrawable) tempimg.getDrawable();
						zoomVideoFromThumb(tempimg, imgThumb, imageUrl, videoUrl, position, mediaRespFeed);
					} else {
						ImageView tempimg = (ImageView) view.findViewById(R.id.imgsub1);
						BitmapDrawable imgThumb = (BitmapDrawable) tempimg.getDrawable();
						zoomImageFromThumb(tempimg, imgThumb, imageUrl, position, mediaRespFeed);
					}
				}
			}
		});

		gridItemsPopular.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// Same lookup and overlay opening as the feed grid, over the popular list.
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
				String fileUrl = null, videoUrl = null, imageUrl = null;

				File[] files = Uttil.root.listFiles(new FilenameFilter() {

					@Override
					public boolean accept(File dir, String filename) {
						return filename.toLowerCase().startsWith(mediaRespPopular.data.get(position).id + ".");
					}
				});

				if (files != null && files.length > 0)
					fileUrl = files[0].getAbsolutePath();

				if ((mediaRespPopular.data.get(position).videos != null))
					videoUrl = mediaRespPopular.data.get(position).videos.standard_resolution.url;
				imageUrl = mediaRespPopular.data.get(position).images.standard_resolution.url;

				if (fileUrl != null) {
					if (videoUrl != null) {
						videoUrl = fileUrl;
						final File tempRoot = new File(Uttil.root.getAbsolutePath() + "/.thumb");

						String[] fname = tempRoot.list(new FilenameFilter() {

							@Override
							public boolean accept(File dir, String filename) {
								return filename.startsWith(mediaRespPopular.data.get(position).id + ".");
							}
						});

						if (fname != null && fname.length > 0)
							imageUrl = "file://" + tempRoot.getAbsolutePath() + "/" + fname[0];
					} else
						imageUrl = "file://" + fileUrl;
				}

				Log.e("Media Id", "" + mediaRespPopular.data.get(position).id);
				Log.e("File", "Url : " + fileUrl);
				Log.e("Video", "Url : " + videoUrl);
				Log.e("Image", "Url : " + imageUrl);

				if (!adapterPopular.isMultiSelect) {
					swipeContainerFeed.setRefreshing(false);
					swipeContainerFeed.setVisibility(View.GONE);
					swipeContainerPopular.setRefreshing(false);
					swipeContainerPopular.setVisibility(View.GONE);
					currentOpenMedia = mediaRespPopular.data.get(position).id;
					if (videoUrl != null) {
						ImageView tempimg = (ImageView) view.findViewById(R.id.imgsub1);
						BitmapDrawable imgThumb = (BitmapDrawable) tempimg.getDrawable();
						zoomVideoFromThumb(tempimg, imgThumb, imageUrl, videoUrl, position, mediaRespPopular);
					} else {
						ImageView tempimg = (ImageView) view.findViewById(R.id.imgsub1);
						BitmapDrawable imgThumb = (BitmapDrawable) tempimg.getDrawable();
						zoomImageFromThumb(tempimg, imgThumb, imageUrl, position, mediaRespPopular);
					}
				}
			}
		});

		gridItemsFeed.setOnScrollListener(new AbsListView.OnScrollListener() {

			// isUserScrolled is one field written by both grids' listeners; it is true only while
			// the finger drags or the grid flings.
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
					isUserScrolled = true;
				else
					isUserScrolled = false;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Paging runs on user scrolls, or once after a load that added items, so a grid
				// that does not yet fill the screen keeps loading.
				if (isUserScrolled || isFeedUpdated) {

					isFeedUpdated = false;
					if (!LAST_ITEM) {
						// A fetch starts within 6 items of the end unless one is still running.
						// Example: 30 items, first visible 18, 6 visible gives 24 >= 24, so a load
						// starts.
						if (firstVisibleItem + visibleItemCount >= totalItemCount - 6) {
							if (mediaFeed == null) {
								mediaFeed = new GetMediaFeed();
								mediaFeed.execute();
							} else if (mediaFeed.getStatus() == AsyncTask.Status.FINISHED) {
								mediaFeed = new GetMediaFeed();
								mediaFeed.execute();
							}
						}
						// At the very end the refresh spinner is moved to the grid's bottom edge
						// as a load-more indicator. It is hidden once the user is more than one
						// row (NumOfCol) back from the end, but never while the first item is
						// visible.
						if (firstVisibleItem + visibleItemCount >= totalItemCount) {
							swipeContainerFeed.setProgressViewEndTarget(false, swipeContainerFeed.getHeight());
							swipeContainerFeed.setRefreshing(true);
						} else if (firstVisibleItem + visibleItemCount < totalItemCount - getResources().getInteger(R.integer.NumOfCol)
								&& swipeContainerFeed.isRefreshing() && firstVisibleItem != 0) {
							// 64 dp converted to pixels puts the spinner's end position back where
							// a pull-to-refresh uses it.
							swipeContainerFeed.setProgressViewEndTarget(false,
									(int) (64 * getResources().getDisplayMetrics().density));
							swipeContainerFeed.setRefreshing(false);
						}
					} else {
						// After the last page no request is made; the "no more" text appears at
						// the end and hides once the user is more than one row back.
						if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
							txtNoMoreAvail.setVisibility(View.VISIBLE);
						} else if ((firstVisibleItem + visibleItemCount) < (totalItemCount - getResources().getInteger(R.integer.NumOfCol))
								&& txtNoMoreAvail.getVisibility() == View.VISIBLE) {
							txtNoMoreAvail.setVisibility(View.GONE);
						}
					}
				}
			}
		});

		gridItemsPopular.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
					isUserScrolled = true;
				else
					isUserScrolled = false;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (isUserScrolled || isPoppularUpdated) {
					isPoppularUpdated = false;
					// With no LAST_ITEM check, reaching the end always refetches the same URL; the
					// task adds only ids not yet in the list.
					if (firstVisibleItem + visibleItemCount >= totalItemCount - 6) {
						if (mediaPopular == null) {
							mediaPopular = new GetMediaPopular();
							mediaPopular.execute();
						} else if (mediaPopular.getStatus() == AsyncTask.Status.FINISHED) {
							mediaPopular = new GetMediaPopular();
							mediaPopular.execute();
						}
					}
					if (firstVisibleItem + visibleItemCount >= totalItemCount) {
						swipeContainerPopular.setProgressViewEndTarget(false, swipeContainerPopular.getHeight());
						swipeContainerPopular.setRefreshing(true);
					} else if (firstVisibleItem + visibleItemCount < totalItemCount - getResources().getInteger(R.integer.NumOfCol)
							&& swipeContainerPopular.isRefreshing() && firstVisibleItem != 0) {
						swipeContainerPopular.setProgressViewEndTarget(false,
								(int) (64 * getResources().getDisplayMetrics().density));
						swipeContainerPopular.setRefreshing(false);
					}
				}
			}
		});

		// The click selects the popular tab and, since itemCountPopular is 0 here, starts the
		// first fetch.
		btnPopularMedia.performClick();
		progressBar.setVisibility(View.VISIBLE);
		return baseView;
	}

	/**
	 * Runs when the share chooser started by ShareMedia returns; the request code is not checked.
	 * Repost is enabled again and the spinner hidden.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		btnRepost.setEnabled(true);
		progressBarVideo.setVisibility(View.GONE);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// On becoming visible, running fetches are cancelled and only the tab that is shown and
		// still empty is reloaded.
		if (!hidden) {

			if (mediaFeed != null)
				mediaFeed.cancel(true);

			if (mediaPopular != null)
				mediaPopular.cancel(true);

			if (swipeContainerPopular.isShown() && itemCountPopular == 0) {
				progressBar.setVisibility(View.VISIBLE);
				mediaPopular = new GetMediaPopular();
				mediaPopular.execute();
			} else if (swipeContainerFeed.isShown() && itemCountFeed == 0) {
				progressBar.setVisibility(View.VISIBLE);

				mediaFeed = new GetMediaFeed();
				mediaFeed.execute();
			}
		}
		// Runs whether the fragment is hidden or shown: any open video or image overlay is closed,
		// the video branch taking priority as in onBackPressed.
		if (videoPlayer.getVisibility() == View.VISIBLE) {
			videoPlayer.setVisibility(View.GONE);
			videoPlayer.stopPlayback();
			progressBarVideo.setVisibility(View.GONE);
			selectedView.setVisibility(View.VISIBLE);
			imgZoomAnim.setVisibility(View.VISIBLE);
			isTouchThumb = true;
			imgZoomAnim.performClick();
		} else if (imgZoomAnim.getVisibility() == View.VISIBLE) {
			selectedView.setVisibility(View.VISIBLE);
			imgZoomAnim.performClick();
		}

		super.onHiddenChanged(hidden);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Example: paused at 12500 ms, the video seeks there and plays. A position of 0 means
		// nothing to resume, and the field is cleared so a later resume does not seek again.
		if (stopPosition > 0) {
			videoPlayer.seekTo(stopPosition);
			videoPlayer.start();
			stopPosition = 0;
		}
		// Files may have been saved or removed while paused, so saved flags are recomputed.
		scaneFiles();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cleared first so a pause while no video plays leaves no old position for onResume.
		stopPosition = 0;

		if (videoPlayer.isPlaying()) {
			stopPosition = videoPlayer.getCurrentPosition();
			videoPlayer.pause();
		}
	}

	/**
	 * Recomputes each item's isSaved flag from the files in Uttil.root. It clears all flags, lists
	 * image files and video files whose thumbnail exists in .thumb, and cuts each name to its id.
	 * Matching items are flagged unless activity.savingMedia still holds their id. Grids with an
	 * attached adapter are then redrawn.
	 */
	public void scaneFiles() {
		for (Data data : mediaRespPopular.data) {
			data.isSaved = false;
		}

		for (Data data : mediaRespFeed.data) {
			data.isSaved = false;
		}

		savedMedia = new ArrayList<String>();

		// With no media folder, savedMedia stays empty and every flag stays false.
		if (Uttil.root != null && Uttil.root.exists()) {
			final File vidThumb = new File(Uttil.root, ".thumb");
			Log.e("ThumbFile", "" + vidThumb.exists());
			final List<String> thumbs = new ArrayList<String>();

			if (vidThumb.exists()) {
				// list() on an existing directory returns its names; each is then cut before its
				// first dot, so "abc.jpg" becomes "abc".
				thumbs.addAll(Arrays.asList(vidThumb.list()));
			}

			for (String fn : thumbs) {
				thumbs.set(thumbs.indexOf(fn), fn.substring(0, fn.indexOf(".")));
				Log.e("File", "" + fn.substring(0, fn.indexOf(".")));
			}

			savedMedia.addAll(Arrays.asList(Uttil.root.list(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String name) {
					String extension;

					// A last dot at index 0 or none rejects dot-only names such as ".thumb" and
					// ".temp" and names without an extension.
					if (name.lastIndexOf('.') > 0) {
						int lastIndex = name.lastIndexOf('.');

						// Lower-casing makes ".MP4" and ".mp4" count the same.
						extension = name.substring(lastIndex).toLowerCase();

						if (extension.equals(".png") || extension.equals(".jpg") || extension.equals(".gif") || extension.equals(".mp4")
								|| extension.equals(".mov") || extension.equals(".vob") || extension.equals(".3gp")) {
							// videos only count once their thumbnail exists
							if (extension.equals(".mp4") || extension.equals(".mov") || extension.equals(".vob") || extension.equals(".3gp")) {
								// The video name before its last dot must equal a thumbnail name
								// before its first dot. Example: "abc.mp4" counts only if ".thumb"
								// holds "abc.something".
								if (thumbs.contains(name.substring(0, lastIndex)))
									return true;
								else
									return false;
							} else
								return true;
						} else
							return false;
					} else
						return false;
				}

			})));
		}

		// Each entry is replaced by its id in place. The comparisons below use fn, the original
		// name cut the same way, so they match either form.
		for (String fn : savedMedia) {
			savedMedia.set(savedMedia.indexOf(fn), fn.substring(0, fn.indexOf(".")));
			for (Data data : mediaRespPopular.data) {
				if (data.id.equals(fn.substring(0, fn.indexOf(".")))) {
					// An id still being saved by the activity is not flagged, so a partly written
					// file does not count as saved.
					if (!activity.savingMedia.keySet().contains(data.id)) {
						data.isSaved = true;
					}
				}
			}

			for (Data data : mediaRespFeed.data) {
				if (data.id.equals(fn.substring(0, fn.indexOf(".")))) {
					if (!activity.savingMedia.keySet().contains(data.id)) {
						data.isSaved = true;
					}
				}
			}
			Log.e("File", "" + fn.substring(0, fn.indexOf(".")));
		}

		// A grid whose adapter was detached by a refresh is skipped; its next load builds a new
		// adapter.
		if (adapterPopular != null && gridItemsPopular.getAdapter() != null) {
			adapterPopular.notifyDataSetChanged();
		}

		if (adapterFeed != null && gridItemsFeed.getAdapter() != null) {
			adapterFeed.notifyDataSetChanged();
		}
	}

	/**
	 * Closes the video overlay, or else the image overlay, and returns true to report that the
	 * back press was used. Returns false when no overlay is open.
	 */
	@Override
	public boolean onBackPressed() {
		if (videoPlayer.getVisibility() == View.VISIBLE) {
			videoPlayer.setVisibility(View.GONE);
			videoPlayer.stopPlayback();
			progressBarVideo.setVisibility(View.GONE);
			selectedView.setVisibility(View.VISIBLE);
			imgZoomAnim.setVisibility(View.VISIBLE);
			isTouchThumb = true;
			imgZoomAnim.performClick();
			return true;
		} else if (imgZoomAnim.getVisibility() == View.VISIBLE) {
			selectedView.setVisibility(View.VISIBLE);
			imgZoomAnim.performClick();
			return true;
		} else
			return false;
	}

	/**
	 * Fetches feed pages, starting at SELECTED_URL and following next_url, until it finds new
	 * items. Those items are appended on the UI thread, and the grid is built or refreshed.
	 */
	class GetMediaFeed extends AsyncTask<Void, Void, Void> {
		/**
		 * The page parsed last; its pagination decides the next URL.
		 */
		MediaResp onePageResp;
		// New items wait here until onPostExecute adds them on the UI thread, where the grid reads
		// the list.
		List<Data> newItems = new ArrayList<Data>();
		@Override
		protected void onPreExecute() {
			// paging URLs carry the access token in the query, so only the path is logged
			Log.e("SELECTED_URL", SELECTED_URL.split("\\?")[0]);
			// Starting a feed fetch cancels any popular fetch, so only one grid loads at a time.
			if (mediaPopular != null)
				mediaPopular.cancel(true);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The loop repeats until this request finds at least one unseen item, so a response
			// made only of duplicates sends another request until the last page, and any
			// exception ends the loop. A cancelled task stops before it changes the paging URL,
			// and its items are never added.
			while (newItems.isEmpty()) {
				try {
					HttpClient httpclient = new DefaultHttpClient(Uttil.httpParams);
					// The access token is appended only to the first-page URL; next_url pages are
					// requested as received.
					HttpGet httpget = new HttpGet(SELECTED_URL
							+ (SELECTED_URL.equals(Uttil.FEED)
									? Uttil.sessionStore.getInstaAccessToken() : ""));

					HttpResponse response = httpclient.execute(httpget);
					HttpEntity entity = response.getEntity();
					InputStream is = entity.getContent();
					final Reader reader = new InputStreamReader(is);
					final GsonBuilder gsonBuilder = new GsonBuilder();
					final Gson gson = gsonBuilder.create();
					// Gson reads the stream straight into MediaResp, so a body that does not parse
					// throws and ends the loop through the general catch.
					onePageResp = gson.fromJson(reader, MediaResp.class);
					if (isCancelled())
						break;
					
					// A response with no pagination object changes neither the next URL nor
					// LAST_ITEM.
					if (onePageResp.pagination != null) {
						if (onePageResp.pagination.next_url != null)
							SELECTED_URL = onePageResp.pagination.next_url;
						else
							LAST_ITEM = true;
					}
					

					// Items already in the list are skipped by id, so overlapping pages never add
					// duplicate cells.
					for (Data opData : onePageResp.data) {
						boolean hasToAdd = true;

						// Each incoming id is compared with every listed id, so the cost grows
						// with page size times list size.
						for (Data data : mediaRespFeed.data) {
							if (data.id.equals(opData.id)) {
								hasToAdd = false;
								break;
							}
						}

						if (hasToAdd)
							newItems.add(opData);
					}
					// After the last page, asking again gives the same page: stop.
					if (LAST_ITEM)
						break;

				} catch (SSLPeerUnverifiedException e) {
					// Certificate and unknown-host failures show a toast through runOnUiThread,
					// since toasts need the UI thread; other exceptions are only logged.
					Log.e(getClass().getSimpleName(), e.getMessage());
					e.printStackTrace();
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Uttil.makeToast("Server not rechable.");
						}
					});
					break;
				} catch (UnknownHostException e) {
					Log.e(getClass().getSimpleName(), e.getMessage());
					e.printStackTrace();
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Uttil.makeToast("Server not rechable.");
						}
					});
					break;
				} catch (Exception ex) {
					Log.e(getClass().getSimpleName(), "" + ex.getMessage());
					break;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Runs only for tasks that were not cancelled, on the UI thread, so it is the one
			// place the list grows.
			progressBar.setVisibility(View.GONE);
			// Each new item is flagged as saved from the last scaneFiles result.
			for (Data data : newItems) {
				// Flags come from savedMedia as it stood after the last scaneFiles; items added
				// later get flags on the next scan.
				if (savedMedia.contains(data.id))
					data.isSaved = true;
			}
			mediaRespFeed.data.addAll(newItems);
			try {
				// Lets the next onScroll call, which the data change triggers, run the paging
				// check without a touch, when this load added items. A screen that is not yet
				// filled therefore keeps loading, and a failed load is not repeated at once.
				isFeedUpdated = mediaRespFeed.data.size() > itemCountFeed;
				// Any load-more or pull-to-refresh spinner is stopped and its end position reset
				// to 64 dp.
				if (swipeContainerFeed.isRefreshing())
					swipeContainerFeed.setRefreshing(false);

				swipeContainerFeed.setProgressViewEndTarget(false, (int) (64 * getResources().getDisplayMetrics().density));
				// The first load builds the adapter over mediaRespFeed itself, so later loads only
				// need notifyDataSetChanged to show appended items.
				if (itemCountFeed == 0) {
					adapterFeed = new GridAdapter(getActivity(), mediaRespFeed);
					gridItemsFeed.setAdapter(adapterFeed);
				} else
					adapterFeed.notifyDataSetChanged();

				// The new size is the baseline the next load compares against when it sets
				// isFeedUpdated.
				itemCountFeed = mediaRespFeed.data.size();
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fetches the popular list from one fixed URL and appends the ids not yet listed; it has no
	 * paging state.
	 */
	class GetMediaPopular extends AsyncTask<Void, Void, Void> {
		MediaResp onePageResp;
		// Added to the list by onPostExecute, on the UI thread.
		List<Data> newItems = new ArrayList<Data>();
		@Override
		protected void onPreExecute() {
			// Starting a popular fetch cancels any feed fetch.
			Log.e("SELECTED_URL 1", Uttil.POPULAR_MEDIA);
			if (mediaFeed != null)
				mediaFeed.cancel(true);

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.e("SELECTED_URL 2", Uttil.POPULAR_MEDIA);
			// The URL is always the same. The loop ends after a response, with or without an id
			// not yet in the list, and on any exception.
			while (newItems.isEmpty()) {

				try {
					HttpClient httpclient = new DefaultHttpClient(Uttil.httpParams);
					// The token is appended to every popular request.
					HttpGet httpget = new HttpGet(Uttil.POPULAR_MEDIA
							+ Uttil.sessionStore.getInstaAccessToken());
					HttpResponse response = httpclient.execute(httpget);
					HttpEntity entity = response.getEntity();
					InputStream is = entity.getContent();
					final Reader reader = new InputStreamReader(is);
					final GsonBuilder gsonBuilder = new GsonBuilder();
					final Gson gson = gsonBuilder.create();
					onePageResp = gson.fromJson(reader, MediaResp.class);
					// Same id check as the feed: each incoming id against the whole list.
					for (Data opData : onePageResp.data) {
						boolean hasToAdd = true;

						for (Data data : mediaRespPopular.data) {
							if (data.id.equals(opData.id)) {
								hasToAdd = false;
								break;
							}
						}

						if (hasToAdd)
							newItems.add(opData);
					}
					// Popular is one page: a response with nothing new means there is nothing more.
					if (newItems.isEmpty())
						break;

				} catch (SSLPeerUnverifiedException e) {
					// Network failures show a toast on the UI thread; other exceptions print their
					// stack trace and end the loop.
					Log.e(getClass().getSimpleName(), e.getMessage());
					e.printStackTrace();
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Uttil.makeToast("Server not rechable.");
						}
					});
					break;
				} catch (UnknownHostException e) {
					Log.e(getClass().getSimpleName(), e.getMessage());
					e.printStackTrace();
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Uttil.makeToast("Server not rechable.");
						}
					});
					break;
				} catch (Exception ex) {
					ex.printStackTrace();
					break;
				}
			}
			return null;
		}

		/**
		 * Mirrors the feed's onPostExecute for the popular list and its counters.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			progressBar.setVisibility(View.GONE);
			for (Data data : newItems) {
				if (savedMedia.contains(data.id))
					data.isSaved = true;
			}
			mediaRespPopular.data.addAll(newItems);
			try {
				// True only when this load added items, so the next onScroll can run paging once
				// without a touch.
				isPoppularUpdated = mediaRespPopular.data.size() > itemCountPopular;
				if (swipeContainerPopular.isRefreshing())
					swipeContainerPopular.setRefreshing(false);
				swipeContainerPopular.setProgressViewEndTarget(false, (int) (64 * getResources().getDisplayMetrics().density));
				// A count of 0 means no adapter is attached yet, as after creation or refresh, so
				// one is built over mediaRespPopular.
				if (itemCountPopular == 0) {
					adapterPopular = new GridAdapter(getActivity(), mediaRespPopular);
					gridItemsPopular.setAdapter(adapterPopular);
				} else
					adapterPopular.notifyDataSetChanged();
				itemCountPopular = mediaRespPopular.data.size();
			}catch (Exception e){
				e.printStackTrace();
			}

		}
	}

	/**
	 * Opens an image item in the overlay. It shows the thumbnail at once, wires download and
	 * repost for this item, and loads the full image into the same view. It also sets a click
	 * listener that closes the overlay. Nothing beyond hiding the buttons happens when the
	 * thumbnail has no bitmap.
	 */
	private void zoomImageFromThumb(final ImageView thumbView, BitmapDrawable imgThumb, final String imageUrl,
			final int position, final MediaResp mediaResp) {
		// The multi-select button and top bar are hidden while the overlay is open; the close
		// listener brings them back.
		btnMultiDownload.setVisibility(View.INVISIBLE);
		layTopHome.setVisibility(View.GONE);
		if (imgThumb.getBitmap() != null) {
			zoomImageBG.setVisibility(View.VISIBLE);
			imgZoomAnim.setImageDrawable(imgThumb);
			imgZoomAnim.setVisibility(View.VISIBLE);
			// Re-enabled for each opened item, since an earlier download click leaves it disabled.
			btnDownloadDeleteImage.setEnabled(true);
			btnDownloadDeleteImage.setImageResource(R.drawable.btn_download);
			btnDownloadDeleteImage.setOnClickListener(new View.OnClickListener() {

				// The button stays disabled until onDownloadFinished sees this item's id as
				// currentOpenMedia.
				@Override
				public void onClick(View v) {
					((MainActivity) getActivity()).downloadMedia(mediaResp, position, false);
					btnDownloadDeleteImage.setEnabled(false);
				}
			});

			btnRepost.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Disabled until ShareMedia fails or the share chooser returns to
					// onActivityResult.
					btnRepost.setEnabled(false);
					ShareMedia shareMedia = new ShareMedia(imageUrl);
					shareMedia.execute();
				}
			});

			final Rect startBounds = new Rect();
			final Rect finalBounds = new Rect();
			final Point globalOffset = new Point();

			// Both rectangles are shifted by the container's global offset so they are in the
			// container's own coordinates.
			thumbView.getGlobalVisibleRect(startBounds);
			zoomImageBG.getGlobalVisibleRect(finalBounds, globalOffset);
			startBounds.offset(-globalOffset.x, -globalOffset.y);
			finalBounds.offset(-globalOffset.x, -globalOffset.y);

			float startScaleX = (float) startBounds.width() / finalBounds.width();
			float startWidth = startScaleX * finalBounds.width();
			float deltaWidth = (startWidth - startBounds.width()) / 2;
			startBounds.left -= deltaWidth;
			startBounds.right += deltaWidth;

			float startScaleY = (float) startBounds.height() / finalBounds.height();
			float startHeight = startScaleY * finalBounds.height();
			float deltaHeight = (startHeight - startBounds.height()) / 2;
			startBounds.top -= deltaHeight;
			startBounds.bottom += deltaHeight;

			// The grid cell is made transparent while the overlay shows it; the close listener
			// sets it back to 1.
			thumbView.setAlpha(0f);

			zoomImageBG.setVisibility(View.VISIBLE);

			LayoutParams params = null;

			// Fits the image inside the container keeping its shape. Example: a 1080x1920
			// container (ratio 0.5625) with a 400x800 image (0.5) takes the first branch: height
			// 1920, width 400*1920/800 = 960. A 640x640 image takes the second: width 1080, height
			// 1080.
			float rootRetio = zoomImageBG.getWidth() * 1.0f / zoomImageBG.getHeight();
			float imgRatio = imgThumb.getBitmap().getWidth() * 1.0f / imgThumb.getBitmap().getHeight();
			if (rootRetio > imgRatio) {
				int imgHeight = zoomImageBG.getHeight();
				int imgWidth = (imgThumb.getBitmap().getWidth() * imgHeight) / imgThumb.getBitmap().getHeight();
				params = new LayoutParams(imgWidth, imgHeight);
			} else {
				int imgWidth = zoomImageBG.getWidth();
				int imgHeight = (imgThumb.getBitmap().getHeight() * imgWidth) / imgThumb.getBitmap().getWidth();
				params = new LayoutParams(imgWidth, imgHeight);
			}

			imgZoomAnim.setAlpha(1f);
			// Only the fitted width is passed on; the height argument is MATCH_PARENT.
			imgZoomAnim.setWidth(params.width);
			imgZoomAnim.setHeight(LayoutParams.MATCH_PARENT);

			layDownloadImage.setVisibility(View.VISIBLE);
			layDownloadImage.setAlpha(1.0f);

			// Kept in the field options. The thumbnail is shown while loading, for an empty URL
			// and on failure, so the overlay is never blank; results are cached in memory and on
			// disk.
			options = new DisplayImageOptions.Builder().showImageOnLoading(imgThumb).showImageForEmptyUri(imgThumb)
					.showImageOnFail(imgThumb).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
					.bitmapConfig(Bitmap.Config.ARGB_8888).build();


			ImageLoader.getInstance().displayImage(imageUrl, imgZoomAnim, options, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
					// The grid is hidden only once loading starts.
					selectedView.setVisibility(View.GONE);
					txtNoMoreAvail.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {

				}
			});

			// Tapping the image closes the overlay and puts the grid, the cell and the buttons
			// back.
			imgZoomAnim.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// currentOpenMedia is cleared so a later download finish does not touch these
					// buttons.
					btnMultiDownload.setVisibility(View.VISIBLE);
					currentOpenMedia = "";
					selectedView.setVisibility(View.VISIBLE);
					thumbView.setAlpha(1f);
					imgZoomAnim.setVisibility(View.INVISIBLE);
					videoPlayer.setVisibility(View.INVISIBLE);
					layDownloadImage.setVisibility(View.GONE);
					if (adapterPopular != null)
						adapterPopular.notifyDataSetChanged();
					if (adapterFeed != null)
						adapterFeed.notifyDataSetChanged();
					// Listeners are removed so the hidden buttons keep no reference to this item.
					btnDownloadDeleteImage.setOnClickListener(null);
					btnDownloadDeleteVideo.setOnClickListener(null);
					// The plain top bar returns only when multi-select's download bar is not
					// showing.
					if (layTopHomeDownload.getVisibility() != View.VISIBLE)
						layTopHome.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * Opens a video item. It shows the thumbnail, then loads imageUrl, and when that load
	 * completes it starts the video in the player over it. The placeholder and spinner are removed
	 * once frames play. Closing is gated on isTouchThumb, so taps on the overlay do nothing until
	 * a close path sets it.
	 */
	private void zoomVideoFromThumb(final ImageView thumbView, BitmapDrawable imgThumb, String imageUrl,
			final String videoUrl, final int position, final MediaResp mediaResp) {
		
		//No Click
		imgZoomAnim.setOnClickListener(null);
		
		btnMultiDownload.setVisibility(View.INVISIBLE);
		layTopHome.setVisibility(View.GONE);
		if (imgThumb.getBitmap() != null) {
			zoomImageBG.setVisibility(View.VISIBLE);
			imgZoomAnim.setImageDrawable(imgThumb);
			imgZoomAnim.setVisibility(View.VISIBLE);
			// Re-enabled per opened item, as in the image overlay.
			btnDownloadDeleteVideo.setEnabled(true);
			btnDownloadDeleteVideo.setImageResource(R.drawable.btn_download);
			btnDownloadDeleteVideo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((MainActivity) getActivity()).downloadMedia(mediaResp, position, false);
					btnDownloadDeleteVideo.setEnabled(false);
				}
			});
			final Rect startBounds = new Rect();
			final Rect finalBounds = new Rect();
			final Point globalOffset = new Point();

			thumbView.getGlobalVisibleRect(startBounds);
			zoomImageBG.getGlobalVisibleRect(finalBounds, globalOffset);
			startBounds.offset(-globalOffset.x, -globalOffset.y);
			finalBounds.offset(-globalOffset.x, -globalOffset.y);

			float startScaleX = (float) startBounds.width() / finalBounds.width();
			float startWidth = startScaleX * finalBounds.width();
			float deltaWidth = (startWidth - startBounds.width()) / 2;
			startBounds.left -= deltaWidth;
			startBounds.right += deltaWidth;

			float startScaleY = (float) startBounds.height() / finalBounds.height();
			float startHeight = startScaleY * finalBounds.height();
			float deltaHeight = (startHeight - startBounds.height()) / 2;
			startBounds.top -= deltaHeight;
			startBounds.bottom += deltaHeight;

			thumbView.setAlpha(0f);

			zoomImageBG.setVisibility(View.VISIBLE);

			LayoutParams params = null;

			float rootRetio = zoomImageBG.getWidth() * 1.0f / zoomImageBG.getHeight();
			float imgRatio = imgThumb.getBitmap().getWidth() * 1.0f / imgThumb.getBitmap().getHeight();
			
			if (rootRetio > imgRatio) {
				int imgHeight = zoomImageBG.getHeight();
				int imgWidth = (imgThumb.getBitmap().getWidth() * imgHeight) / imgThumb.getBitmap().getHeight();
				params = new LayoutParams(imgWidth, imgHeight);
			} else {
				int imgWidth = zoomImageBG.getWidth();
				int imgHeight = (imgThumb.getBitmap().getHeight() * imgWidth) / imgThumb.getBitmap().getWidth();
				params = new LayoutParams(imgWidth, imgHeight);
			}

			// Both paddings are reset and then set only when the thumbnail is partly clipped by
			// the grid. The clipped amount goes to the top if the visible part starts in the
			// container's upper half. Example: height 300, visible 200, top 50 gives paddingTop
			// 100.
			paddingTop = paddingBottom = 0;

			if (thumbView.getHeight() > startBounds.height()) {
				if (startBounds.top < (zoomImageBG.getHeight() / 2))
					paddingTop = thumbView.getHeight() - startBounds.height();
				else
					paddingBottom = thumbView.getHeight() - startBounds.height();
			}
			
			imgZoomAnim.setAlpha(1f);
			imgZoomAnim.setWidth(params.width);
			imgZoomAnim.setHeight(LayoutParams.MATCH_PARENT);

			layDownloadVideo.setVisibility(View.VISIBLE);
			
			options = new DisplayImageOptions.Builder().showImageOnLoading(imgThumb).showImageForEmptyUri(imgThumb)
					.showImageOnFail(imgThumb).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
					.bitmapConfig(Bitmap.Config.ARGB_8888).build();
			
			// The video starts only from onLoadingComplete, after the still image has loaded.
			ImageLoader.getInstance().displayImage(imageUrl, imgZoomAnim, options, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
					selectedView.setVisibility(View.GONE);
					txtNoMoreAvail.setVisibility(View.GONE);
					// The video spinner stays until playback is seen to advance or the video size
					// is reported.
					progressBarVideo.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					txtNoMoreAvail.setVisibility(View.GONE);
					videoPlayer.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoPlayer
							.getLayoutParams();
					// The player is stretched over the whole container.
					layoutParams.width = LayoutParams.MATCH_PARENT;
					layoutParams.height = LayoutParams.MATCH_PARENT;
					videoPlayer.setLayoutParams(layoutParams);
					videoPlayer.invalidate();

					// A new local controller is made for each opened video; the field of the same
					// name is not used here.
					final MediaController mediaController = new MediaController(getActivity());
					videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

						@Override
						public void onPrepared(MediaPlayer mp) {
							// Playback starts as soon as the stream is prepared, with the
							// controller anchored to the player.
							videoPlayer.start();
							mediaController.setAnchorView(videoPlayer);
							mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

								@Override
								public void onCompletion(MediaPlayer mp) {
									// At the end the video is rewound to its start.
									videoPlayer.seekTo(0);
								}
							});
							// A reported video size means frames are coming, so the placeholder
							// image and spinner are removed.
							mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

								@Override
								public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
									imgZoomAnim.setVisibility(View.GONE);
									progressBarVideo.setVisibility(View.GONE);
								}
							});
							// Polls as a second way to remove the placeholder when no size change
							// is reported.
							setProgressVis();
							videoPlayer.setBackgroundColor(Color.TRANSPARENT);
						}
					});
					videoPlayer.setMediaController(mediaController);
					// videoUrl is either the local saved file path or the remote video URL chosen
					// in the item click.
					videoPlayer.setVideoURI(Uri.parse(videoUrl));
					videoPlayer.requestFocus();
					videoPlayer.start();
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {

				}
			});
			
			imgZoomAnim.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Only the close paths set isTouchThumb, and it is cleared after closing. A
					// plain tap on the placeholder therefore does not close the video.
					if (isTouchThumb) {
						btnMultiDownload.setVisibility(View.VISIBLE);
						currentOpenMedia = "";
						videoPlayer.stopPlayback();
						progressBarVideo.setVisibility(View.GONE);
						videoPlayer.setVisibility(View.INVISIBLE);
						selectedView.setVisibility(View.VISIBLE);
						thumbView.setAlpha(1f);
						imgZoomAnim.setVisibility(View.INVISIBLE);
						imgZoomAnim.invalidate();
						layDownloadVideo.setVisibility(View.GONE);
						if (adapterPopular != null)
							adapterPopular.notifyDataSetChanged();
						if (adapterFeed != null)
							adapterFeed.notifyDataSetChanged();
						btnDownloadDeleteImage.setOnClickListener(null);
						btnDownloadDeleteVideo.setOnClickListener(null);
						if (layTopHomeDownload.getVisibility() != View.VISIBLE)
							layTopHome.setVisibility(View.VISIBLE);

						isTouchThumb = false;
					}
				}
			});
		}
	}
	/**
	 * Checks every 300 ms until the player's position passes 1 ms, then removes the placeholder
	 * and spinner; it reschedules itself with no limit until then.
	 */
	void setProgressVis(){
		final Handler nHandler = new Handler();
		nHandler.postDelayed(new Runnable() {			
			@Override
			public void run() {
				// getCurrentPosition is in milliseconds, so this waits for the first frames to
				// play.
				if(videoPlayer.getCurrentPosition() > 1){
					imgZoomAnim.setVisibility(View.GONE);
					progressBarVideo.setVisibility(View.GONE);
				}else
					setProgressVis();
			}
		}, 300);
	}

	/**
	 * Converts dp to pixels with the horizontal dpi over the 160 dpi baseline. Example: xdpi 320
	 * gives 10 dp = 20 px.
	 */
	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
		int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
		return px;
	}

	/**
	 * Loads an image by URL off the UI thread and writes it as a PNG. It then opens a chooser to
	 * send that file, with request code 999, whose result arrives in onActivityResult.
	 */
	public class ShareMedia extends AsyncTask<Void, Void, Void> {
		String imageUri;
		/**
		 * The PNG written for sharing; each share overwrites the same file.
		 */
		File file;
		Bitmap bm;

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
			// Caching in memory and on disk lets an image already shown in the overlay load
			// without a new download.
			DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
					.bitmapConfig(Bitmap.Config.ARGB_8888).build();
			// Loaded here, off the UI thread. A null bitmap, or one that cannot be written, makes
			// onPostExecute re-enable the repost button and share nothing.
			bm = ImageLoader.getInstance().loadImageSync(imageUri, options);
			if (bm == null)
				return null;
			Uttil.root.mkdirs();
			// The share file lives in a dot-named subfolder, which scaneFiles skips because the
			// name starts with a dot.
			File myDir = new File(Uttil.root + "/.temp");
			myDir.mkdirs();
			String fname = "temp_share.png";
			file = new File(myDir, fname);
			// Any earlier share file is deleted before writing the new one.
			if (file.exists())
				file.delete();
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
			// A null bitmap means the load or the write failed.
			if (bm == null) {
				// image could not be loaded, nothing to share
				btnRepost.setEnabled(true);
				progressBarVideo.setVisibility(View.GONE);
				return;
			}
			// The chooser lets the user pick the app that receives the PNG as a stream.
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/png");
			share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + file.getAbsolutePath()));
			startActivityForResult(Intent.createChooser(share, "Repost Image"), 999);
			// Dropping the reference lets the bitmap be collected once the chooser is up.
			bm = null;
		}
	}

	// ------------------------------------------------------
	// Interface callback methods
	// ------------------------------------------------------
	@Override
	public void onScanFile() {
		// Rescans saved files when a callback reports that files changed.
		scaneFiles();
	}

	/**
	 * Takes the name between the last slash and the last dot. For example, ".../abc.mp4" gives
	 * "abc". The download buttons are re-enabled only if that id is the item open in the overlay.
	 */
	@Override
	public void onDownloadFinished(String uriString) {

		if (currentOpenMedia.equals(uriString.substring(uriString.lastIndexOf("/") + 1, uriString.lastIndexOf(".")))) {
			btnDownloadDeleteImage.setEnabled(true);
			btnDownloadDeleteVideo.setEnabled(true);
		}
	}
}
