// Stand-in for Google Mobile Ads (AdMob): not the real SDK.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Keeps the app id. It also keeps the application context, because the remote config stand-in
 * has no other way to reach the resources its setDefaults(int) reads (GameActivity calls
 * initialize before FirebaseRemoteConfig.getInstance()).
 */
public class MobileAds {

    static String applicationCode;
    public static Context context;

    public static void initialize(Context context, String applicationCode) {
        MobileAds.context = context.getApplicationContext();
        MobileAds.applicationCode = applicationCode;
    }
}
