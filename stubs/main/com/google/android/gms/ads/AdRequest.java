/* Stand-in for the ad SDK, which is not served here: a request carries nothing. */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }

    /** No ad is ever served: reports the failure on the main looper to the listener set by then. */
    static void fail(final AdSource source) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (source.listener() != null)
                    source.listener().onAdFailedToLoad(ERROR_CODE_NO_FILL);
            }
        });
    }

    interface AdSource {
        AdListener listener();
    }
}
