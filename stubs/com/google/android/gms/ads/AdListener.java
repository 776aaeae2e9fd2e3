// Stand-in for play-services-ads' AdListener (not served; an ad service is not rebuilt).
// The stand-in ads never load, so only onAdFailedToLoad is ever called, on the main thread.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public abstract class AdListener {
    /** The error code of a request that got no ad. */
    static final int NO_FILL = 3;

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    /** Posts the failure, so that a listener set right after loadAd still hears it. */
    static void reportNoFill(Runnable failure) {
        new Handler(Looper.getMainLooper()).post(failure);
    }
}
