// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), which no registry serves:
// an interstitial ad that never has an ad. a() loads, which reports an error to the listener on
// the main thread; b() (is an ad loaded?) is always false; c() (show the ad) does nothing.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {

    private InterstitialAdListener listener;

    /**
     * Both arguments are ignored; the SDK's ad keeps the placement id to ask for an ad for that
     * placement.
     */
    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void a() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(InterstitialAd.this, new AdError("No fill"));
                }
            }
        });
    }

    public boolean b() {
        return false;
    }

    public void c() {
    }
}
