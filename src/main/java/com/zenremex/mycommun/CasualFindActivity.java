/*
 * Collects a display name and accepts it only when it has at least two characters after trimming.
 * It stores the name in default shared preferences and, after a random wait of 3 to 10 s, replaces
 * itself with the chat screen. The policy label opens the privacy policy screen.
 */
package com.zenremex.mycommun;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class CasualFindActivity extends AppCompatActivity {
    Button btnCasualSearch;
    EditText etCasualName;
    TextView tvCasualCenter;
    TextView tvCasualPolicy;

    SharedPreferences prefs;
    public static final String CASUAL_NAME = "casualname";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_casual_find);
        btnCasualSearch = findViewById(R.id.btnСasualSearch);
        etCasualName = findViewById(R.id.etСasualName);
        tvCasualPolicy = findViewById(R.id.tvСasualPolicy);
        tvCasualCenter = findViewById(R.id.tvСasualName);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Prefills the last saved name. When none is stored, the field starts empty.
        etCasualName.setText(prefs.getString(CASUAL_NAME, ""));
        btnCasualSearch.setOnClickListener(v -> findCasual());
        tvCasualPolicy.setOnClickListener(v -> startActivity(new Intent(this, CasualPolicyActivity.class)));
    }

    private void findCasual(){
        String name = etCasualName.getText().toString().trim();
        if (name.length() < 2) {
            etCasualName.setError(getString(R.string.casual_invalid_name));
        } else {
            prefs.edit().putString(CASUAL_NAME,name).apply();
            // Disabling the input and the button keeps a second click from scheduling another chat
            // launch during the wait.
            etCasualName.setEnabled(false);
            btnCasualSearch.setEnabled(false);
            tvCasualCenter.setText(R.string.casual_finding);

            new Handler().postDelayed(() -> {
                startActivity(new Intent(this,CasualChatActivity.class));
                // Finishing removes the search screen, so pressing back in the chat does not
                // return to it.
                finish();
            }, CasualRandomizer.getCasualRandomNumber(3000, 10000));
        }
    }
}
