/*
 * Stand-in for Google Mobile Ads (not the real SDK): banner sizes.
 */
package com.google.android.gms.ads;

public class AdSize {
	/** Full width, 50 dp high. */
	public static final AdSize SMART_BANNER = new AdSize(-1, 50);

	final int width, height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
