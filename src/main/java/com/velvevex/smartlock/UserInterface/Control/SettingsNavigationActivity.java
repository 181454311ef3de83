/*
 * Hosts the device settings screens in a single frame layout, switched through a four-item bottom
 * navigation bar (info, device settings, users, reports). The tab fragments are created the first
 * time their tab is chosen and reused after that; the info fragment is created directly in
 * onCreate and shown first. The static instance and ActiveFragment let fragments call showFragment
 * and let back handling know what is on screen. The activity observes CommunicationManager from
 * onCreate/onResume until onPause, and on connection it re-enables the connection-dependent tabs.
 */
package com.velvevex.smartlock.UserInterface.Control;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.velvevex.smartlock.Communication.CommunicationManager;
import com.velvevex.smartlock.Communication.ICommunicationObserver;
import com.velvevex.smartlock.Data.UtopicDevice;
import com.velvevex.smartlock.R;
import com.velvevex.smartlock.UserInterface.BaseFragment;
import com.velvevex.smartlock.UserInterface.Scan.ScanActivity;
import com.velvevex.smartlock.Utility.DebugUtility;
import com.velvevex.smartlock.Utility.TranslationManager;
import com.velvevex.smartlock.Utility.UIUtility;

import java.util.Timer;

public class SettingsNavigationActivity extends AppCompatActivity implements ICommunicationObserver {
    DeviceInfoFragment frInfo = null;
    DeviceSettingsFragment frKnobSettings = null;
    UsersMainFragment frUsers = null;
    ReportFragment frReport = null;

    /**
     * The fragment currently placed in frame_layout. onBackPressed uses it to tell tab fragments
     * apart from sub-screens.
     */
    public static BaseFragment ActiveFragment;
    BottomNavigationView bottomNavigationView;
    private Timer tmrDelay;
    ImageButton btnNavBack;
    TextView txtMenuName;

