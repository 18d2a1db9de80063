/*
 * Lets the user paste a media link, takes its last path segment as a short code and fetches that
 * one media item in the background. The paste button stores the code in a field and shows the
 * pasted text. The next button checks the shown text and starts GetMedia, which builds the request
 * URL, clears the code, parses the JSON with Gson and wraps the result in a one-item MediaResp.
 * When that list is not empty, the item is handed to the host MainActivity for download. A third
 * button opens an external app by package name.
 */
package com.selnevia.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.zaltefen.selnevia.MainActivity;
import com.bribedor.selnevia.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.selnevia.comman.Uttil;
import com.selnevia.customview.AutoResizeTextView;
import com.selnevia.customview.progressbar.CircleProgressBar;
import com.selnevia.webservices.MediaResp;
import com.selnevia.webservices.ShortCodeMediaResp;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SaveMediaFragment extends BaseFragment implements View.OnClickListener {
	View baseView;
	ImageButton btnOpenInstagram, btnPasteLink, btnNext;
	AutoResizeTextView tvUrl;
	CircleProgressBar progressBar;
	/**
	 * Base URL prefix; the request is this value, then the short code, then an access_token query
	 * parameter.
	 */
	private static String SELECTED_URL = Uttil.SHORTCODE;
	/**
	 * Set by the paste button and cleared once GetMedia has built its URL, so each fetch needs a
	 * fresh paste; null means there is nothing to fetch.
	 */
	String shortCode;
	/**
	 * Last parsed response, written on the background thread in doInBackground.
	 */
	ShortCodeMediaResp mediaRespdata;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		baseView = inflater.inflate(R.layout.fragment_save_media, container,
				false);
		btnOpenInstagram = (ImageButton) baseView
				.findViewById(R.id.btnopeninstagram);
		btnPasteLink = (ImageButton) baseView.findViewById(R.id.btnpaste);
		btnNext = (ImageButton) baseView.findViewById(R.id.btnnext);
		tvUrl = (AutoResizeTextView) baseView.findViewById(R.id.tvurl);
		progressBar = (CircleProgressBar) baseView
				.findViewById(R.id.progLoading);
		progressBar.setColorSchemeColors(Color.parseColor("#BD2D2D"),
				Color.parseColor("#EDB526"), Color.parseColor("#64A828"),
				Color.parseColor("#2677AD"));
		progressBar.setVisibility(View.GONE);
		tvUrl.setEnableSizeCache(true);
		tvUrl.setTextSize(400);
		// Queued until the view has been laid out so getHeight is real; the minimum text size
		// becomes the height minus 10, e.g. 110 for a view 120 high.
		tvUrl.post(new Runnable() {

			@Override
			public void run() {
				tvUrl.setMinTextSize(tvUrl.getHeight() - 10);
				tvUrl.reAdjust();
			}
		});

		btnOpenInstagram.setOnClickListener(this);
		btnPasteLink.setOnClickListener(this);
		btnNext.setOnClickListener(this);

		return baseView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnopeninstagram:
			// openApp returns false both when no launch intent exists and when starting it throws,
			// and either case shows the toast.
			if (!openApp(getActivity(), "com.instagram.android")) {
				Uttil.makeToast("Instagram is Not Installed!");
			}
			break;
		case R.id.btnpaste:
			ClipboardManager clipboard = (ClipboardManager) getActivity()
					.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = clipboard.getPrimaryClip();
			Log.e(getClass().getSimpleName(), "btnpaste");
			// getPrimaryClip returns null when the clipboard is empty, which gets the same toast
			// as a clip without text.
			if (clip != null) {
				ClipData.Item item = clip.getItemAt(0);
				Log.e(getClass().getSimpleName(),
						"clip != null :" + item.getText());

				// clip items without text (e.g. a URI) return null here
				CharSequence text = item.getText();
				String pasteUri = text != null ? text.toString() : null;
				if (pasteUri != null) {
					tvUrl.setText(pasteUri);
					// String.split drops trailing empty strings, so a link ending in a slash still
					// yields its last real segment: a/p/XYZ/ splits to [a, p, XYZ] and gives the
					// code XYZ.
					String[] splitArrey = pasteUri.split("/");
					// Text made only of slashes splits to an empty array and leaves shortCode
					// unchanged; text with no slash becomes the code whole.
					if (splitArrey != null && splitArrey.length > 0) {
						for (int i = 0; i < splitArrey.length; i++) {
							Log.e(getClass().getSimpleName(), i + " : "
									+ splitArrey[i]);
						}
						shortCode = splitArrey[splitArrey.length - 1];
					}
				} else {
					Uttil.makeToast("No URL to paste, please copy the instagram link first.");
				}
			} else {
				Uttil.makeToast("No URL to paste, please copy the instagram link first.");
			}
			break;
		case R.id.btnnext:
			// The link is judged by whether the displayed text contains the word instagram, not by
			// shortCode; on failure the text is cleared and no request starts.
			if (shortCode != null
					&& !tvUrl.getText().toString().contains("instagram")) {
				Uttil.makeToast("Please enter valid instagram link.");
				tvUrl.setText("");
				break;
			}
			if (shortCode != null) {
				new GetMedia().execute();
			} else {
				Uttil.makeToast("Please Paste URL first.");
			}
			break;
		}
	}

	/**
	 * getLaunchIntentForPackage returns null when the package is not installed or has no launcher
	 * entry; any exception from startActivity is also reported as false.
	 */
	public boolean openApp(Context context, String packageName) {
		PackageManager manager = context.getPackageManager();
		try {
			Intent i = manager.getLaunchIntentForPackage(packageName);
			if (i == null) {
				return false;
			}
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			context.startActivity(i);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onScanFile() {
	}

	@Override
	public void onDownloadFinished(String path) {
	}

	/**
	 * Runs one fetch: onPreExecute and onPostExecute touch the views on the UI thread, while
	 * doInBackground makes the network call and fills mediaResp.
	 */
	class GetMedia extends AsyncTask<Void, Void, Void> {
		MediaResp mediaResp;

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
			tvUrl.setText("");
			// A fresh container for each run; its list stays empty if the fetch fails, and
			// onPostExecute treats that as the failure signal.
			mediaResp = new MediaResp();
			mediaResp.data = new ArrayList<MediaResp.Data>();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				HttpClient httpclient = new DefaultHttpClient(Uttil.httpParams);
				HttpGet httpget = new HttpGet(SELECTED_URL + shortCode
						+ "?access_token="
						+ Uttil.sessionStore.getInstaAccessToken());
				// Cleared right after the URL is built, so a later Next press without a new paste
				// shows the paste prompt instead of fetching again.
				shortCode = null;
				HttpResponse response = httpclient.execute(httpget);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();

				Reader reader = new InputStreamReader(is);
				GsonBuilder gsonBuilder = new GsonBuilder();
				Gson gson = gsonBuilder.create();
				mediaRespdata = gson.fromJson(reader, ShortCodeMediaResp.class);
				mediaResp.data.add(mediaRespdata.data);
				
			} catch (Exception ex) {
				// Any failure, such as a network error or an empty body that leaves mediaRespdata
				// null before the add, is only logged, and the list stays empty.
				ex.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			progressBar.setVisibility(View.GONE);
			super.onPostExecute(result);
			// The host activity must be a MainActivity; the single item sits at index 0 of the
			// wrapper.
			if(!mediaResp.data.isEmpty()){
				((MainActivity) getActivity()).downloadMedia(mediaResp, 0, true);
			}
		}
	}
}
