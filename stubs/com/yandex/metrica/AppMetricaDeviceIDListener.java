// Stand-in for AppMetrica's AppMetricaDeviceIDListener (analytics; no key or server here).
package com.yandex.metrica;

public interface AppMetricaDeviceIDListener {
    void onLoaded(String deviceId);

    void onError(Reason reason);

    enum Reason { UNKNOWN }
}
