/*
 * Sizes a TextView's text to the largest value that fits its padded box. Each change of box, text,
 * minimum or maximum calls reAdjust, which measures the box and then either reuses a cached size
 * or bisects between minTextSize and maxTextSize. The bisection tests each size with fits, which
 * lays the text out on a scratch StaticLayout using a copy of the view's paint. The cache is keyed
 * by text length and is cleared whenever the box or the maximum changes.
 */
package com.selnevia.customview;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView whose text shrinks until it fits the view's box. The size given with setTextSize is
 * the largest, setMinTextSize (pixels) the smallest.
 */
public class AutoResizeTextView extends TextView {

	private float maxTextSize;
	private float minTextSize;
	private boolean enableSizeCache;
	/**
	 * Fitted sizes by text length, for one box size.
	 */
	private final SparseArray<Float> sizeCache = new SparseArray<Float>();
	private final TextPaint testPaint = new TextPaint();

	public AutoResizeTextView(Context context) {
		this(context, null);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxTextSize = getTextSize();
	}

	public void setEnableSizeCache(boolean enable) {
		enableSizeCache = enable;
		sizeCache.clear();
	}

	public void setMinTextSize(float minTextSize) {
		this.minTextSize = minTextSize;
		reAdjust();
	}

	@Override
	public void setTextSize(float size) {
		// The unitless form is read as sp, the same unit TextView uses for it.
		setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}

	@Override
	public void setTextSize(int unit, float size) {
		// The maximum is stored in pixels, so fittedSize and the empty-box fallback can compare it
		// and apply it directly.
		maxTextSize = TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());
		sizeCache.clear();
		reAdjust();
	}

	/**
	 * Fits the text again to the view's current box.
	 */
	public void reAdjust() {
		int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
		// Before the first layout the box is zero, so the full size is applied until onSizeChanged
		// calls this again.
		if (width <= 0 || height <= 0) {
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
			return;
		}
		String text = getText().toString();
		// Two different texts of equal length share one cache entry.
		Float size = enableSizeCache ? sizeCache.get(text.length()) : null;
		if (size == null) {
			size = fittedSize(text, width, height);
			if (enableSizeCache)
				sizeCache.put(text.length(), size);
		}
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	/**
	 * The largest size from minTextSize to maxTextSize at which the text fits, by bisection.
	 */
	private float fittedSize(String text, int width, int height) {
		// If minTextSize exceeds the maximum, the range collapses to the maximum. With sizes 10 to
		// 40 and 40 too big, the gap halves 30, 15, 7.5, 3.75, 1.875, 0.94, 0.47, so six more fits
		// calls follow the first.
		float low = Math.min(minTextSize, maxTextSize), high = maxTextSize;
		if (fits(text, high, width, height))
			return high;
		while (high - low > 0.5f) {
			float mid = (low + high) / 2;
			if (fits(text, mid, width, height))
				low = mid;
			else
				high = mid;
		}
		// low is the last size that fit, or the minimum if none did, even when the minimum itself
		// still overflows.
		return low;
	}

	private boolean fits(String text, float size, int width, int height) {
		// Copying the view's paint keeps typeface and style, while the scratch paint leaves the
		// view's own paint untouched.
		testPaint.set(getPaint());
		testPaint.setTextSize(size);
		StaticLayout layout = new StaticLayout(text, testPaint, width,
				Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
		int maxLines = getMaxLines();
		// A max-lines value of zero or less counts as no line limit.
		return layout.getHeight() <= height && (maxLines <= 0 || layout.getLineCount() <= maxLines);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw || h != oldh) {
			sizeCache.clear();
			reAdjust();
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// TextView's constructor can set text before this class's field initializers run, and at
		// that point testPaint is still null.
		if (testPaint != null)
			reAdjust();
	}
}
