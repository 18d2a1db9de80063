/*
 * Draws a 270-degree arc whose start angle and colour are taken from the uptime clock, and asks
 * for a redraw on every animation frame while shown. No animator or stored angle drives the spin.
 */
package com.selnevia.customview.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Indeterminate progress: an arc that spins while the view is visible and steps to the next
 * colour of its scheme on every turn.
 */
public class CircleProgressBar extends View {

	private static final long TURN_MILLIS = 1000;
	private int[] colors = { Color.DKGRAY };
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public CircleProgressBar(Context context) {
		this(context, null);
	}

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setColorSchemeColors(int... colors) {
		this.colors = colors;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		long time = SystemClock.uptimeMillis();
		// The stroke is a tenth of the shorter side, at least 2 pixels, and the oval is inset by
		// it so the round caps stay inside the view.
		float stroke = Math.max(2, Math.min(getWidth(), getHeight()) / 10f);
		paint.setStrokeWidth(stroke);
		// At 2500 ms with three colours the index is 2500/1000 % 3 = 2, and the start angle is
		// 360*500/1000 = 180.
		paint.setColor(colors[(int) (time / TURN_MILLIS % colors.length)]);
		oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
		canvas.drawArc(oval, 360f * (time % TURN_MILLIS) / TURN_MILLIS, 270, false, paint);
		// The redraw loop stops while the view is hidden and starts again on its next draw.
		if (isShown())
			postInvalidateOnAnimation();
	}
}
