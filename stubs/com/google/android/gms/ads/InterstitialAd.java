// Stand-in for the ad service's full-screen ad: the ad network is not rebuilt here; loadAd makes an ad
// ready at once and show uses it up, so that callers' every-sixth-action rule runs.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
    }
}
