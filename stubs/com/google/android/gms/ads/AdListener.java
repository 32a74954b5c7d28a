// Stand-in for Google Mobile Ads (AdMob): not the real SDK.
package com.google.android.gms.ads;

/**
 * Ad events; the default handlers do nothing.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
