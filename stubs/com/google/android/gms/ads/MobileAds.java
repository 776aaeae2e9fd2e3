// Stand-in for play-services-ads' MobileAds (not served; an ad service is not rebuilt).
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String appId) {
    }
}
