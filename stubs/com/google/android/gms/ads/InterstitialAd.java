// Stand-in for play-services-ads' InterstitialAd (not served; an ad service is not rebuilt).
// It never gets an ad: loadAd reports onAdFailedToLoad, isLoaded is false, show does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener mListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String id) {
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        AdListener.reportNoFill(new Runnable() {
            public void run() {
                if (mListener != null) mListener.onAdFailedToLoad(AdListener.NO_FILL);
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
