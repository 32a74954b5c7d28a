// Stand-in for Firebase Remote Config: not the real SDK.
package com.google.firebase.remoteconfig;

/**
 * Settings; the Builder has no setters, so developer mode is always off.
 */
public class FirebaseRemoteConfigSettings {

    public boolean isDeveloperModeEnabled() {
        return false;
    }

    public static class Builder {

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
