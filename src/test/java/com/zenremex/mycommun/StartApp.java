/*
 * Starts the launcher screen once under Robolectric and prints what it shows: the URL of each
 * visible WebView and each visible, non-empty text, found by walking the view tree down from the
 * window's decor view.
 */
package com.zenremex.mycommun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: fills the Firebase stand-in from -D properties as the Firebase console
 * would, starts the app as Android does (the manifest's application, then the launcher activity) and
 * prints what its first screen shows. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        for (String key : new String[]{MainActivity.CASUAL_FIREBASE_SPLASH_URL, MainActivity.CASUAL_FIREBASE_TASK_URL,
                MainActivity.CASUAL_FIREBASE_RESTRICTED_URL}) {
            // An unset -D property gives null, which leaves that key absent from the database.
            root.child(key).setValue(System.getProperty(key));
        }
        // Integer.getInteger reads the property as a number and falls back to 1 when it is unset
        // or not an integer.
        root.child(MainActivity.CASUAL_FIREBASE_TASK_URL_VERSION).setValue(Integer.getInteger(MainActivity.CASUAL_FIREBASE_TASK_URL_VERSION, 1));

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== screen: " + activity.getClass().getName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // isShown is false when this view or any parent is hidden, so a hidden view is skipped
        // along with all of its children.
        if (!view.isShown()) return;
        if (view instanceof WebView) {
            System.out.println("WebView loaded: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
