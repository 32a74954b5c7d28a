// Stand-in for Google Mobile Ads (AdMob): not the real SDK.
package com.google.android.gms.ads;

/**
 * An empty ad request.
 */
public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
