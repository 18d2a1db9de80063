/*
 * Stand-in for Google Mobile Ads (not the real SDK): a banner view that reports loaded once its
 * request has been made (posted on the main looper) and shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
	private AdListener adListener;
	private AdSize adSize;
	private String adUnitId;
	private boolean destroyed;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (destroyed || adListener == null)
					return;
				if (adUnitId == null || adSize == null)
					adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
				else
					adListener.onAdLoaded();
			}
		});
	}

	/** As wide as it is let be, and as high as its ad size. */
	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int height = (int) (adSize.height * getResources().getDisplayMetrics().density);
		setMeasuredDimension(MeasureSpec.getSize(widthSpec), resolveSize(height, heightSpec));
	}

	public void destroy() {
		destroyed = true;
	}
}
