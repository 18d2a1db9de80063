/*
 * Shows the help layout and gives the BaseFragment hooks no behaviour: back returns false, and
 * scan and download-finished events are ignored.
 */
package com.selnevia.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bribedor.selnevia.R;

/**
 * Help screen: how to use the app.
 */
public class HelpFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container.
		return inflater.inflate(R.layout.fragment_help, container, false);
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
}
