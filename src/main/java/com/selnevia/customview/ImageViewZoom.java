/*
 * Adds an ImageView whose size and vertical padding are set from float values in pixels, such as
 * values from an animation. Each setter truncates its value to an int, so 12.7 becomes 12. The
 * size setters change the existing layout params, so the view must have layout params before they
 * are called.
 */
package com.selnevia.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ImageViewZoom extends ImageView {

    public ImageViewZoom(Context context) {
        super(context);
    }

    public ImageViewZoom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewZoom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressLint("NewApi")
    public ImageViewZoom(Context context, AttributeSet attrs, int defStyleAttr,
                         int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setSize(float f) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // Width and height get the same value, which makes the view square.
        params.height = params.width = (int) f;
        setLayoutParams(params);
        invalidate();
    }

    public void setWidth(float f) {
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = (int) f;
        setLayoutParams(params);
    }

    public void setHeight(float f) {
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = (int) f;
        setLayoutParams(params);
    }

    public void setPaddingTop(float f) {
        // Left and right padding are reset to 0 and the bottom padding is kept; setPaddingBottom
        // does the same with the top padding.
        setPadding(0, (int) f, 0, getPaddingBottom());
    }

    public void setPaddingBottom(float f) {
        setPadding(0, getPaddingTop(), 0, (int) f);
    }
}
