// Stand-in for play-services-ads' AdRequest (not served; an ad service is not rebuilt).
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
