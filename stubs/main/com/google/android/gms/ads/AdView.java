/* Stand-in for the ad SDK's banner, which is not served here: it never loads an ad. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements AdRequest.AdSource {
    private AdListener mListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        AdRequest.fail(this);
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    @Override
    public AdListener listener() {
        return mListener;
    }
}
