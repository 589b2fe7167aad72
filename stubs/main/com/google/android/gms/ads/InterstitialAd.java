/* Stand-in for the ad SDK's interstitial, which is not served here: it never loads an ad. */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd implements AdRequest.AdSource {
    private AdListener mListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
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

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
