// Stand-in for AppMetrica's IReporter (analytics; no key or server here): the session calls.
package com.yandex.metrica;

public interface IReporter {
    void pauseSession();

    void resumeSession();
}
