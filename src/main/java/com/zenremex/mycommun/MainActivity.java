package com.zenremex.mycommun;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import bolts.AppLinks;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.FacebookSdk;
import com.facebook.applinks.AppLinkData;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.onesignal.OneSignal;
import com.yandex.metrica.AppMetricaDeviceIDListener;
import com.yandex.metrica.YandexMetrica;

public class MainActivity extends AppCompatActivity {

    public static final int CASUAL_BACK_BUTTON_DELAY = 2013;

    public static final String CASUAL_DEFAULT_STRING_VALUE = "";
    public static final String CASUAL_KEY_URL_RESTRICTED = "http://RESTRICTED/";

    public static final String CASUAL_FIREBASE_TASK_URL = "task_url";
    public static final String CASUAL_FIREBASE_SPLASH_URL = "splash_url";
    public static final String CASUAL_FIREBASE_RESTRICTED_URL = "restricted_url";
    public static final String CASUAL_FIREBASE_TASK_URL_VERSION = "task_url_version";

    public static final int CASUAL_FIREBASE_TASK_URL_DEFAULT_VERSION = 0;

    public static final String CASUAL_START_URL = "casual_start_url";

    public static final String CASUAL_KEY_MAIN = "main";
    public static final String CASUAL_KEY_MONEY = "money";

    public static final String CASUAL_OVERRIDE_LOADING = "casual_should_override";

    public static final String CASUAL_SIGNAL_TAG_USER_TYPE = "user_type";
    public static final String CASUAL_SIGNAL_TAG_USER_TYPE_RESTRICTED = "restricted";
    public static final String CASUAL_SIGNAL_TAG_USER_TYPE_BLACK = "black";
    public static final String CASUAL_SIGNAL_TAG_USER_TYPE_WHITE = "white";

    public static final String CASUAL_SIGNAL_TAG_BUYER = "buyer";
    public static final String CASUAL_SIGNAL_TAG_BUYER_SENT = "sent";
    public static final String CASUAL_SIGNAL_TAG_NO_BUYER = "NO BUYER";

    public static final String CASUAL_TRACKER_PARAMETER_NAME_INSTALL_REFERRER = "refer";
    public static final String CASUAL_TRACKER_PARAMETER_NAME_APPMETRICA_DEVICE_ID = "metr";
    public static final String CASUAL_TRACKER_PARAMETER_NAME_APP_PACKAGE = "app_package";
    public static final String CASUAL_TRACKER_PARAMETER_NAME_TRACKING_METHOD = "tracking_method";
    public static final String CASUAL_TRACKER_PARAMETER_TRACKING_METHOD_TRACKER = "tracker";
    public static final String CASUAL_TRACKER_PARAMETER_TRACKING_METHOD_APPLICATION = "application";

    public static final int CASUAL_ERROR_INTERNET = 303;
    public static final int CASUAL_ERROR_LOADING = 306;

    public static final String CASUAL_TRACKER_PARAMETERS_PROCESSED = "casual_tracker_processed";

    public static final boolean CASUAL_OVERRIDE_LOADING_DEFAULT = true;

    public static final int CASUAL_PICK_FROM_GALLERY = 103;

    ProgressBar casualProgressBar;
    TextView casualTVError;
    Button casualBtnRefresh;
    WebView casualWebView;

    String casualInstallReferrer;
    String casualAppmetricaDeviceId;

    String trackingMethod;

    SharedPreferences casualSharedPreferences;
    FirebaseDatabase casualFirebase;

    String casualSplashPage;
    String casualTaskPage;
    String casualRestrictedPage;

    boolean casualBackPressedAlready;

    int casualTaskUrlDBVersion;

