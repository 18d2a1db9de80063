package com.selnevia.host;

import android.os.Environment;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Host set-up: as on Android, a public directory lies under external storage, even when its name
 * starts with "/" (Robolectric's SDK 35 shadow puts "/Selnevia/" at the filesystem root).
 */
@Implements(Environment.class)
public class ShadowLegacyEnvironment extends ShadowEnvironment {

	@Implementation
	protected static File getExternalStoragePublicDirectory(String type) {
		return new File(Environment.getExternalStorageDirectory(), type);
	}
}
