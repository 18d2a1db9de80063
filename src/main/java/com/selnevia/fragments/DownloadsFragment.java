/*
 * Lists media saved under Uttil.root in a grid, switching between images and videos. A tapped cell
 * opens a full-screen view: an image is loaded over its thumbnail, and a video plays after its
 * thumbnail loads. Both views offer delete, and the image view also offers sharing. scaneFiles
 * rebuilds mediaResp.data in place, and the adapter is built on that same object. The open view
 * closes through a performClick on imgZoomAnim, whose listener each zoom method installs. Back
 * press, a tab click and hiding the fragment all use this path, and they set isTouchThumb first
 * when a video is open.
 */
package com.selnevia.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.zaltefen.selnevia.MainActivity;
import com.bribedor.selnevia.R;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Overrides onBackPressed, onDownloadFinished and onScanFile from BaseFragment. It also holds the
 * view, video and paging state that the zoom methods, the lifecycle callbacks and the share task
 * share.
 */
public class DownloadsFragment extends BaseFragment implements View.OnClickListener {

	MainActivity activity;
	GridView gridItems;
	GridAdapter adapter;
	ImageButton btnImage, btnVideo, btnDownloadDeleteImage, btnDownloadDeleteVideo, btnRepost;
	LinearLayout layGridBase, layTopHome, layDownloadImage;
	CircleProgressBar progressBarVideo;
	/**
	 * isImages chooses which kind of file scaneFiles accepts. isTouchThumb must be true for the
	 * video close listener to do anything, and that listener resets it to false.
	 */
	boolean isImages, isTouchThumb;
	RelativeLayout zoomImageBG;
	ImageViewZoom imgZoomAnim;
	TextView txtNoMoreAvail;
	MediaResp mediaResp;
	/**
	 * Filled by each scan with the matched file names, which are then rewritten to the part before
	 * their first dot.
	 */
	List<String> savedMedia;
	/**
	 * Set during zoom setup to the clipped part of a thumbnail, charged to the top or the bottom
	 * edge.
	 */
	int paddingTop = 0;
	int paddingBottom = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A fresh list and a fresh mediaResp for each created view. The adapter is built later on
		// this mediaResp, so scans must change mediaResp.data in place rather than replace it.
		savedMedia = new ArrayList<String>();
		mediaResp = new MediaResp();
		mediaResp.data = new ArrayList<>();
		// Starts in image mode, which matches the dimmed btnImage set below.
		isImages = true;
		isTouchThumb = false;

		activity = (MainActivity) getActivity();
		View baseView = inflater.inflate(R.layout.fragment_downloads, container,
				false);
		layGridBase = (LinearLayout) baseView.findViewById(R.id.laygridbase);
		btnImage = (ImageButton) baseView.findViewById(R.id.btnimage);
		btnVideo = (ImageButton) baseView.findViewById(R.id.btnvideo);
		gridItems = (GridView) baseView.findViewById(R.id.griditems);
		btnDownloadDeleteImage = (ImageButton) baseView
				.findViewById(R.id.btndownload_delete_image);
		btnDownloadDeleteVideo = (ImageButton) baseView
				.findViewById(R.id.btndownload_delete_video);
		btnRepost = (ImageButton) baseView.findViewById(R.id.btnrepost);
		progressBarVideo = (CircleProgressBar) baseView
				.findViewById(R.id.progVideoLoading);
		progressBarVideo.setColorSchemeColors(
				Color.parseColor("#BD2D2D"),
				Color.parseColor("#EDB526"),
				Color.parseColor("#64A828"),
				Color.parseColor("#2677AD")
				);
		layTopHome = (LinearLayout) baseView.findViewById(R.id.laytophome);
		layDownloadImage = (LinearLayout) baseView
				.findViewById(R.id.laydownloadimage);
		layDownloadVideo = (LinearLayout) baseView
				.findViewById(R.id.laydownloadvideo);
		zoomImageBG = (RelativeLayout) baseView
				.findViewById(R.id.layzoombase);
		// An alpha of 0.6 marks the active tab; onClick swaps it between the two buttons.
		btnImage.setAlpha(0.6f);
		txtNoMoreAvail = (TextView) baseView
				.findViewById(R.id.txtnomoreavailable);
		videoPlayer = (VideoView) baseView.findViewById(R.id.videoplayer);
		imgZoomAnim = (ImageViewZoom) baseView.findViewById(R.id.img_zoom_anim);
		btnImage.setOnClickListener(this);
		btnVideo.setOnClickListener(this);

