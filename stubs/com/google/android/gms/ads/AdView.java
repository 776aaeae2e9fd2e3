// Stand-in for play-services-ads' AdView (not served by any registry; an ad service is not
// rebuilt). A banner view that never gets an ad: loadAd reports onAdFailedToLoad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private AdListener mListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize size) {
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

    public void destroy() {
        mListener = null;
    }
}
