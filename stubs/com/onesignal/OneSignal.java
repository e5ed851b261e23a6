// Stand-in for OneSignal push (needs an app id and OneSignal's servers): logs init and each tag under
// the tag OneSignal.
package com.onesignal;

import android.content.Context;
import android.util.Log;

public class OneSignal {
    private static final String TAG = "OneSignal";

    public enum OSInFocusDisplayOption { Notification }

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static void sendTag(String key, String value) {
        // Only logs here, while the real OneSignal sendTag sends the tag to OneSignal's servers.
        Log.i(TAG, "sendTag " + key + "=" + value);
    }

    public static class Builder {
        private OSInFocusDisplayOption displayOption;
        private boolean unsubscribe;

        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            this.displayOption = displayOption;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe) {
            this.unsubscribe = unsubscribe;
            return this;
        }

        /**
         * Only logs the settings and ignores the Context, unlike OneSignal's init, which registers
         * the device for push.
         */
        public void init() {
            Log.i(TAG, "init inFocusDisplaying=" + displayOption + " unsubscribeWhenNotificationsAreDisabled=" + unsubscribe);
        }
    }
}
