/*
 * Shows the settings menu and sends each entry elsewhere. layout() binds the views and gives each
 * row a click handler. The password, language, application, info and help rows open
 * SettingsDetailActivity, passing the target fragment's simple class name. The videos and FAQ rows
 * hand a web link to whatever app handles ACTION_VIEW. The header back button returns to
 * ScanActivity while the system back key is ignored, and applyLanguages() runs after layout()
 * because it sets text on the views that layout() looks up.
 */
package com.velvevex.smartlock.UserInterface.AppSettings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velvevex.smartlock.Database.SharedPreferencesControl;
import com.velvevex.smartlock.R;
import com.velvevex.smartlock.UserInterface.Scan.ScanActivity;
import com.velvevex.smartlock.Utility.TranslationManager;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Because onBackPressed does nothing, this header button is the way back to ScanActivity.
     */
    ImageButton buttonNavBack;

    LinearLayout lytPassword;
    LinearLayout lytLanguage;
    LinearLayout lytApplication;
    LinearLayout lytInfo;
    LinearLayout lytHelp;
    LinearLayout lytVideos;
    LinearLayout lytFaq;

    TextView txtPassword;
    TextView txtLanguages;
    TextView txtApplication;
    TextView txtInfo;
    TextView txtHelp;
    TextView txtVideos;
    TextView txtFaq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        layout();

        applyLanguages();

    }

    void layout() {

        txtPassword = (TextView) findViewById(R.id.txtPassword);
        txtLanguages = (TextView) findViewById(R.id.txtLanguages);
        txtApplication = (TextView) findViewById(R.id.txtApplication);
        txtInfo = (TextView) findViewById(R.id.txtInfo);
        txtHelp = (TextView) findViewById(R.id.txtHelp);
        txtVideos = (TextView) findViewById(R.id.txtVideos);
        txtFaq = (TextView) findViewById(R.id.txtFaq);

        buttonNavBack = (ImageButton) findViewById(R.id.btnNavBack);
        buttonNavBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchScanActivity();
            }
        });

        lytPassword = (LinearLayout) findViewById(R.id.lytPassword);
        lytLanguage = (LinearLayout) findViewById(R.id.lytLanguage);
        lytApplication = (LinearLayout) findViewById(R.id.lytApplication);
        lytInfo = (LinearLayout) findViewById(R.id.lytInfo);
        lytHelp = (LinearLayout) findViewById(R.id.lytHelp);
        lytVideos = (LinearLayout) findViewById(R.id.lytVideos);
        lytFaq = (LinearLayout) findViewById(R.id.lytFaq);

        lytPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The simple class name is the key that SettingsDetailActivity switches on. If a
                // fragment class is renamed without changing its case label there, this row
                // silently opens PasswordFragment, the default.
                launchDetailActivity(PasswordFragment.class.getSimpleName());
            }
        });

        lytLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchDetailActivity(LanguageFragment.class.getSimpleName());
            }
        });

        lytApplication.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchDetailActivity(ApplicationFragment.class.getSimpleName());
            }
        });

        lytInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchDetailActivity(InfoFragment.class.getSimpleName());
            }
        });

        lytHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchDetailActivity(HelpFragment.class.getSimpleName());
            }
        });

        lytVideos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String URL;
                // The link depends on the stored language: LANGUAGE_ID 0 picks the first link, and
                // any other value, for example 1, picks the second.
                int langId = SharedPreferencesControl.getDefaultsI("LANGUAGE_ID", getBaseContext());
                if (langId == 0) {
                    URL = "https://www.youtube.com/playlist?list=PLAYLIST_ID_PRIMARY";
                } else {
                    URL = "https://www.youtube.com/playlist?list=PLAYLIST_ID_SECONDARY";
                }
                // The link opens in another app, and this activity is not finished, so returning
                // from that app lands back on this menu.
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
                startActivity(myIntent);
            }
        });

        lytFaq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the videos row, the FAQ link is fixed and does not vary with the language
                // setting.
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.lockvendor.example/faq.pdf"));
                startActivity(myIntent);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }

    /**
     * Starts a new ScanActivity instead of finishing this one. Its left-in, right-out animation
     * pair mirrors the pair used when a detail page is opened.
     */
    private void launchScanActivity() {
        // call the Activity
        Intent intent;
        intent = new Intent(this, ScanActivity.class);

        startActivity(intent);
        // setting the transition of the Activity
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    /**
     * FRAGMENT_NAME is the only data passed. SettingsDetailActivity reads it under the same key in
     * its onCreate, so the two key strings must stay identical.
     */
    private void launchDetailActivity(String fragment) {
        // call the Activity
        Intent intent;
        intent = new Intent(this, SettingsDetailActivity.class);
        intent.putExtra("FRAGMENT_NAME", fragment);

        startActivity(intent);
        // setting the transition of the Activity
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
    }

    /**
     * Captions are fetched by key from TranslationManager and replace whatever text the layout
     * gives these views.
     */
    void applyLanguages() {
        txtPassword.setText(TranslationManager.getInstance().getWord("actPasswordOpt"));
        txtLanguages.setText(TranslationManager.getInstance().getWord("actLanguageOpt"));
        txtApplication.setText(TranslationManager.getInstance().getWord("actAppSettings"));
        txtInfo.setText(TranslationManager.getInstance().getWord("actAppInfo"));
        txtVideos.setText(TranslationManager.getInstance().getWord("actVideos"));
        txtFaq.setText(TranslationManager.getInstance().getWord("actFaq"));

    }
}
