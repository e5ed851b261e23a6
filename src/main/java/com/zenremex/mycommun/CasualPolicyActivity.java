/*
 * Shows the privacy policy by reading a raw HTML resource into one string. It replaces the
 * APP_NAME and APP_DATE tokens with the English app name and a fixed date constant, then loads the
 * result into a WebView. The toolbar's up arrow is routed to the normal back handling.
 */
package com.zenremex.mycommun;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Locale;

public class CasualPolicyActivity extends AppCompatActivity {
    public static final String CASUAL_APP_NAME = "APP_NAME";
    public static final String CASUAL_APP_OLD_DATE = "APP_DATE";
    public static final String CASUAL_APP_NEW_DATE = "17.02.2020";
    WebView vwAgreementCasual;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_casual_policy);

        vwAgreementCasual = findViewById(R.id.wvAgreementСasual);
        Toolbar toolbar = findViewById(R.id.tbAgreementСasual);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.casual_policy);
        BufferedReader reader = new BufferedReader(new InputStreamReader(getApplicationContext().getResources().openRawResource(R.raw.privacy_policy)));
        StringBuilder builder = new StringBuilder();
        // The reader is closed on exit. Read errors are swallowed, so whatever was read so far,
        // possibly nothing, is displayed.
        try (reader) {
            // readLine drops line breaks, so the lines are joined with no separator.
            for (String s = reader.readLine(); s != null; s = reader.readLine()) builder.append(s);
        } catch (Exception ignored) {
        }
        // A copy is changed so the app's own configuration keeps the device locale. The derived
        // context then resolves app_name in English.
        Configuration conf = new Configuration(getApplicationContext().getResources().getConfiguration());
        conf.setLocale(Locale.ENGLISH);
        String appname = getApplicationContext().createConfigurationContext(conf).getResources().getString(R.string.app_name);
        String html = builder.toString().replaceAll(CASUAL_APP_NAME, appname).replaceAll(CASUAL_APP_OLD_DATE, CASUAL_APP_NEW_DATE);
        vwAgreementCasual.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) { //обработка нажатия на "домой"
            onBackPressed();//сигнализируем о нажатии кнопки "назад"
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
