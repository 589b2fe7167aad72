/*
 * Shows a splash layout while an interstitial ad loads, then opens DrawerActivity and finishes
 * itself. A load failure and a closed ad both post the shared runnable with a 200 ms delay. A
 * successful load shows the ad first, so the move waits until the user closes it.
 */
package prirenor.nnb.mediadev.videoplayer.views.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import prirenor.nnb.mediadev.videoplayer.R;

public class SplashActivity extends AppCompatActivity {

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(getApplicationContext(), DrawerActivity.class);
            startActivity(intent);
            finish();
            // Drops any further pending copy of this runnable from the handler's queue.
            handler.removeCallbacks(runnable);
        }
    };
    private InterstitialAd mInterstitialAd;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        // Created before the ad listener is set, since each listener path that moves on posts
        // through this handler.
        handler = new Handler();
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                handler.postDelayed(runnable, 200);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();

                }
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                handler.postDelayed(runnable, 200);

            }
        });

    }
}
