// Stand-in for the Facebook SDK (needs a Facebook app id and Facebook's servers): does nothing.
package com.facebook;

public final class FacebookSdk {
    public static void setAutoInitEnabled(boolean flag) {
    }

    public static void fullyInitialize() {
    }
}
