/*
 * Settings screen whose five buttons open a store review page, a social page and a more-apps page
 * through view intents, show an Instabug feedback popup, or log out. The SessionStore built in
 * onCreateView is used only by logout, which resets the stored session, restarts at Splash and
 * closes the current activity.
 */
package com.selnevia.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.zaltefen.selnevia.Splash;
import com.bribedor.selnevia.R;
import com.instabug.library.Instabug;
import com.selnevia.comman.SessionStore;

public class SettingFragment extends BaseFragment implements View.OnClickListener {
	View baseView;
	ImageButton btnReviewUs, btnLikeOnFb, btnMoreApp, btnReportABug, btnLogout;
	private SessionStore sessionStore;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		baseView = inflater
				.inflate(R.layout.fragment_setting, container, false);
		btnReviewUs = (ImageButton) baseView.findViewById(R.id.btnreviewus);
		btnLikeOnFb = (ImageButton) baseView.findViewById(R.id.btnlikeonfb);
		btnMoreApp = (ImageButton) baseView.findViewById(R.id.btnmoreapp);
		btnReportABug = (ImageButton) baseView.findViewById(R.id.btnreportabug);
		btnLogout = (ImageButton) baseView.findViewById(R.id.btnlogout);

		btnReviewUs.setOnClickListener(this);
		btnLikeOnFb.setOnClickListener(this);
		btnMoreApp.setOnClickListener(this);
		btnReportABug.setOnClickListener(this);
		btnLogout.setOnClickListener(this);
		sessionStore = new SessionStore(getActivity());
		return baseView;
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnreviewus:
			// The store link is the review_play string resource with this app's package name
			// appended.
			String url = getString(R.string.review_play)
					+ getActivity().getPackageName();
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			getActivity().startActivity(i);
			break;
		case R.id.btnlikeonfb:
			// Each link comes from a string resource; an ACTION_VIEW intent lets the system pick
			// the app that opens it.
			String url1 = getString(R.string.fb_link);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url1));
			startActivity(intent);
			break;
		case R.id.btnmoreapp:
			String url2 = getString(R.string.more_app_play);
			Intent intent1 = new Intent(Intent.ACTION_VIEW);
			intent1.setData(Uri.parse(url2));
			startActivity(intent1);
			break;
		case R.id.btnreportabug:
			// Popup colors are set before the sender is invoked so they apply to the popup it
			// shows.
			Instabug.getInstance().setFeedbackPopupColors(
					Color.parseColor("#FF008571"),
					Color.parseColor("#FF008571"), Color.GRAY);
			Instabug.getInstance().invokeFeedbackSender();
			break;
		case R.id.btnlogout:
			// The session is reset before Splash is started, so Splash sees the reset state.
			sessionStore.resetInstagream();
			Intent intent2 = new Intent(getActivity(), Splash.class);
			// CLEAR_TOP removes activities above an existing Splash, SINGLE_TOP reuses that
			// instance, and NEW_TASK starts a task when needed; finish then closes this screen's
			// activity.
			intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent2);
			getActivity().finish();
			break;
		}
	}

	@Override
	public void onScanFile() {
	}

	@Override
	public void onDownloadFinished(String path) {
	}
}
