// Stand-in for the Facebook SDK (needs a Facebook app id and Facebook's servers): does nothing but keep
// the executor that its background work runs on.
package com.facebook;

import java.util.concurrent.Executor;

public final class FacebookSdk {
    // Facebook's SDK runs that work on a thread pool; here it runs at once on the caller's thread
    // unless setExecutor gives another.
    private static Executor executor = Runnable::run;

    /**
     * These calls do nothing here, whereas the SDK uses them to start its initialization.
     */
    public static void setAutoInitEnabled(boolean flag) {
    }

    public static void fullyInitialize() {
    }

    public static Executor getExecutor() {
        return executor;
    }

    public static void setExecutor(Executor executor) {
        FacebookSdk.executor = executor;
    }
}
