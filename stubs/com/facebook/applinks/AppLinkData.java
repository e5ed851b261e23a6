// Stand-in for Facebook's deferred app links (needs Facebook's servers): there is never a deferred link
// here, so the handler is answered with null, as in the SDK on FacebookSdk's executor.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;

import com.facebook.FacebookSdk;

public class AppLinkData {
    private Uri targetUri;

    private AppLinkData() {
    }

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    public static void fetchDeferredAppLinkData(Context context, CompletionHandler completionHandler) {
        FacebookSdk.getExecutor().execute(() -> completionHandler.onDeferredAppLinkDataFetched(null));
    }

    /**
     * Always null in this stub, since no instance is ever made.
     */
    public Uri getTargetUri() {
        return targetUri;
    }
}
