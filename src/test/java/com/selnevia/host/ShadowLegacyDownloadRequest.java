package com.selnevia.host;

import android.app.DownloadManager;
import android.os.Environment;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Host set-up: for an app with legacy external storage (targetSdk 21), Android takes any public
 * folder as a download destination and makes it when it is missing; Robolectric's SDK 35 shadow
 * refuses every folder that is not a standard one.
 */
@Implements(DownloadManager.Request.class)
public class ShadowLegacyDownloadRequest extends ShadowDownloadManager.ShadowRequest {
	@RealObject
	DownloadManager.Request request;

	@Implementation
	protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
		File folder = Environment.getExternalStoragePublicDirectory(dirType);
		if (!folder.isDirectory() && !folder.mkdirs())
			throw new IllegalStateException("Unable to create directory: " + folder);
		setDestinationFromBase(folder, subPath);
		return request;
	}
}
