// Stand-in for Google Mobile Ads' AdRequest: the request handed to AdView.loadAd, made by AdRequest.Builder.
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
