/*
 * Feeds a grid with one cell per MediaResp.data entry, sizing the image to the screen width and
 * loading it through the shared ImageLoader. The image source is chosen per cell: a file saved on
 * disk when the item is marked saved, otherwise a full-size bitmap already in memory, otherwise
 * the thumbnail URL. getUrl also replaces the options field that loadImage then passes to the
 * loader, so the two must run in that order. In multi-select mode a checkbox per unsaved item
 * records choices in items_checked, whose indexes match data positions.
 */
package com.selnevia.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zaltefen.selnevia.Splash;
import com.bribedor.selnevia.R;
import com.selnevia.comman.Uttil;
import com.selnevia.customview.progressbar.CircleProgressBar;
import com.selnevia.webservices.MediaResp;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class GridAdapter extends BaseAdapter {
	Context context;
	MediaResp mediaResp;
	static int height;
	static int width;
	/**
	 * One entry per data position, all false at first; read and written by position, so it must
	 * stay at least as long as the data while multi-select is on.
	 */
	private List<Boolean> items_checked;
	public boolean isMultiSelect;
	private LayoutInflater inflater;
	/**
	 * Replaced by getUrl before every load, so it holds the options for the cell loaded most
	 * recently.
	 */
	DisplayImageOptions options;

	public GridAdapter(Context context, MediaResp mediaResp) {
		this.context = context;
		this.mediaResp = mediaResp;
		items_checked = new ArrayList<Boolean>();
		for (MediaResp.Data data : mediaResp.data) {
			items_checked.add(false);
		}
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mediaResp.data.size();
	}

	@Override
	public Object getItem(int position) {
		// The grid gets its content from getView alone; these placeholder results are not used by
		// anything in this adapter.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public void notifyDataSetChanged() {
		// In multi-select, positions added since the last refresh get false entries and existing
		// choices are kept; leaving multi-select empties the list altogether.
		if (isMultiSelect) {
			for (int i = items_checked.size(); i < mediaResp.data.size(); i++) {
				items_checked.add(false);
			}
		} else {
			clearChoice();
		}
		super.notifyDataSetChanged();
	}

	public void clearChoice() {
		items_checked.clear();
	}

	@Override
	public View getView(final int location, View convertView, ViewGroup parent) {
		final ImageView imgsub1;
		final ImageView imagePlay;
		final CircleProgressBar progressBar;
		final CheckBox checkbox;
		ImageView imgsaved;
		try {
			View view = convertView;
			if (view == null) {
				// Inflated views are reused as convertView, so every visibility and checked state
				// below is set on each call rather than left from a previous position.
				view = inflater.inflate(R.layout.griditem, null);
			}
			convertView = view;
			imgsub1 = (ImageView) view.findViewById(R.id.imgsub1);
			imagePlay = (ImageView) view.findViewById(R.id.imageplay);
			progressBar = (CircleProgressBar) view.findViewById(R.id.itemprogress);
			
			// The progress bar cycles through these four colours.
			progressBar.setColorSchemeColors(Color.parseColor("#BD2D2D"), Color.parseColor("#EDB526"), Color.parseColor("#64A828"),Color.parseColor("#2677AD"));
			checkbox = (CheckBox) view
					.findViewById(R.id.checkbox);
			imgsaved = (ImageView) view.findViewById(R.id.imgsaved);
			RelativeLayout.LayoutParams params;
			params = (RelativeLayout.LayoutParams) imgsub1.getLayoutParams();
			// Cells are square with side width / (columns + 0.5); with Splash.width 1080 and 3
			// columns that is 1080 / 3.5 = 308.57, cut to 308. Splash.width is only set once
			// Splash has been created.
			params.height = params.width = (int) ((Splash.width / (context.getResources().getInteger(
					R.integer.NumOfCol) + .5)));
			imgsub1.setLayoutParams(params);
			params = (RelativeLayout.LayoutParams) imagePlay.getLayoutParams();
			// The play icon is a quarter of the unrounded side: 308.57 / 4 = 77.14, cut to 77.
			params.height = params.width = (int) ((Splash.width / (context.getResources().getInteger(
					R.integer.NumOfCol) + .5)) / 4);
			imagePlay.setLayoutParams(params);

			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// The listener captures this call's position, so a reused view writes to the
					// position it was last bound to.
					items_checked.set(location, isChecked);

				}
			});

			// A play icon marks entries that have videos.
			if (mediaResp.data.get(location).videos == null) {
				imagePlay.setVisibility(View.GONE);
			} else {
				imagePlay.setVisibility(View.VISIBLE);
			}

			if (isMultiSelect && !mediaResp.data.get(location).isSaved) {
				checkbox.setVisibility(View.VISIBLE);
				// The checked state is set on every bind, because a reused view keeps the checked
				// state of its previous position.
				if (items_checked.get(location) != null
						&& items_checked.get(location).booleanValue()) {
					checkbox.setChecked(true);
				} else {
					checkbox.setChecked(false);
				}
			} else {
				checkbox.setVisibility(View.GONE);
			}

			loadImage(location, imgsub1, progressBar, imgsaved);
		} catch (OutOfMemoryError e) {
			Uttil.makeToast("Low Memory, Restart App.");
		} catch (Exception e) {

			e.printStackTrace();
		}
		return convertView;
	}

	void loadImage(final int location, final ImageView imgsub1,
			final CircleProgressBar progressBar, final ImageView imgsaved) {
		final String imageUrl;

		imageUrl = getUrl(location, imgsaved);
		ImageLoader.getInstance().displayImage(imageUrl, imgsub1, options,
				new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						try {
							// The spinner shows only while the thumbnail URL is loading; a cached
							// full-size image or a saved file shows its placeholder or file with
							// no spinner, and any failure reading the thumbnail path hides it.
							if (imageUrl.equals(mediaResp.data.get(location).images.thumbnail.url)) {
								progressBar.setVisibility(View.VISIBLE);
							} else {
								progressBar.setVisibility(View.GONE);
							}
						} catch (Exception e) {
							progressBar.setVisibility(View.GONE);
						}

					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						// A saved item that fails to load is treated as missing: the flag is
						// cleared, the file removed, and loadImage runs again, now taking the
						// remote branch of getUrl.
						if (mediaResp.data.get(location).isSaved) {
							mediaResp.data.get(location).isSaved = false;
							deleteMedia(imageUrl);
							loadImage(location, imgsub1, progressBar,
									imgsaved);
						} else {
							progressBar.setVisibility(View.GONE);
						}
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						progressBar.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
				});
	}

	void deleteMedia(String path) {
		File f = new File(path.substring(6));
		Log.e(getClass().getSimpleName(), f.getAbsolutePath() + " "
				+ f.exists());
		f.delete();
	}

	String getUrl(final int location, ImageView imgsaved) {
		final String imageUrl;
		// For a saved item the file is looked up on disk: entries with videos keep their image in
		// the .thumb subfolder, others in Uttil.root.
		if (mediaResp.data.get(location).isSaved) {
			File saveFolder;
			if (mediaResp.data.get(location).images != null) {
				imgsaved.setVisibility(View.VISIBLE);
			} else {
				imgsaved.setVisibility(View.GONE);
			}
			options = new DisplayImageOptions.Builder().cacheInMemory(true)
					.cacheOnDisk(true).considerExifParams(true)
					.bitmapConfig(Bitmap.Config.ARGB_8888).build();
			if (mediaResp.data.get(location).videos != null) {
				saveFolder = new File(Uttil.root.getAbsolutePath() + "/.thumb");
			} else {
				saveFolder = Uttil.root;
			}
			String[] fname = saveFolder.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					// Matching on id followed by a dot means id 42 matches 42.jpg but not 420.jpg;
					// when several match, the first name listed is used.
					return filename.startsWith(mediaResp.data.get(location).id + ".");
				}
			});
			if (fname != null && fname.length > 0) {
				imageUrl = "file://" + saveFolder.getAbsolutePath() + "/"
						+ fname[0];
			} else if (mediaResp.data.get(location).images != null) {
				imageUrl = mediaResp.data.get(location).images.standard_resolution.url;
			} else {
				// a saved file listed by a scan and gone since: there is nothing to show
				imageUrl = null;
			}
		} else {
			imgsaved.setVisibility(View.GONE);

			// Looks for a full-size bitmap of this entry already held in the loader's memory
			// cache.
			List<Bitmap> cacheKey = MemoryCacheUtils
					.findCachedBitmapsForImageUri(
							mediaResp.data.get(location).images.standard_resolution.url,
							ImageLoader.getInstance().getMemoryCache());

			// When one is cached, the full-size URL is loaded and that bitmap is shown as the
			// placeholder, so the cell does not drop to a lower-quality image while it loads.
			if (cacheKey != null && cacheKey.size() > 0) {
				imageUrl = mediaResp.data.get(location).images.standard_resolution.url;
				Drawable draw = new BitmapDrawable(context.getResources(),
						cacheKey.get(0));
				options = new DisplayImageOptions.Builder()
						.showImageOnLoading(draw).showImageForEmptyUri(draw)
						.showImageOnFail(draw).cacheInMemory(true)
						.cacheOnDisk(true).considerExifParams(true)
						.bitmapConfig(Bitmap.Config.ARGB_8888).build();
			} else {
				options = new DisplayImageOptions.Builder()
						.showImageOnLoading(R.drawable.loadingimage)
						.showImageForEmptyUri(R.drawable.loadingimage)
						.showImageOnFail(R.drawable.loadingimage)
						.cacheInMemory(true).cacheOnDisk(true)
						.considerExifParams(true)
						.bitmapConfig(Bitmap.Config.ARGB_8888).build();
				// Without a cached copy, the smaller thumbnail is loaded behind a generic loading
				// image.
				imageUrl = mediaResp.data.get(location).images.thumbnail.url;
			}
		}
		return imageUrl;
	}

	public List<Boolean> getCheckedList() {
		// The adapter's own list is returned, so changes made through it show up in the adapter.
		return items_checked;
	}
}
