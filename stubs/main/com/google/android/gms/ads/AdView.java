/* Stand-in for the ad SDK's banner, which is not served here: it never loads an ad. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private final AdLoader mLoader = new AdLoader();

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The request is ignored; the SDK banner would fetch one.
     */
    public void loadAd(AdRequest request) {
        mLoader.load();
    }

    public void setAdListener(AdListener listener) {
        mLoader.listener = listener;
    }
}
