package com.ixbedor;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Facts about the device the app runs on.
 */
public class AISCommon {

	Context context;

	public AISCommon(Context context) {
		this.context = context;
	}

	/**
	 * The default display's size in pixels: { width, height }.
	 */
	public int[] getScreenSizeInPixels() {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(metrics);
		return new int[] { metrics.widthPixels, metrics.heightPixels };
	}
}
