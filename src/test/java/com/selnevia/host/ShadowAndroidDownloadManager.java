package com.selnevia.host;

import android.app.DownloadManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Host set-up: Android numbers downloads from 1 (the app takes 0 for "none"); Robolectric's
 * DownloadManager numbers them from 0.
 */
@Implements(DownloadManager.class)
public class ShadowAndroidDownloadManager extends ShadowDownloadManager {

	@Implementation
	@Override
	protected long enqueue(DownloadManager.Request request) {
		long id = super.enqueue(request);
		if (id == 0) {
			remove(id);
			id = super.enqueue(request);
		}
		return id;
	}
}
