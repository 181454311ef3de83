/*
 * Hosts the one settings page chosen by the caller. onCreate reads the FRAGMENT_NAME extra and
 * matches it against the simple class names that SettingsActivity sends. It then places the
 * matching fragment into frame_layout, and an unknown name falls back to PasswordFragment. The
 * header back button opens SettingsActivity again, and the system back key does nothing.
 */
package com.velvevex.smartlock.UserInterface.AppSettings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velvevex.smartlock.R;

public class SettingsDetailActivity extends AppCompatActivity {

    ImageButton buttonNavBack;
    Fragment fragmentToOpen = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_detail);

        buttonNavBack = (ImageButton) findViewById(R.id.btnNavBack);

        buttonNavBackListener();

        String fragmentToOpenName = getIntent().getStringExtra("FRAGMENT_NAME");
        switch (fragmentToOpenName) {
            case "PasswordFragment":
                fragmentToOpen = PasswordFragment.newInstance();
                break;
            case "LanguageFragment":
                fragmentToOpen = LanguageFragment.newInstance();
                break;
            case "ApplicationFragment":
                fragmentToOpen = ApplicationFragment.newInstance();
                break;
            case "InfoFragment":
                fragmentToOpen = InfoFragment.newInstance();
                break;
            case "HelpFragment":
                fragmentToOpen = HelpFragment.newInstance();
                break;
            // Any name without a case, such as one sent after a fragment class is renamed, opens
            // the password page.
            default:
                fragmentToOpen = PasswordFragment.newInstance();
                break;
        }

        launchFragment(fragmentToOpen);

    }

    private void buttonNavBackListener() {
        buttonNavBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchSettingsActivity();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }

    /**
     * Starts SettingsActivity anew rather than finishing this activity, using the same backward
     * slide pair that SettingsActivity uses to return to ScanActivity.
     */
    private void launchSettingsActivity() {
        // call the Activity
        Intent intent;
        intent = new Intent(this, SettingsActivity.class);

        startActivity(intent);
        // setting the transition of the Activity
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    /**
     * replace removes whatever fragment frame_layout already holds, and the transaction is not
     * added to the back stack. commit schedules the change to run on the main thread rather than
     * at once.
     */
    void launchFragment(Fragment fragment) {

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.frame_layout, fragment);
        ft.commit();
    }

}
