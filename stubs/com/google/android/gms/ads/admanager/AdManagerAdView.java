package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the Mobile Ads SDK's AdManagerAdView, the banner slot that layouts declare and
 * TideDetailActivity looks up: an empty view that shows no ad.
 */
public class AdManagerAdView extends View {

    public AdManagerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** No ad, so the slot takes no room. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always zero size, unlike the real view, which loads and shows an ad.
        setMeasuredDimension(0, 0);
    }
}