    /**
     * Set in onCreate so that fragments can reach showFragment without holding a reference to the
     * activity.
     */
    public static SettingsNavigationActivity instance = null;
    /**
     * True only between onResume and onPause.
     */
    public static boolean isVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_settings);

        instance = this;

        //region Add Observer
        CommunicationManager.GetInstance().addObserver(this);
        //endregion

        //region Keep the screen on so the device does not go to standby
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //endregion

        btnNavBack = (ImageButton)findViewById(R.id.btnNavBack);

        buttonNavBackListener();

        txtMenuName= (TextView)findViewById(R.id.txtMenuName);

        bottomNavigationView = (BottomNavigationView)findViewById(R.id.navigation);

        Menu menu = bottomNavigationView.getMenu();
        MenuItem infoMenuItem = menu.getItem(0);
        // Titles come from TranslationManager by key, so the order of items in the menu resource
        // must match indices 0–3 used here.
        infoMenuItem.setTitle(TranslationManager.getInstance().getWord("actInformation"));

        MenuItem settingsMenuItem = menu.getItem(1);
        settingsMenuItem.setTitle(TranslationManager.getInstance().getWord("actDeviceSettings"));

        MenuItem usersMenuItem = menu.getItem(2);
        usersMenuItem.setTitle(TranslationManager.getInstance().getWord("actUsers"));

        MenuItem reportsMenuItem = menu.getItem(3);
        reportsMenuItem.setTitle(TranslationManager.getInstance().getWord("actReports"));

        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener()
        {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Tab changes are refused while an update is running: a toast is shown and false
                // is returned, so the selection does not move.
                if (!DeviceUpdateFragment.isUpdateStarted) {
                    // When the selected device's getAdminity() is false, returning false leaves
                    // the tab selection and the fragment unchanged.
                    if (UtopicDevice.SelectedUtopicDevice.getAdminity()) {
                        BaseFragment selectedFragment = null;

                        switch (item.getItemId()) {
                            case R.id.action_device_info:
                                if (frInfo == null)
                                    frInfo = DeviceInfoFragment.newInstance();

                                selectedFragment = frInfo;
                                break;
                            case R.id.action_knob_settings:
                                if (frKnobSettings == null)
                                    frKnobSettings = DeviceSettingsFragment.newInstance();

                                selectedFragment = frKnobSettings;
                                break;
                            case R.id.action_users:
                                if (frUsers == null)
                                    frUsers = UsersMainFragment.newInstance();

                                selectedFragment = frUsers;
                                break;
                            case R.id.action_reports:
                                if (frReport == null)
                                    frReport = ReportFragment.newInstance();

                                selectedFragment = frReport;
                                break;
                        }

                        ActiveFragment = selectedFragment;

                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.frame_layout, selectedFragment);
                        // Each tab switch is added to the back stack, but onBackPressed below
                        // leaves for ControlNavigationActivity whenever a tab fragment is active.
                        transaction.addToBackStack(null);
                        transaction.commit();

                        // Returning true lets BottomNavigationView mark the tapped item as
                        // selected.
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    UIUtility.ShowToastMessage(getApplicationContext(), TranslationManager.getInstance().getWord("actUpdating"));
                }
                return false;
            }
        });

        // The info tab is always created fresh here, so frInfo is never null after onCreate.
        frInfo = DeviceInfoFragment.newInstance();
        ActiveFragment = frInfo;

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(null);
        transaction.replace(R.id.frame_layout, ActiveFragment);
        transaction.commit();

        // Sets the enabled state of the tabs right away, since onConnected only fires on a later
        // connection.
        refreshNavigationBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        CommunicationManager.GetInstance().addObserver(this);
        isVisible = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isVisible = false;

        // Cancels and clears any pending delay timer, so it cannot fire while the activity is not
        // in the foreground.
        if (tmrDelay != null) {
            DebugUtility.log("Delay timer cancelled.");
            tmrDelay.cancel();
            tmrDelay = null;
        }

        // Remove Observer
        CommunicationManager.GetInstance().removeObserver(this);
    }

    @Override
    public void onBackPressed() {
        // From any of the four tab fragments, back leaves this screen for
        // ControlNavigationActivity. Sub-screens handle back themselves; for example,
        // UserNameChangeFragment returns to UserFragment.
        if (ActiveFragment == frInfo || ActiveFragment == frKnobSettings || ActiveFragment == frUsers || ActiveFragment == frReport) {
            startActivity(new Intent(SettingsNavigationActivity.this, ControlNavigationActivity.class));
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        } else {
            if (ActiveFragment != null)
                ActiveFragment.onBackPressed();
        }
    }

    public void refreshNavigationBar() {
        boolean isConnected = CommunicationManager.GetInstance().isConnected();
        // The info and users tabs are left enabled whatever the connection state.
        bottomNavigationView.getMenu().getItem(1).setEnabled(isConnected);   // Device settings tab
        bottomNavigationView.getMenu().getItem(3).setEnabled(isConnected);   // Reports tab
    }

    public void showKnobInfo() {
        // These helpers pass the cached tab fragment, which exists only after its tab has been
        // opened, except frInfo, which onCreate creates.
        showFragment(frInfo, true);
    }

    public void showKnobSettings() {
        showFragment(frKnobSettings, true);
    }

    public void showUsersMain() {
        showFragment(frUsers, true);
    }

    /**
     * Replaces the shown fragment and records it as ActiveFragment. fromLeftToRight picks the
     * slide-from-left animation pair, otherwise slide-from-right; every call adds a back-stack
     * entry.
     */
    public void showFragment(BaseFragment fragment, boolean fromLeftToRight) {
        ActiveFragment = fragment;

        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        if (fromLeftToRight) {
            transaction.setCustomAnimations(R.anim.slide_from_left, R.anim.slide_to_right);
        } else {
            transaction.setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left);
        }

        transaction.replace(R.id.frame_layout, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void startScanActivity() {
        startActivity(new Intent(SettingsNavigationActivity.this, ScanActivity.class));
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    public void launchQuickSetupActivity() {
        startActivity(new Intent(SettingsNavigationActivity.this, QuickSetupActivity.class));
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
    }

    private void buttonNavBackListener() {
        btnNavBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back button is blocked during an update with the same "actUpdating" toast
                // used for tab changes.
                if (!DeviceUpdateFragment.isUpdateStarted) {
                    onBackPressed();
                } else {
                    UIUtility.ShowToastMessage(getApplicationContext(), TranslationManager.getInstance().getWord("actUpdating"));
                }
            }
        });
    }

    @Override
    public void onConnected() {
        // Called when a connection is made, so that the settings and reports tabs become enabled.
        refreshNavigationBar();
    }

    @Override
    public void onDataReceived(byte[] dataAsByteArray) {
        String dataReceived = new String(dataAsByteArray);
    }

    @Override
    public void onDisconnected() {
    }
}
