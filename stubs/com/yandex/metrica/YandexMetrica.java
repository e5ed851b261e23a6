// Stand-in for AppMetrica analytics (needs a real API key and Yandex's servers): logs each call under
// the tag AppMetrica and answers the device id request with an id that it makes once and keeps.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.UUID;

public final class YandexMetrica {
    private static final String TAG = "AppMetrica";
    private static String deviceId;

    public static void activate(Context context, YandexMetricaConfig config) {
        Log.i(TAG, "activate " + config.apiKey);
    }

    public static void enableActivityAutoTracking(Application application) {
        Log.i(TAG, "enableActivityAutoTracking");
    }

    public static IReporter getReporter(Context context, String apiKey) {
        return new IReporter() {
            @Override
            public void pauseSession() {
                Log.i(TAG, "pauseSession " + apiKey);
            }

            @Override
            public void resumeSession() {
                Log.i(TAG, "resumeSession " + apiKey);
            }
        };
    }

    /**
     * Calls onLoaded at once on the caller's thread and never calls onError, unlike AppMetrica,
     * which fetches the id from its server.
     */
    public static void requestAppMetricaDeviceID(AppMetricaDeviceIDListener listener) {
        if (deviceId == null) deviceId = UUID.randomUUID().toString().replace("-", "");
        Log.i(TAG, "requestAppMetricaDeviceID " + deviceId);
        listener.onLoaded(deviceId);
    }
}
