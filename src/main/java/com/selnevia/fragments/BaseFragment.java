/*
 * Abstract fragment base declaring back-press, file-scan and download-finished callbacks that each
 * subclass must implement.
 */
package com.selnevia.fragments;

import android.support.v4.app.Fragment;

/**
 * 
 * BaseFragment base for all Fragment
 * 
 */
public abstract class BaseFragment extends Fragment {

	public abstract boolean onBackPressed();

	public abstract void onScanFile();

	public abstract void onDownloadFinished(String path);
}
