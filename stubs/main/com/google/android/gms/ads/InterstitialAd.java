/* Stand-in for the ad SDK's interstitial, which is not served here: it never loads an ad. */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private final AdLoader mLoader = new AdLoader();

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        mLoader.load();
    }

    public void setAdListener(AdListener listener) {
        mLoader.listener = listener;
    }

    /**
     * Always false; the SDK's is true once loaded.
     */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