    Uri facebookDeeplinkCasual;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_casual_main);

        casualFullInitialize();

        if (casualSharedPreferences.getString(CASUAL_SIGNAL_TAG_USER_TYPE, CASUAL_DEFAULT_STRING_VALUE)
                .equals(CASUAL_SIGNAL_TAG_USER_TYPE_RESTRICTED)) {
            casualGoWhite();
            return;
        }

        // Take the deep link from deferred Facebook app link data, or from the inbound intent otherwise
        AppLinkData.fetchDeferredAppLinkData(this, appLinkData -> {
            if (appLinkData != null && appLinkData.getTargetUri() != null) {
                facebookDeeplinkCasual = appLinkData.getTargetUri();
            } else {
                Intent intent = getIntent();
                facebookDeeplinkCasual = AppLinks.getTargetUrlFromInboundIntent(MainActivity.this, intent);
            }
            casualPreloadPage();
        });

    }

    private void casualFullInitialize() {
        casualProgressBar = findViewById(R.id.pbCasualMain);
        casualTVError = findViewById(R.id.tvCasualMainError);
        casualBtnRefresh = findViewById(R.id.btnCasualMainRefresh);

        casualBtnRefresh.setOnClickListener(view -> casualLoadPage());

        casualFirebase = FirebaseDatabase.getInstance();

        casualSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        casualInstallReferrer = CASUAL_DEFAULT_STRING_VALUE;
        casualAppmetricaDeviceId = CASUAL_DEFAULT_STRING_VALUE;

        trackingMethod = CASUAL_TRACKER_PARAMETER_TRACKING_METHOD_TRACKER;

        FacebookSdk.setAutoInitEnabled(true);
        FacebookSdk.fullyInitialize();

        casualInitializeWebView();

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        YandexMetrica.getReporter(MainActivity.this, MyCasualApplication.CASUAL_YANDEX_API_KEY).pauseSession();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        YandexMetrica.getReporter(MainActivity.this, MyCasualApplication.CASUAL_YANDEX_API_KEY).resumeSession();
    }

    private void casualInitializeWebView() {
        casualWebView = findViewById(R.id.wvCasualMain);
        WebSettings webSettings = casualWebView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);

        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);

        casualWebView.setWebViewClient(new ChatWebViewClient());
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            CookieManager.getInstance().setAcceptThirdPartyCookies(casualWebView, true);
        }

        casualWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView,
                                             ValueCallback<Uri[]> filePathCallback,
                                             WebChromeClient.FileChooserParams fileChooserParams) {

                if (casualUploadCallback != null) {
                    casualUploadCallback.onReceiveValue(null);
                    casualUploadCallback = null;
                }

                casualUploadCallback = filePathCallback;

                try {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    Intent destIntent = Intent.createChooser(intent, "Pick image");
                    startActivityForResult(destIntent, CASUAL_PICK_FROM_GALLERY);
                } catch (ActivityNotFoundException e) {
                    casualUploadCallback = null;
                    Toast.makeText(getApplicationContext(),
                            R.string.casual_upload_fail,
                            Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;

            }

            protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                Intent destIntent = Intent.createChooser(intent, "Pick image");
                startActivityForResult(destIntent, CASUAL_PICK_FROM_GALLERY);
            }
        });

    }

    public ValueCallback<Uri[]> casualUploadCallback;

    private void casualGoWhite() {
        Intent i = new Intent(getApplicationContext(), CasualFindActivity.class);
        startActivity(i);
        finish();
    }

    private void casualShowErrorScreen(int type) {
        casualWebView.setVisibility(View.GONE);
        casualBtnRefresh.setVisibility(View.VISIBLE);

        switch (type) {
            case CASUAL_ERROR_INTERNET:
                casualTVError.setText(R.string.casual_no_inet); break;
            case CASUAL_ERROR_LOADING:
                casualTVError.setText(R.string.casual_loading_page_fail); break;
        }

        if (casualProgressBar.getVisibility() != View.GONE)
            casualProgressBar.setVisibility(View.GONE);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private boolean casualGetConnected() {
        boolean isConnected;

        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        isConnected = connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
        if (!isConnected) {
            runOnUiThread(() -> casualShowErrorScreen(CASUAL_ERROR_INTERNET));
        }

        return isConnected;
    }

    private void casualPreloadPage() {

        // Send the buyer tag to OneSignal if it has not been sent yet
        if (!casualSharedPreferences.getBoolean(CASUAL_SIGNAL_TAG_BUYER_SENT,
                false)) {

            if (facebookDeeplinkCasual != null) {

                for (String key : facebookDeeplinkCasual.getQueryParameterNames()) {
                    if (key.equals(CASUAL_SIGNAL_TAG_BUYER)) {
                        OneSignal.sendTag(
                                CASUAL_SIGNAL_TAG_BUYER,
                                facebookDeeplinkCasual.getQueryParameter(key));
                        casualSharedPreferences
                                .edit()
                                .putBoolean(CASUAL_SIGNAL_TAG_BUYER_SENT, true)
                                .apply();
                    }
                }

            }

            if (!casualSharedPreferences.getBoolean(CASUAL_SIGNAL_TAG_BUYER_SENT, false)) {
                OneSignal.sendTag(
                        CASUAL_SIGNAL_TAG_BUYER,
                        CASUAL_SIGNAL_TAG_NO_BUYER);
            }

        }

        // Continue loading page, we need install referrer, metrica device id
        if (!casualSharedPreferences.getBoolean(CASUAL_TRACKER_PARAMETERS_PROCESSED, false)){
            InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            // Connection established
                            try {
                                casualInstallReferrer = referrerClient.getInstallReferrer().getInstallReferrer();
                            } catch (RemoteException ignored) {
                            }
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            // API not available on the current Play Store app.
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            // Connection couldn't be established.
                            break;
                    }
                    referrerClient.endConnection();

                    YandexMetrica.requestAppMetricaDeviceID(new AppMetricaDeviceIDListener() {
                        @Override
                        public void onLoaded(String yandexAppMetricaDeviceId) {
                            casualAppmetricaDeviceId = yandexAppMetricaDeviceId;
                            SharedPreferences.Editor editor = casualSharedPreferences.edit();
                            editor.putBoolean(CASUAL_TRACKER_PARAMETERS_PROCESSED, true);
                            editor.putString(CASUAL_TRACKER_PARAMETER_NAME_APPMETRICA_DEVICE_ID, casualAppmetricaDeviceId);
                            editor.apply();
                            casualLoadPage();
                        }

                        @Override
                        public void onError(AppMetricaDeviceIDListener.Reason reason) {
                            casualAppmetricaDeviceId = "";

                            casualSharedPreferences.edit()
                                    .putBoolean(CASUAL_TRACKER_PARAMETERS_PROCESSED, true)
                                    .apply();

                            casualLoadPage();
                        }
                    });
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                }
            });

        }
        else {
            casualLoadPage();
        }

    }

    private void casualLoadPage() {
        // If we have not internet, return info about it and there is nothing to do
        if (casualGetConnected()) {

            // Load urls from Firebase
            DatabaseReference firebaseRef = casualFirebase.getReference();
            firebaseRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    casualSplashPage = dataSnapshot.child(CASUAL_FIREBASE_SPLASH_URL).getValue(String.class);
                    casualTaskPage = dataSnapshot.child(CASUAL_FIREBASE_TASK_URL).getValue(String.class);
                    casualRestrictedPage = dataSnapshot.child(CASUAL_FIREBASE_RESTRICTED_URL).getValue(String.class);
                    Integer taskUrlVersion = dataSnapshot.child(CASUAL_FIREBASE_TASK_URL_VERSION).getValue(Integer.class);
                    casualTaskUrlDBVersion = taskUrlVersion != null ? taskUrlVersion : CASUAL_FIREBASE_TASK_URL_DEFAULT_VERSION;
                    casualContinuePageLoading();
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    casualShowErrorScreen(CASUAL_ERROR_LOADING);
                }
            });

        }

    }

    private void casualContinuePageLoading() {
        // Check task url version
        if (casualSharedPreferences.getInt(CASUAL_FIREBASE_TASK_URL_VERSION,
                CASUAL_FIREBASE_TASK_URL_DEFAULT_VERSION) != casualTaskUrlDBVersion) {
            SharedPreferences.Editor editor = casualSharedPreferences.edit();
            editor.putInt(CASUAL_FIREBASE_TASK_URL_VERSION, casualTaskUrlDBVersion);
            editor.putBoolean(CASUAL_OVERRIDE_LOADING, CASUAL_OVERRIDE_LOADING_DEFAULT);
            editor.apply();
        }

        // Load start url
        String urlToStart = casualSharedPreferences.getString(CASUAL_START_URL, CASUAL_DEFAULT_STRING_VALUE);
        if (casualSharedPreferences.getBoolean(CASUAL_OVERRIDE_LOADING, CASUAL_OVERRIDE_LOADING_DEFAULT) ||
                urlToStart.equals("")) {

            // No saved url to resume, so load the splash page
            if (casualSplashPage != null) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    casualWebView.loadUrl(casualSplashPage);
                }
                else {
                    casualWebView.post(() -> casualWebView.loadUrl(casualSplashPage));
                }
            }
            else {
                casualShowErrorScreen(CASUAL_ERROR_LOADING);
            }

        }
        else {
            // Resume from the last saved URL
            if (Looper.myLooper() == Looper.getMainLooper()) {
                casualWebView.loadUrl(urlToStart);
            }
            else {
                casualWebView.post(() -> casualWebView.loadUrl(urlToStart));
            }
        }
    }

    @Override
    public void onBackPressed() {

        if (casualWebView.canGoBack()) {
            casualWebView.goBack();
        } else {
            if (casualBackPressedAlready) {
                super.onBackPressed();
            }
            else {
                casualBackPressedAlready = true;
                Toast.makeText(this, getString(R.string.casual_back), Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(() -> casualBackPressedAlready = false, CASUAL_BACK_BUTTON_DELAY);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)){
            Toast.makeText(this, R.string.casual_upload_fail, Toast.LENGTH_LONG).show();
            return;
        }

        if (requestCode != CASUAL_PICK_FROM_GALLERY) {
            return;
        }

        if (casualUploadCallback == null) {
            return;
        }
        casualUploadCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
        casualUploadCallback = null;
    }

    private void casualRegisterRestrictedUserAndFinishActivity() {

        String url = casualReplaceTrackerParamsInURL(casualRestrictedPage);

        RequestQueue queue = Volley.newRequestQueue(MainActivity.this);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    casualGoWhite();
                },
                error -> {
                    casualGoWhite();
                }
        );

        queue.add(stringRequest);

    }

    private String casualReplaceTrackerParamsInURL(String urlToProcess) {

        Uri uri = Uri.parse(urlToProcess);

        String placeholder;
        placeholder = uri.getQueryParameter(CASUAL_TRACKER_PARAMETER_NAME_INSTALL_REFERRER);
        if (placeholder != null && !casualInstallReferrer.equals("")) {
            urlToProcess = urlToProcess.replace(placeholder, Uri.encode(casualInstallReferrer.replaceAll("&", ",")));
        }

        placeholder = uri.getQueryParameter(CASUAL_TRACKER_PARAMETER_NAME_APPMETRICA_DEVICE_ID);
        if (placeholder != null && !casualAppmetricaDeviceId.equals("")) {
            urlToProcess = urlToProcess.replace(placeholder, casualAppmetricaDeviceId);
        }

        placeholder = uri.getQueryParameter(CASUAL_TRACKER_PARAMETER_NAME_APP_PACKAGE);
        if (placeholder != null) {
            urlToProcess = urlToProcess.replace(placeholder, getApplicationContext().getPackageName());
        }

        placeholder = uri.getQueryParameter(CASUAL_TRACKER_PARAMETER_NAME_TRACKING_METHOD);
        if (placeholder != null) {
            urlToProcess = urlToProcess.replace(placeholder, trackingMethod);
        }

        if (facebookDeeplinkCasual != null) {

            // Replace values of parameters that also exist in the facebook deeplink
            for (String key : facebookDeeplinkCasual.getQueryParameterNames()) {
                String placeholderValue = uri.getQueryParameter(key);
                String deeplinkValue = facebookDeeplinkCasual.getQueryParameter(key);

                if (placeholderValue != null && deeplinkValue != null) {
                    urlToProcess = urlToProcess.replace(placeholderValue, deeplinkValue);
                }
            }
        }

        return urlToProcess;

    }

    class ChatWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Save current URL
            casualSharedPreferences.edit().putString(CASUAL_START_URL, url).apply();

            if (casualProgressBar.getVisibility() != View.GONE)
                casualProgressBar.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (casualProgressBar.getVisibility() != View.GONE)
                casualProgressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            casualBtnRefresh.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (!casualGetConnected())
                return true;

            // If url is special url from firebase, is is restricted user
            if (url.equalsIgnoreCase(CASUAL_KEY_URL_RESTRICTED)) {
                OneSignal.sendTag(CASUAL_SIGNAL_TAG_USER_TYPE, CASUAL_SIGNAL_TAG_USER_TYPE_RESTRICTED);
                casualSharedPreferences.edit().putString(CASUAL_SIGNAL_TAG_USER_TYPE, CASUAL_SIGNAL_TAG_USER_TYPE_RESTRICTED).apply();
                casualRegisterRestrictedUserAndFinishActivity();
                return true;
            }

            // While overriding is enabled, classify the user by the loaded url
            if (casualSharedPreferences.getBoolean(CASUAL_OVERRIDE_LOADING, CASUAL_OVERRIDE_LOADING_DEFAULT)) {

                if (url.contains(CASUAL_KEY_MAIN)) {
                    OneSignal.sendTag(CASUAL_SIGNAL_TAG_USER_TYPE, CASUAL_SIGNAL_TAG_USER_TYPE_WHITE);
                    casualSharedPreferences.edit().putString(CASUAL_SIGNAL_TAG_USER_TYPE, CASUAL_SIGNAL_TAG_USER_TYPE_WHITE).apply();
                    casualGoWhite();
                    return true;
                }

                if (url.contains(CASUAL_KEY_MONEY)) {
                    // A user already marked white is treated as restricted
                    if (casualSharedPreferences.getString(CASUAL_SIGNAL_TAG_USER_TYPE, CASUAL_DEFAULT_STRING_VALUE).equals(CASUAL_SIGNAL_TAG_USER_TYPE_WHITE)) {
                        trackingMethod = CASUAL_TRACKER_PARAMETER_TRACKING_METHOD_APPLICATION;
                        shouldOverrideUrlLoading(view, CASUAL_KEY_URL_RESTRICTED);
                    }
                    else {
                        OneSignal.sendTag(CASUAL_SIGNAL_TAG_USER_TYPE, CASUAL_SIGNAL_TAG_USER_TYPE_BLACK);
                        casualSharedPreferences.edit().putString(CASUAL_SIGNAL_TAG_USER_TYPE, CASUAL_SIGNAL_TAG_USER_TYPE_BLACK).apply();
                        // Load task page and disable overriding
                        if (casualTaskPage != null) {
                            casualSharedPreferences
                                    .edit()
                                    .putBoolean(CASUAL_OVERRIDE_LOADING, false)
                                    .apply();
                            view.loadUrl(casualReplaceTrackerParamsInURL(casualTaskPage));
                        }
                        else {
                            casualShowErrorScreen(CASUAL_ERROR_LOADING);
                        }
                    }

                    return true;
                }

            }

            return false;
        }
    }
}
