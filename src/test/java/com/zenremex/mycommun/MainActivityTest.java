/*
 * Robolectric tests for the launcher screen. It reads its URLs from Firebase, shows a web page or
 * an error, tags the user and hands some users on to the casual find screen. Each test starts from
 * setUp's database (splash URL, task URL with placeholders, no restricted URL, version 1) and
 * drives the activity through its package-visible fields and its WebViewClient and
 * WebChromeClient. Effects on the analytics and push libraries are checked through their log
 * lines, which logs reads by tag. The static helpers here are also used by CasualScreensTest.
 */
package com.zenremex.mycommun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.FacebookSdk;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowFileChooserParams.class)
public class MainActivityTest {
    /**
     * TASK's placeholder values show which query values the activity replaces. The money-URL test
     * expects metr, app_package, tracking_method and sub1 to be replaced and refer to be kept.
     */
    static final String SPLASH = "https://splash.test/start";
    static final String TASK = "https://task.test/go?refer=REF&metr=METR&app_package=PKG&tracking_method=TM&sub1=SUB";

    Context app;
    SharedPreferences prefs;
    ConnectivityManager connectivity;
    /**
     * The active network found at setup, kept so that setConnected(true) can restore it after it
     * has been cleared.
     */
    NetworkInfo network;

    /** Robolectric lacks the WebView provider that parseResult asks; this plays its one call. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        /**
         * Null data gives null. Otherwise the result is a one-element array holding the data URI,
         * which the file chooser test reads back.
         */
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            return data == null ? null : new Uri[]{data.getData()};
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        network = connectivity.getActiveNetworkInfo();
        // Every test begins with this database. Tests that need other values call firebase again
        // before they start the activity.
        firebase(SPLASH, TASK, null, 1);
        // Runs the deferred-link answer at once on the calling thread, so it is done before setup
        // returns.
        FacebookSdk.setExecutor(Runnable::run);
    }

    static void firebase(String splash, String task, String restricted, Integer version) {
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        // Clearing the root first stops keys from an earlier call from lingering, and a null
        // argument leaves its key absent, which the null-splash and null-task tests rely on.
        root.setValue(null);
        root.child(MainActivity.CASUAL_FIREBASE_SPLASH_URL).setValue(splash);
        root.child(MainActivity.CASUAL_FIREBASE_TASK_URL).setValue(task);
        root.child(MainActivity.CASUAL_FIREBASE_RESTRICTED_URL).setValue(restricted);
        root.child(MainActivity.CASUAL_FIREBASE_TASK_URL_VERSION).setValue(version);
    }

    static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /**
     * Builds App Links extras: a bundle under al_applink_data holding target_url, whose query
     * gives values such as buyer and sub1.
     */
    static Intent appLink(String targetUrl) {
        Bundle data = new Bundle();
        data.putString("target_url", targetUrl);
        return new Intent(Intent.ACTION_VIEW).putExtra("al_applink_data", data);
    }

    /**
     * setup runs create, start, post-create and resume, so the activity's start-up reads have all
     * been issued when this returns.
     */
    MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static String loaded(MainActivity activity) {
        return shadowOf(activity.casualWebView).getLastLoadedUrl();
    }

    static WebViewClient client(MainActivity activity) {
        return shadowOf(activity.casualWebView).getWebViewClient();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so a second call sees only later
     * starts, or null.
     */
    static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    void setConnected(boolean connected) {
        shadowOf(connectivity).setActiveNetworkInfo(connected ? network : null);
    }

    @Test
    public void appStartActivatesTheServices() {
        start(null);
        assertTrue(app instanceof MyCasualApplication);
        assertTrue(logs("AppMetrica").contains("activate " + MyCasualApplication.CASUAL_YANDEX_API_KEY));
        assertTrue(logs("AppMetrica").contains("enableActivityAutoTracking"));
        assertTrue(logs("OneSignal").contains("init inFocusDisplaying=Notification unsubscribeWhenNotificationsAreDisabled=true"));
        assertEquals(List.of("init YOUR_APPSFLYER_DEV_KEY", "startTracking com.zenremex.mycommun"), logs("AppsFlyer"));
    }

    @Test
    public void launcherReadsFirebaseOnceAndLoadsTheSplashPage() {
        MainActivity activity = start(null);
        assertEquals(View.VISIBLE, activity.casualProgressBar.getVisibility());
        // A single read log line means every key comes from one read. A null version, set below,
        // still loads the splash page.
        assertEquals(1, logs("Firebase").stream().filter(m -> m.startsWith("read")).count());
        assertEquals(SPLASH, loaded(activity));
        assertEquals(1, prefs.getInt(MainActivity.CASUAL_FIREBASE_TASK_URL_VERSION, 0));

        firebase(SPLASH, TASK, null, null);
        assertEquals(SPLASH, loaded(start(null)));
    }

    @Test
    public void savedUrlResumesWhileOverridingIsOffUntilTheVersionChanges() {
        // The stored version 1 matches the database's 1 and overriding is off, so the saved page
        // resumes. Raising the database to 2 sends the user back to the splash, stores 2 and turns
        // overriding on again.
        prefs.edit().putInt(MainActivity.CASUAL_FIREBASE_TASK_URL_VERSION, 1)
                .putBoolean(MainActivity.CASUAL_OVERRIDE_LOADING, false)
                .putString(MainActivity.CASUAL_START_URL, "https://task.test/page").apply();
        assertEquals("https://task.test/page", loaded(start(null)));

        firebase(SPLASH, TASK, null, 2);
        assertEquals(SPLASH, loaded(start(null)));
        assertEquals(2, prefs.getInt(MainActivity.CASUAL_FIREBASE_TASK_URL_VERSION, 0));
        assertTrue(prefs.getBoolean(MainActivity.CASUAL_OVERRIDE_LOADING, false));
    }

    @Test
    public void errorScreensShowRefreshWhichLoadsAgain() throws Exception {
        // With a null splash URL there is nothing to load: the error text and refresh button show,
        // and the spinner is hidden.
        firebase(null, TASK, null, 1);
        MainActivity activity = start(null);
        assertNull(loaded(activity));
        assertEquals(app.getString(R.string.casual_loading_page_fail), activity.casualTVError.getText().toString());
        assertEquals(View.GONE, activity.casualWebView.getVisibility());
        assertEquals(View.VISIBLE, activity.casualBtnRefresh.getVisibility());
        assertEquals(View.GONE, activity.casualProgressBar.getVisibility());

        // Offline, a refresh shows the no-internet text instead of loading.
        setConnected(false);
        activity.casualBtnRefresh.performClick();
        assertEquals(app.getString(R.string.casual_no_inet), activity.casualTVError.getText().toString());

        setConnected(true);
        firebase(SPLASH, TASK, null, 1);
        activity.casualBtnRefresh.performClick();
        // The database answer is posted to the main looper, so the page loads only after the
        // looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SPLASH, loaded(activity));

        // Facebook answers the deferred link off the main thread, once the screen is up.
        List<Runnable> answers = new ArrayList<>();
        FacebookSdk.setExecutor(answers::add);
        setConnected(false);
        MainActivity reopened = start(null);
        // Runs the queued answer on its own thread, then idles the main looper so that whatever it
        // posted there runs. Offline, the screen must end on the no-internet text.
        Thread answer = new Thread(answers.get(0));
        answer.start();
        answer.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.casual_no_inet), reopened.casualTVError.getText().toString());
    }

    @Test
    public void storedRestrictedUserGoesToFind() {
        // A stored restricted type skips the web page entirely and opens the find screen.
        prefs.edit().putString(MainActivity.CASUAL_SIGNAL_TAG_USER_TYPE, MainActivity.CASUAL_SIGNAL_TAG_USER_TYPE_RESTRICTED).apply();
        MainActivity activity = start(null);
        assertEquals(CasualFindActivity.class.getName(), started(activity));
        assertTrue(activity.isFinishing());
        assertNull(loaded(activity));
    }

    @Test
    public void buyerTagComesFromTheAppLinkOnce() {
        // The start with no link tags NO BUYER and the first link tags Bob. The same link a second
        // time sends no further tag.
        start(null);
        start(appLink("https://link.test/?buyer=Bob"));
        start(appLink("https://link.test/?buyer=Bob"));
        List<String> tags = logs("OneSignal").stream().filter(m -> m.startsWith("sendTag")).collect(Collectors.toList());
        assertEquals(List.of("sendTag buyer=NO BUYER", "sendTag buyer=Bob"), tags);
    }

    @Test
    public void trackerDataIsFetchedOncePerInstall() {
        start(null);
        // The device ID is requested once and saved with a processed flag. A second start reuses
        // it and still loads the splash.
        String deviceId = prefs.getString(MainActivity.CASUAL_TRACKER_PARAMETER_NAME_APPMETRICA_DEVICE_ID, "");
        assertFalse(deviceId.isEmpty());
        assertTrue(prefs.getBoolean(MainActivity.CASUAL_TRACKER_PARAMETERS_PROCESSED, false));
        MainActivity again = start(null);
        assertEquals(1, logs("AppMetrica").stream().filter(m -> m.startsWith("requestAppMetricaDeviceID")).count());
        assertEquals(SPLASH, loaded(again));
    }

    @Test
    public void mainUrlMarksTheUserWhiteAndOpensFind() {
        MainActivity activity = start(null);
        // The main URL is consumed, not loaded: the user is tagged white in OneSignal and in
        // preferences, and the find screen opens.
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.casualWebView, "https://site.test/main"));
        assertTrue(logs("OneSignal").contains("sendTag user_type=white"));
        assertEquals("white", prefs.getString(MainActivity.CASUAL_SIGNAL_TAG_USER_TYPE, ""));
        assertEquals(CasualFindActivity.class.getName(), started(activity));
    }

    @Test
    public void moneyUrlLoadsTheTaskPageWithTrackerValuesAndStopsOverriding() {
        MainActivity activity = start(appLink("https://link.test/?sub1=fb7"));
        String deviceId = prefs.getString(MainActivity.CASUAL_TRACKER_PARAMETER_NAME_APPMETRICA_DEVICE_ID, "");
        WebViewClient client = client(activity);
        assertTrue(client.shouldOverrideUrlLoading(activity.casualWebView, "https://site.test/money"));
        assertEquals("black", prefs.getString(MainActivity.CASUAL_SIGNAL_TAG_USER_TYPE, ""));
        // In TASK, metr takes the device ID, app_package the package name, tracking_method the
        // word tracker and sub1 the link's fb7, while refer=REF stays as it is.
        assertEquals("https://task.test/go?refer=REF&metr=" + deviceId
                + "&app_package=com.zenremex.mycommun&tracking_method=tracker&sub1=fb7", loaded(activity));
        // Once the money URL has loaded the task page, overriding stops, so even the main URL goes
        // to the WebView.
        assertFalse(client.shouldOverrideUrlLoading(activity.casualWebView, "https://site.test/main"));
    }

    @Test
    public void moneyUrlWithoutTaskUrlShowsTheErrorAndNoNetworkLoadsNothing() {
        firebase(SPLASH, null, null, 1);
        MainActivity activity = start(null);
        // With no task URL in the database, the money URL ends on the load-failure text.
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.casualWebView, "https://site.test/money"));
        assertEquals(app.getString(R.string.casual_loading_page_fail), activity.casualTVError.getText().toString());

        // Offline, the main URL is still consumed but changes nothing: the type stays black from
        // the money URL, no screen opens and the splash is still the last page loaded.
        setConnected(false);
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.casualWebView, "https://site.test/main"));
        assertEquals("black", prefs.getString(MainActivity.CASUAL_SIGNAL_TAG_USER_TYPE, ""));
        assertNull(started(activity));
        assertEquals(SPLASH, loaded(activity));
    }

    @Test
    public void moneyUrlForAWhiteUserRegistersARestrictedUser() throws Exception {
        List<String> requests = new ArrayList<>();
        // An HTTP server on a free loopback port (port 0) records every request path and answers
        // 200 with no body (length -1).
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            // The restricted URL carries the same placeholders as TASK and points at the local
            // server.
            firebase(SPLASH, TASK, "http://127.0.0.1:" + server.getAddress().getPort()
                    + "/r?metr=METR&app_package=PKG&tracking_method=TM", 1);
            // A user already tagged white who reaches the money URL becomes restricted instead of
            // black.
            prefs.edit().putString(MainActivity.CASUAL_SIGNAL_TAG_USER_TYPE, "white").apply();
            MainActivity activity = start(null);
            String deviceId = prefs.getString(MainActivity.CASUAL_TRACKER_PARAMETER_NAME_APPMETRICA_DEVICE_ID, "");
            WebViewClient client = client(activity);
            assertTrue(client.shouldOverrideUrlLoading(activity.casualWebView, "https://site.test/money"));
            assertEquals("restricted", prefs.getString(MainActivity.CASUAL_SIGNAL_TAG_USER_TYPE, ""));

            ShadowActivity shadow = shadowOf(activity);
            // Polls up to 500 times at 10 ms each, about 5 s in all, and idles the main looper
            // each round so that posted work can run, until the find screen has been started.
            for (int i = 0; i < 500 && shadow.peekNextStartedActivity() == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Exactly one request must arrive, with metr set to the device ID, app_package to the
            // package name and tracking_method to application.
            assertEquals(List.of("/r?metr=" + deviceId + "&app_package=com.zenremex.mycommun&tracking_method=application"), requests);
            assertEquals(CasualFindActivity.class.getName(), started(activity));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void pageEventsTrackTheUrlAndTheViews() {
        // With no splash URL nothing loads, so the client's callbacks can be driven by hand from a
        // known state.
        firebase(null, TASK, null, 1);
        MainActivity activity = start(null);
        WebViewClient client = client(activity);
        client.onPageStarted(activity.casualWebView, SPLASH, null);
        assertEquals(View.GONE, activity.casualBtnRefresh.getVisibility());
        assertEquals(View.VISIBLE, activity.casualWebView.getVisibility());

        activity.casualProgressBar.setVisibility(View.VISIBLE);
        // The request and error are both null here, and the handler must still hide the spinner.
        client.onReceivedError(activity.casualWebView, null, null);
        assertEquals(View.GONE, activity.casualProgressBar.getVisibility());

        activity.casualProgressBar.setVisibility(View.VISIBLE);
        // The finished page is saved as the start URL that a later launch resumes.
        client.onPageFinished(activity.casualWebView, "https://site.test/page");
        assertEquals("https://site.test/page", prefs.getString(MainActivity.CASUAL_START_URL, ""));
        assertEquals(View.GONE, activity.casualProgressBar.getVisibility());
    }

    @Test
    public void fileInputPicksAnImageForThePage() {
        MainActivity activity = start(null);
        WebChromeClient chrome = shadowOf(activity.casualWebView).getWebChromeClient();
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();
        // Opening a second chooser while the first is pending answers the first callback with null
        // and keeps only the second.
        assertTrue(chrome.onShowFileChooser(activity.casualWebView, first::add, null));
        assertTrue(chrome.onShowFileChooser(activity.casualWebView, second::add, null));
        assertEquals(1, first.size());
        assertNull(first.get(0));

        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser wraps an ACTION_PICK intent for images in EXTRA_INTENT.
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        Uri image = Uri.parse("content://media/images/7");
        // The result passes through ShadowFileChooserParams.parseResult and reaches the second
        // callback as a one-element array holding the chosen URI.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(image, second.get(0)[0]);

        // checkActivities(true) makes any start that no activity resolves throw. The chooser
        // therefore cannot open, so onShowFileChooser returns false and shows the upload-failure
        // toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(chrome.onShowFileChooser(activity.casualWebView, second::add, null));
        assertEquals(app.getString(R.string.casual_upload_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesBackInThePageThenLeavesOnASecondPress() {
        MainActivity activity = start(null);
        // When the WebView has history, back goes back in the page instead of leaving.
        shadowOf(activity.casualWebView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.casualWebView).getGoBackInvocations());

        shadowOf(activity.casualWebView).setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(app.getString(R.string.casual_back), ShadowToast.getTextOfLatestToast());
        // After CASUAL_BACK_BUTTON_DELAY the first press has expired, so the next press only warns
        // again, and two presses in a row are needed to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.CASUAL_BACK_BUTTON_DELAY));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseAndResumeGoToTheReporter() {
        // setup already resumes once, so pause then resume logs resume, pause, resume under the
        // app's key.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.pause().resume();
        List<String> session = logs("AppMetrica").stream().filter(m -> m.endsWith("Session " + MyCasualApplication.CASUAL_YANDEX_API_KEY)).collect(Collectors.toList());
        assertEquals(List.of("resumeSession", "pauseSession", "resumeSession"),
                session.stream().map(m -> m.split(" ")[0]).collect(Collectors.toList()));
    }
}
