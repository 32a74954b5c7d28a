// Stand-in for Google Mobile Ads (AdMob): not the real SDK.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * An interstitial that loads at once and, when shown, is closed at once.
 */
public class InterstitialAd {

    String adUnitId;
    AdListener listener;
    boolean loaded = false;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        if (listener != null) listener.onAdLoaded();
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * The ad is used up before onAdClosed, so a load from that handler counts.
     */
    public void show() {
        loaded = false;
        if (listener != null) listener.onAdClosed();
    }
}