		// Resolves the tapped item to files on disk by its id, then opens the video or the image
		// view.
		gridItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					final int position, long id) {

				String fileUrl = null;
				// Picks the first file named by the item's id and an extension. The order of
				// listFiles results is unspecified.
				File[] files = Uttil.root.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String filename) {
						return filename.toLowerCase().startsWith(
								mediaResp.data.get(position).id + ".");
					}
				});

				if (files != null && files.length > 0)
					fileUrl = files[0].getAbsolutePath();

				String videoUrl = null;
				String imageUrl = null;
				// With no matching file, both URLs stay null and the image branch runs with a null
				// URL.
				if (fileUrl != null) {
					// An item with a non-null videos object was built by a video-mode scan. The
					// matched file is played, and its thumbnail is looked up in .thumb by the same
					// id prefix. For example, id 42 matches 42.mp4 in root and 42.jpg in .thumb.
					if (mediaResp.data.get(position).videos != null) {

						videoUrl = fileUrl;
						File tempRoot = new File(Uttil.root.getAbsolutePath()
								+ "/.thumb");
						String[] fname = tempRoot.list(new FilenameFilter() {
							public boolean accept(File dir, String filename) {
								return filename
										.startsWith(mediaResp.data.get(position).id + ".");
							}
						});
						if (fname != null && fname.length > 0)
							imageUrl = "file://" + tempRoot.getAbsolutePath()
									+ "/" + fname[0];
					} else
						imageUrl = "file://" + fileUrl;

				}
				Log.e("Media Id", mediaResp.data.get(position).id + "");
				Log.e("File", "Url : " + fileUrl);
				Log.e("Video", "Url : " + videoUrl);
				Log.e("Image", "Url : " + imageUrl);
				// The cell's imgsub1 drawable is cast to BitmapDrawable. Both zoom methods return
				// early when its bitmap is null.
				if (videoUrl != null) {
					ImageView tempimg = (ImageView) view
							.findViewById(R.id.imgsub1);
					BitmapDrawable imgThumb = (BitmapDrawable) tempimg
							.getDrawable();
					zoomVideoFromThumb(tempimg, imgThumb, imageUrl, videoUrl);

				} else {
					ImageView tempimg = (ImageView) view
							.findViewById(R.id.imgsub1);
					BitmapDrawable imgThumb = (BitmapDrawable) tempimg
							.getDrawable();
					zoomImageFromThumb(tempimg, imgThumb, imageUrl);

				}

			}
		});

		// The adapter is still null at this point, so scaneFiles skips its empty-state and reverse
		// steps. The list is reversed here once instead, which gives the same order later scans
		// give.
		scaneFiles();

		Collections.reverse(mediaResp.data);
		adapter = new GridAdapter(getActivity(), mediaResp);
		gridItems.setAdapter(adapter);

		return baseView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs for any result, including the share chooser launched with code 999. It re-enables
		// repost and hides the spinner.
		btnRepost.setEnabled(true);
		progressBarVideo.setVisibility(View.GONE);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {

		// Hiding the fragment closes an open video or image the same way a back press does.
		// isTouchThumb is set so the video close listener acts.
		if (videoPlayer.getVisibility() == View.VISIBLE) {
			videoPlayer.setVisibility(View.GONE);
			videoPlayer.stopPlayback();
			progressBarVideo.setVisibility(View.GONE);
			gridItems.setVisibility(View.VISIBLE);
			imgZoomAnim.setVisibility(View.VISIBLE);
			isTouchThumb = true;
			imgZoomAnim.performClick();
		} else if (imgZoomAnim.getVisibility() == View.VISIBLE) {
			gridItems.setVisibility(View.VISIBLE);
			imgZoomAnim.performClick();
		}

		super.onHiddenChanged(hidden);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Continues a video that onPause stopped, at the saved millisecond position. The position
		// is reset so a later resume does not seek again. The rescan that follows may change the
		// grid.
		if (stopPosition > 0) {
			videoPlayer.seekTo(stopPosition);
			videoPlayer.start();
			stopPosition = 0;
		}
		scaneFiles();

	}

	@Override
	public void onPause() {
		super.onPause();
		// Reset first, so a pause while nothing plays leaves 0 and onResume skips the seek.
		stopPosition = 0;
		if (videoPlayer.isPlaying()) {
			stopPosition = videoPlayer.getCurrentPosition();
			videoPlayer.pause();
		}

	}

	/**
	 * In image mode, any png, jpg or gif in root is accepted. In video mode, an mp4, mov, vob or
	 * 3gp file is accepted only when .thumb holds a file with the same base name. Names whose base
	 * is a key of activity.savingMedia are left out. The method then toggles the empty message,
	 * reverses the list and notifies the adapter once the adapter exists.
	 */
	public void scaneFiles() {
		mediaResp.data.clear();
		savedMedia = new ArrayList<>();
		// When root is null or missing, savedMedia stays empty and the grid list is left cleared.
		if (Uttil.root != null && Uttil.root.exists()) {
			final File vidThumb = new File(Uttil.root, ".thumb");
			Log.e("ThumbFile", "" + vidThumb.exists());
			final List<String> thumbs = new ArrayList<>();
			if (vidThumb.exists())
				thumbs.addAll(Arrays.asList(vidThumb.list()));
			// Cuts each thumbnail name at its first dot, so 42.jpg becomes 42. set() is not a
			// structural change, so editing the list inside the for-each is allowed.
			for (String fn : thumbs) {
				thumbs.set(thumbs.indexOf(fn),
						fn.substring(0, fn.indexOf(".")));
				Log.e("File", "" + fn.substring(0, fn.indexOf(".")));
			}
			savedMedia.addAll(Arrays.asList(Uttil.root
					.list(new FilenameFilter() {

						public boolean accept(File dir, String name) {
							// lastIndex > 0 rejects names with no dot and names whose only dot
							// comes first, such as the .thumb and .temp folders. The extension is
							// lowercased, so 42.JPG still matches. Video base names cut at the
							// last dot are compared with thumbnail names cut at the first dot. For
							// example, 42.mp4 gives 42, which matches the thumbnail 42.jpg.
							int lastIndex = name.lastIndexOf('.');
							if (lastIndex > 0) {
								String strext = name.substring(lastIndex)
										.toLowerCase();
								if (((strext.equals(".png")
										|| strext.equals(".jpg") || strext
											.equals(".gif")) && isImages)
										|| ((strext.equals(".mp4")
												|| strext.equals(".mov")
												|| strext.equals(".vob") || strext
													.equals(".3gp"))
												&& thumbs.contains(name
														.substring(0, lastIndex)) && !isImages)) {
									return true;
								}
							}
							return false;
						}
					})));
		}

		// Each accepted name gives an id made of its text before the first dot, so 42.mp4 gives
		// 42.
		for (String fn : savedMedia) {
			savedMedia.set(savedMedia.indexOf(fn),
					fn.substring(0, fn.indexOf(".")));
			if (!activity.savingMedia.keySet().contains(
					fn.substring(0, fn.indexOf(".")))) {
				MediaResp.Data data = mediaResp.new Data();
				data.id = fn.substring(0, fn.indexOf("."));
				// The videos object is what the item click checks to choose playback over the
				// image view.
				if (isImages) {
					data.videos = null;
				} else {
					data.videos = data.new Videos();
				}
				data.isSaved = true;
				mediaResp.data.add(data);
				Log.e("File", "" + fn.substring(0, fn.indexOf(".")));
			}
		}

		// On the first scan from onCreateView the adapter is null, so this check and the notify
		// step below are skipped.
		if (adapter != null && adapter.isEmpty()) {
			gridItems.setVisibility(View.GONE);
			if (isImages)
				txtNoMoreAvail.setText("No Saved Image");
			else
				txtNoMoreAvail.setText("No Saved Video");
			txtNoMoreAvail.setVisibility(View.VISIBLE);
		} else {
			// The grid stays hidden while a zoomed item is on screen.
			if (imgZoomAnim.getVisibility() != View.VISIBLE)
				gridItems.setVisibility(View.VISIBLE);
			txtNoMoreAvail.setVisibility(View.GONE);
		}

		// Applies the same reversal as onCreateView each time the list is rebuilt, then notifies
		// the adapter.
		if (adapter != null && gridItems.getAdapter() != null) {
			Collections.reverse(mediaResp.data);
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * Reads the EXIF user comment of the file at path.
	 */
	boolean isSelneviaMedia(String path) {
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			String tag = exifInterface.getAttribute(ExifInterface.TAG_USER_COMMENT);
			// Only an exact EXIF user comment of "Selnevia" counts. An unreadable file or a
			// missing tag returns false.
			if (tag != null && tag.equals("Selnevia"))
				return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		// Any tab click first closes a zoomed image or a playing video, using the same steps as a
		// back press.
		txtNoMoreAvail.setVisibility(View.GONE);
		if (imgZoomAnim.getVisibility() == View.VISIBLE) {
			gridItems.setVisibility(View.VISIBLE);
			imgZoomAnim.performClick();
		} else if (videoPlayer.getVisibility() == View.VISIBLE) {
			videoPlayer.setVisibility(View.GONE);
			videoPlayer.stopPlayback();
			progressBarVideo.setVisibility(View.GONE);
			gridItems.setVisibility(View.VISIBLE);
			imgZoomAnim.setVisibility(View.VISIBLE);
			isTouchThumb = true;
			imgZoomAnim.performClick();
		}

		// The list is cleared and the adapter notified before rescanning, so the grid empties even
		// if the scan throws. Exceptions are only logged.
		if (v == btnImage) {
			try {
				btnImage.setAlpha(0.6f);
				btnVideo.setAlpha(1);
				mediaResp.data.clear();
				adapter.notifyDataSetChanged();
				isImages = true;
				scaneFiles();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (v == btnVideo) {
			try {
				btnVideo.setAlpha(0.6f);
				btnImage.setAlpha(1);
				mediaResp.data.clear();
				adapter.notifyDataSetChanged();
				isImages = false;
				scaneFiles();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Returns true when the back press closed the video or the zoomed image, and false when
	 * nothing was open. The video branch makes imgZoomAnim visible and sets isTouchThumb so its
	 * close listener runs the full reset.
	 */
	@Override
	public boolean onBackPressed() {
		if (videoPlayer.getVisibility() == View.VISIBLE) {
			videoPlayer.setVisibility(View.GONE);
			videoPlayer.stopPlayback();
			progressBarVideo.setVisibility(View.GONE);
			gridItems.setVisibility(View.VISIBLE);
			imgZoomAnim.setVisibility(View.VISIBLE);
			isTouchThumb = true;
			imgZoomAnim.performClick();
			return true;
		} else if (imgZoomAnim.getVisibility() == View.VISIBLE) {
			gridItems.setVisibility(View.VISIBLE);
			imgZoomAnim.performClick();
			return true;
		} else
			return false;
	}

	/**
	 * Rebuilt on each zoom so the current thumbnail is the placeholder.
	 */
	DisplayImageOptions options;

	/**
	 * Sets up the full-screen image for one cell. It wires delete and repost to this item's URL,
	 * sizes imgZoomAnim to fit, loads the full image and installs the close listener. layTopHome
	 * is hidden before the null-bitmap return, so that return leaves the top bar hidden.
	 */
	private void zoomImageFromThumb(final ImageView thumbView,
			final BitmapDrawable imgThumb, final String imageUrl) {

		layTopHome.setVisibility(View.GONE);
		if (imgThumb.getBitmap() == null)
			return;
		zoomImageBG.setVisibility(View.VISIBLE);
		imgZoomAnim.setImageDrawable(imgThumb);
		imgZoomAnim.setVisibility(View.VISIBLE);
		
		btnDownloadDeleteImage.setEnabled(true);
		btnDownloadDeleteImage.setImageResource(R.drawable.btn_delete);
		// Captures this item's imageUrl. The listener is replaced on the next zoom and cleared
		// when the view closes.
		btnDownloadDeleteImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				new AlertDialog.Builder(activity)
						.setTitle("Delete Image")
						.setMessage(
								"Are you sure you want to delete this image?")
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// continue with delete
										File file = new File(imageUrl
												.substring(6));
										Log.e(getClass().getSimpleName(),
												file.getAbsolutePath() + " "
														+ file.exists());
										file.delete();
										// Also removes the media store row whose _data column
										// equals the path.
										activity.getContentResolver()
												.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
														"_data=?",
														new String[] { file.getAbsolutePath() });
										
										// Closes the view before rescanning, so the grid comes
										// back without the deleted file.
										imgZoomAnim.performClick();
										scaneFiles();
									}
								})
						.setNegativeButton(android.R.string.no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// do nothing
									}
								}).setIcon(android.R.drawable.ic_dialog_alert)
						.show();

			}
		});
		
		btnRepost.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stays disabled until the share task ends or the chooser returns, which stops
				// parallel runs from writing the same temp file.
				btnRepost.setEnabled(false);
				ShareMedia shareMedia = new ShareMedia(imageUrl);
				shareMedia.execute();
				
			}
		});

		// Both rectangles are moved into zoomImageBG's coordinates by subtracting its global
		// offset.
		final Rect startBounds = new Rect();
		final Rect finalBounds = new Rect();
		final Point globalOffset = new Point();

		thumbView.getGlobalVisibleRect(startBounds);
		zoomImageBG.getGlobalVisibleRect(finalBounds, globalOffset);
		startBounds.offset(-globalOffset.x, -globalOffset.y);
		finalBounds.offset(-globalOffset.x, -globalOffset.y);

		// finalBounds.width() * (startBounds.width() / finalBounds.width()) equals
		// startBounds.width(), so widthDiff is zero up to float rounding. For example, widths 200
		// and 1080 give 1080 * 0.1852 - 200 ≈ 0. The compound assignments then truncate to int.
		float widthRatio = (float) startBounds.width() / finalBounds.width();
		float widthDiff = (finalBounds.width() * widthRatio)
				- startBounds.width();

		widthDiff /= 2;
		startBounds.left -= widthDiff;
		startBounds.right += widthDiff;

		float heightRatio = (float) startBounds.height() / finalBounds.height();
		float heightDiff = (finalBounds.height() * heightRatio)
				- startBounds.height();

		heightDiff /= 2;
		startBounds.top -= heightDiff;
		startBounds.bottom += heightDiff;

		// The thumbnail is hidden while the view is open, and the close listener restores alpha 1.
		thumbView.setAlpha(0f);
		zoomImageBG.setVisibility(View.VISIBLE);
		int zoomViewWidth = 0;
		int zoomViewHeight = 0;
		// Fits the bitmap inside the container while keeping its aspect. For a 1080x1920 container
		// (ratio 0.5625) and an 800x600 bitmap (ratio 1.333), the else branch gives a width of
		// 1080 and an integer height of 1080*600/800 = 810.
		float rootRetio = (zoomImageBG.getWidth() * 1.0f)
				/ (zoomImageBG.getHeight());
		float imgRatio = (imgThumb.getBitmap().getWidth() * 1.0f)
				/ (imgThumb.getBitmap().getHeight());
		if (rootRetio > imgRatio) {
			zoomViewHeight = zoomImageBG.getHeight();
			zoomViewWidth = (imgThumb.getBitmap().getWidth() * zoomViewHeight)
					/ imgThumb.getBitmap().getHeight();
		} else {
			zoomViewWidth = zoomImageBG.getWidth();
			zoomViewHeight = (zoomViewWidth * imgThumb.getBitmap().getHeight())
					/ imgThumb.getBitmap().getWidth();
		}

		paddingTop = 0;
		paddingBottom = 0;
		// Applies when the grid clips part of the thumbnail. For a thumbnail 300 tall with 180
		// visible and a top at 100 in a 1920-tall container, paddingTop is 120.
		if (thumbView.getHeight() > startBounds.height()) {

			if (startBounds.top < (zoomImageBG.getHeight() / 2))
				paddingTop = thumbView.getHeight() - startBounds.height();
			else
				paddingBottom = thumbView.getHeight() - startBounds.height();
		}

		imgZoomAnim.setAlpha(1f);
		imgZoomAnim.setWidth(zoomViewWidth);
		imgZoomAnim.setHeight(RelativeLayout.LayoutParams.MATCH_PARENT);
		layDownloadImage.setVisibility(View.VISIBLE);
		layDownloadImage.setAlpha(1);
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(imgThumb).showImageForEmptyUri(imgThumb)
				.showImageOnFail(imgThumb).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.ARGB_8888).build();
		// The thumbnail shows while the full image loads and also if it fails. The grid is hidden
		// when loading starts.
		ImageLoader.getInstance().displayImage(imageUrl, imgZoomAnim,
				options, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						gridItems.setVisibility(View.GONE);
						txtNoMoreAvail.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});

		// Closing restores the grid, the thumbnail and the top bar, hides the image and video
		// views, and clears both delete listeners. Other code closes the view by calling
		// performClick here.
		imgZoomAnim.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				gridItems.setVisibility(View.VISIBLE);

				thumbView.setAlpha(1f);
				imgZoomAnim.setVisibility(View.INVISIBLE);
				videoPlayer.setVisibility(View.INVISIBLE);
				layDownloadImage.setVisibility(View.GONE);
				btnDownloadDeleteImage.setOnClickListener(null);
				btnDownloadDeleteVideo.setOnClickListener(null);
				layTopHome.setVisibility(View.VISIBLE);

			}
		});
	}

	/**
	 * Uses the same fitting as the image zoom, but playback is set up only when the thumbnail load
	 * completes. The old click listener is removed first, so a leftover listener from an earlier
	 * zoom cannot fire until the new one is set at the end.
	 */
	private void zoomVideoFromThumb(final ImageView thumbView,
			final BitmapDrawable imgThumb, final String imageUrl,
			final String videoUrl) {

		imgZoomAnim.setOnClickListener(null);
		layTopHome.setVisibility(View.GONE);
		if (imgThumb.getBitmap() == null)
			return;
		zoomImageBG.setVisibility(View.VISIBLE);
		imgZoomAnim.setImageDrawable(imgThumb);
		imgZoomAnim.setVisibility(View.VISIBLE);
		btnDownloadDeleteVideo.setEnabled(true);
		btnDownloadDeleteVideo.setImageResource(R.drawable.btn_delete_center);
		btnDownloadDeleteVideo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				new AlertDialog.Builder(activity)
						.setTitle("Delete Video")
						.setMessage(
								"Are you sure you want to delete this video?")
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// continue with delete
										File file = new File(imageUrl
												.substring(6));
										Log.e(getClass().getSimpleName(),
												file.getAbsolutePath() + " "
														+ file.exists());
										file.delete();
										activity.getContentResolver()
												.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
														"_data=?",
														new String[] { file.getAbsolutePath() });
										
										file = new File(videoUrl);
										file.delete();
										activity.getContentResolver()
												.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
														"_data=?",
														new String[] { file.getAbsolutePath() });
										Log.e(getClass().getSimpleName(),
												file.getAbsolutePath() + " "
														+ file.exists());
										// Set so the guarded branch of the close listener runs.
										isTouchThumb =true;
										imgZoomAnim.performClick();
										scaneFiles();

									}
								})
						.setNegativeButton(android.R.string.no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// do nothing
									}
								}).setIcon(android.R.drawable.ic_dialog_alert)
						.show();

			}
		});

		final Rect startBounds = new Rect();
		final Rect finalBounds = new Rect();
		final Point globalOffset = new Point();

		thumbView.getGlobalVisibleRect(startBounds);
		zoomImageBG.getGlobalVisibleRect(finalBounds, globalOffset);
		startBounds.offset(-globalOffset.x, -globalOffset.y);
		finalBounds.offset(-globalOffset.x, -globalOffset.y);

		float widthRatio = (float) startBounds.width() / finalBounds.width();
		float widthDiff = (finalBounds.width() * widthRatio)
				- startBounds.width();

		widthDiff /= 2;
		startBounds.left -= widthDiff;
		startBounds.right += widthDiff;

		float heightRatio = (float) startBounds.height() / finalBounds.height();
		float heightDiff = (finalBounds.height() * heightRatio)
				- startBounds.height();

		heightDiff /= 2;
		startBounds.top -= heightDiff;
		startBounds.bottom += heightDiff;

		thumbView.setAlpha(0f);
		zoomImageBG.setVisibility(View.VISIBLE);
		int zoomViewWidth = 0;
		int zoomViewHeight = 0;
		float rootRetio = (zoomImageBG.getWidth() * 1.0f)
				/ (zoomImageBG.getHeight());
		float imgRatio = (imgThumb.getBitmap().getWidth() * 1.0f)
				/ (imgThumb.getBitmap().getHeight());
		if (rootRetio > imgRatio) {
			zoomViewHeight = zoomImageBG.getHeight();
			zoomViewWidth = (imgThumb.getBitmap().getWidth() * zoomViewHeight)
					/ imgThumb.getBitmap().getHeight();
		} else {
			zoomViewWidth = zoomImageBG.getWidth();
			zoomViewHeight = (zoomViewWidth * imgThumb.getBitmap().getHeight())
					/ imgThumb.getBitmap().getWidth();
		}

		paddingTop = 0;
		paddingBottom = 0;
		if (thumbView.getHeight() > startBounds.height()) {

			if (startBounds.top < (zoomImageBG.getHeight() / 2))
				paddingTop = thumbView.getHeight() - startBounds.height();
			else
				paddingBottom = thumbView.getHeight() - startBounds.height();
		}

		imgZoomAnim.setAlpha(1f);
		imgZoomAnim.setWidth(zoomViewWidth);
		imgZoomAnim.setHeight(RelativeLayout.LayoutParams.MATCH_PARENT);
		// Unlike the image view, the alpha of this layout is not reset here.
		layDownloadVideo.setVisibility(View.VISIBLE);

		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(imgThumb).showImageForEmptyUri(imgThumb)
				.showImageOnFail(imgThumb).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.ARGB_8888).build();
		ImageLoader.getInstance().displayImage(imageUrl, imgZoomAnim,
				options, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						// The spinner stays up until the video shows frames or the view closes.
						gridItems.setVisibility(View.GONE);
						txtNoMoreAvail.setVisibility(View.GONE);
						progressBarVideo.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						txtNoMoreAvail.setVisibility(View.GONE);

						// The VideoView is stretched to fill its parent before the video URI is
						// set.
						videoPlayer.setVisibility(View.VISIBLE);
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoPlayer
								.getLayoutParams();
						params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
						params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
						videoPlayer.setLayoutParams(params);
						videoPlayer.invalidate();

						final MediaController mediaController = new MediaController(
								getActivity());

						videoPlayer
								.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
									@Override
									public void onPrepared(MediaPlayer mp) {
										// VideoView holds the start call made after setVideoURI
										// until preparation ends, and this call starts playback
										// when it does.
										videoPlayer.start();

										mediaController
												.setAnchorView(videoPlayer);

										mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

											@Override
											public void onCompletion(
													MediaPlayer mp) {
												// Rewinds to the start at the end of playback
												// without starting again.
												videoPlayer.seekTo(0);

											}
										});

										// The first size report hides the overlay thumbnail and
										// the spinner. setProgressVis polls for the same outcome.
										mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

											@Override
											public void onVideoSizeChanged(
													MediaPlayer mp, int width,
													int height) {
												imgZoomAnim
														.setVisibility(View.GONE);
												progressBarVideo
														.setVisibility(View.GONE);
											}
										});
										setProgressVis();
										// A VideoView background is drawn over the video surface,
										// so it has to be cleared for frames to show.
										videoPlayer.setBackgroundColor(Color.TRANSPARENT);
									}
								});
						videoPlayer
								.setOnErrorListener(new MediaPlayer.OnErrorListener() {

									@Override
									public boolean onError(MediaPlayer mp,
											int what, int extra) {
										Toast.makeText(activity,
												"Can't play, Video may corrupted!",
												Toast.LENGTH_LONG).show();
										File videoFile = new File(videoUrl);
										Log.e("Video on Corrupted", videoFile.exists()+"");
										// Returning true marks the error as handled, so
										// MediaPlayer does not also call the completion listener.
										// Only a file the player reports as malformed is deleted,
										// with its thumbnail and its media store row; any other
										// error keeps the user's video.
										if (extra == MediaPlayer.MEDIA_ERROR_MALFORMED) {
											videoFile.delete();
											new File(imageUrl.substring(6)).delete();
											activity.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
													"_data=?", new String[] { videoFile.getAbsolutePath() });
										}
										
										// Every error closes the player view.
										isTouchThumb = true;
										imgZoomAnim.performClick();
										return true;
									}
								});
						videoPlayer.setMediaController(mediaController);
						videoPlayer.setVideoURI(Uri.parse(videoUrl));
						videoPlayer.requestFocus();
						videoPlayer.start();

					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});

		// A user tap does nothing while isTouchThumb is false. Code that closes the video sets it
		// to true before calling performClick.
		imgZoomAnim.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isTouchThumb) {
					
					// Stops playback, and the visibility changes below return the screen to the
					// grid.
					videoPlayer.stopPlayback();
					progressBarVideo.setVisibility(View.GONE);
					videoPlayer.setVisibility(View.INVISIBLE);
					gridItems.setVisibility(View.VISIBLE);
					
					thumbView.setAlpha(1f);
					imgZoomAnim.setVisibility(View.INVISIBLE);
					videoPlayer.setVisibility(View.INVISIBLE);
					imgZoomAnim.invalidate();
					layDownloadVideo.setVisibility(View.GONE);
					btnDownloadDeleteImage.setOnClickListener(null);
					btnDownloadDeleteVideo.setOnClickListener(null);
					layTopHome.setVisibility(View.VISIBLE);
					
					isTouchThumb = false;
				}
			}
		});
	}

	MediaController mediaController;
	VideoView videoPlayer;
	/**
	 * Millisecond position saved in onPause; 0 means nothing to continue.
	 */
	int stopPosition;
	LinearLayout layDownloadVideo;

	// Polls until playback has actually started, then hides the thumbnail and progress.
	void setProgressVis() {
		// Re-posts itself every 300 ms until the position passes 1 ms. The Handler uses the looper
		// of the calling thread, which is the main thread when called from onPrepared.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (videoPlayer.getCurrentPosition() > 1) {
					imgZoomAnim.setVisibility(View.GONE);
					progressBarVideo.setVisibility(View.GONE);
				} else
					setProgressVis();
			}
		}, 300);
	}

	/**
	 * Uses the physical horizontal density xdpi divided by 160, not the density scale. For
	 * example, xdpi 320 and 10 dp give 20 px.
	 */
	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = activity.getResources()
				.getDisplayMetrics();
		int px = Math
				.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
		return px;
	}

	@Override
	public void onDownloadFinished(String uriString) {
		
	}

	/**
	 * Rescans whenever it is asked to scan.
	 */
	@Override
	public void onScanFile() {
		scaneFiles();
		
	}

	/**
	 * Loads the image, writes it as PNG to .temp/temp_share.png under root and opens a share
	 * chooser with request code 999. Each run overwrites the same file, and the spinner shows
	 * meanwhile.
	 */
	public class ShareMedia extends AsyncTask<Void, Void, Void> {

		Bitmap bm;
		File file;
		String imageUri;

		public ShareMedia(String imageUri) {
			this.imageUri = imageUri;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBarVideo.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// These options have no placeholders, so a failed load leaves bm null.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
			.bitmapConfig(Bitmap.Config.ARGB_8888).build();
			// loadImageSync runs here, off the UI thread. If the image cannot be loaded or
			// written, onPostExecute shares nothing.
			bm = ImageLoader.getInstance().loadImageSync(imageUri, options);
			if (bm == null)
				return null;

			// The mkdirs results are ignored; a folder that cannot be made shows up as a write
			// exception below.
			Uttil.root.mkdirs();
			final File myDir = new File(Uttil.root + "/.temp");
			myDir.mkdirs();

			final String fname = "temp_share.png";
			file = new File(myDir, fname);
			// Any earlier shared file is removed before writing.
			if (file.exists())
				file.delete();
			try {
				FileOutputStream out = new FileOutputStream(file);
				// PNG is lossless, so the quality value 100 has no effect.
				bm.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
				out.close();

			} catch (Exception e) {
				e.printStackTrace();
				// Clearing bm makes onPostExecute treat a failed write like a failed load.
				bm = null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// On failure, only the button and spinner are restored.
			if (bm == null) {
				btnRepost.setEnabled(true);
				progressBarVideo.setVisibility(View.GONE);
				return;
			}
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/png");
			share.putExtra(Intent.EXTRA_STREAM,
					Uri.parse("file:///" + file.getAbsolutePath()));
			// The button and spinner are reset right after launch, and again in onActivityResult.
			// bm is dropped so the bitmap is not kept.
			startActivityForResult(Intent.createChooser(share, "Repost Image"),999);
			btnRepost.setEnabled(true);
			progressBarVideo.setVisibility(View.GONE);
			bm = null;

		}

	}
	
}
