/* Stand-in for the ad SDK's loading, which is not served here: no ad is ever served. */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

class AdLoader {
    AdListener listener;

    /** Reports the failure on the main looper to the listener set by then. */
    void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }
}
