/*
 * Drives the control screen for one selected lock over a Bluetooth link that is shared through the
 * CommunicationManager singleton. onCreate either connects or reuses an existing connection. The
 * activity registers itself as an observer, so link events arrive in onConnected, onDisconnected
 * and onDataReceived. A known device gets a delayed time sync and a battery/info poll. An unknown
 * device goes through a key-learning state machine driven by autoRecognationRunnable. Several
 * Handlers schedule delayed sends, and onPause cancels them through clearAllRunnables. The static
 * fields State, BatteryLevel, batteryReceived and isVisible carry values across activity instances
 * and are read by the posted runnables.
 */
package com.velvevex.smartlock.UserInterface.Control;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.velvevex.smartlock.Communication.CommunicationManager;
import com.velvevex.smartlock.Communication.ICommunicationObserver;
import com.velvevex.smartlock.Data.UtopicDevice;
import com.velvevex.smartlock.Database.Database;
import com.velvevex.smartlock.Database.SecurityModule;
import com.velvevex.smartlock.Database.SharedPreferencesControl;
import com.velvevex.smartlock.R;
import com.velvevex.smartlock.UserInterface.Scan.ScanActivity;
import com.velvevex.smartlock.Utility.AnimationUtility;
import com.velvevex.smartlock.Utility.DebugUtility;
import com.velvevex.smartlock.Utility.ProgressDialogHelper;
import com.velvevex.smartlock.Utility.TranslationManager;
import com.velvevex.smartlock.Utility.UIUtility;
import com.velvevex.smartlock.Utility.UtopicApiMessageAdapter;
import com.velvevex.smartlock.UtopicApi.DeviceManager;

import java.util.List;
import java.util.Timer;

public class ControlNavigationActivity extends AppCompatActivity implements ICommunicationObserver {

    /**
     * Views found in layout(); the three lock buttons and their labels start dimmed to 0.2 alpha
     * when not connected and are animated in by onConnected.
     */
    ImageButton btnLockFull, btnLockOnce, btnOpen, btnNavBack, btnDeviceSettings;
    /**
     * Each handler is replaced by a new instance whenever a delayed send is scheduled, so
     * clearAllRunnables can only reach the most recent one.
     */
    Handler autoRecognationHandler, autoTimeSender, autoGetInfoHandler;
    Handler disconnectionHandler;
    Handler connectionTimeout;
    Runnable connectionTimeoutRunnable;
    TextView txtState, txtDeviceName, txtFullyLock, txtLockOnce, txtUnlock, txtBattery;
    ImageView imgBattery;

    /**
     * Name passed in the SELECTED_TAG intent extra for a device not yet in the database; it is
     * shown as the title and stored as the tag when the DEV_KEY reply adds the device.
     */
    private String SelectedTag;
    private Timer tmrDelay;

    /**
     * True between onResume and onPause; the polling runnables check it and stop rescheduling once
     * the screen is no longer showing.
     */
    public static boolean isVisible = false;

    /**
     * Static, so the last lock state and battery flag survive a new instance of this activity;
     * onCreate replays State when it reuses a live connection.
     */
    private static String State = "";
    private static int BatteryLevel = 0;
    private static boolean batteryReceived = false;

    /**
     * Learning sequence for an unknown lock: S1 asks for the device key, S2 sends UNLOCK until the
     * lock reports the record ended with "*", S3 stops the loop.
     */
    public enum eRecognitionState {S0_OFF, S1_GETTING_KEY, S2_SENDING_OPEN, S3_END}

    private eRecognitionState RecognitionState = eRecognitionState.S0_OFF;
    /**
     * Number of resends made in the current learning run; reaching 8 aborts the run.
     */
    private int AutoRecognitionTaskTimeoutCounter;
    /**
     * Counts NOID replies; the unknown-device dialog is shown only on the second one.
     */
    private int NoIdCount = 0;

    /**
     * Set when startScanActivity runs while another app is in front; onResume then performs the
     * deferred jump to the scan screen.
     */
    private boolean isWatingReturnToScan = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_control);

        // The status bar colour can only be set from API 21 on, so older versions keep the default
        // bar.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorGray2));
        }

        isWatingReturnToScan = false;

        layout();
        applyTranslations();
        // The observer is registered before connect() is called below, so the connection callbacks
        // reach this activity.
        CommunicationManager.GetInstance().addObserver(this);

        // Not connected yet: dim the controls until onConnected animates them back, then start the
        // connection.
        if(!CommunicationManager.GetInstance().isConnected()) {
            btnOpen.setAlpha(0.2f);
            btnLockFull.setAlpha(0.2f);
            btnLockOnce.setAlpha(0.2f);
            txtUnlock.setAlpha(0.2f);
            txtLockOnce.setAlpha(0.2f);
            txtFullyLock.setAlpha(0.2f);



            // A device already in the database shows its stored tag, and its battery is fetched
            // again after connecting.
            if (Database.getInstance().isBarrelIDRecorded(UtopicDevice.SelectedUtopicDevice.getMacId())){
                txtDeviceName.setText(Database.getInstance().getBarrelTagByID(UtopicDevice.SelectedUtopicDevice.getMacId()));
                batteryReceived=false;

            } else {
                // An unknown device takes its title from the intent and gets the handlers the
                // learning sequence posts to. The learning dialog stays up until the sequence
                // finishes or onConnected closes it.
                try{
                    Intent intent = getIntent();
                    SelectedTag = intent.getStringExtra("SELECTED_TAG");
                } catch (Exception ex){}
                autoRecognationHandler = new Handler();
                autoTimeSender= new Handler();
                txtDeviceName.setText(SelectedTag);

                ProgressDialogHelper.showLearningDialog(this);

            }

            CommunicationManager.GetInstance().connect(getApplicationContext(), UtopicDevice.SelectedUtopicDevice.getMacId());
        } else if(Database.getInstance().isBarrelIDRecorded(UtopicDevice.SelectedUtopicDevice.getMacId())){
            txtDeviceName.setText(Database.getInstance().getBarrelTagByID(UtopicDevice.SelectedUtopicDevice.getMacId()));
            // An empty cached battery string means no "%" reply has been stored yet, so
            // GET_INFORMATION is sent and batteryReceived stays false until the reply arrives.
            if(UtopicDevice.SelectedUtopicDevice.getBattery().isEmpty()) {
                batteryReceived=false;
                CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_INFORMATION));
            } else {
                batteryReceived=true;
                applyBattery(Integer.parseInt(UtopicDevice.SelectedUtopicDevice.getBattery()));
                applyState(State);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered again here because onPause removes the observer each time the screen leaves
        // the foreground.
        CommunicationManager.GetInstance().addObserver(this);
        isVisible = true;

        if(isWatingReturnToScan){
            startScanActivity();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        isVisible = false;

        ProgressDialogHelper.finishAlertView();

        // Pending sends and polls are cancelled and the observer detached, so no link traffic is
        // generated for a screen that is not shown.
        clearAllRunnables();
        CommunicationManager.GetInstance().removeObserver(this);
    }

    @Override
    public void onBackPressed() {
        // The system back key goes through the same disconnect-then-scan path as the on-screen
        // back button.
        btnNavBack.performClick();
    }

    void layout()
    {
        btnNavBack = (ImageButton)findViewById(R.id.btnNavBack);
        btnDeviceSettings = (ImageButton)findViewById(R.id.btnSettings);
        btnOpen = (ImageButton)findViewById(R.id.btnOpen);
        btnLockOnce = (ImageButton)findViewById(R.id.btnLockOnce);
        btnLockFull = (ImageButton)findViewById(R.id.btnLockFull);
        txtState = (TextView) findViewById(R.id.txtState);
        txtDeviceName = (TextView) findViewById(R.id.txtDeviceName);
        imgBattery = (ImageView) findViewById(R.id.imgBattery);
        txtFullyLock = (TextView)findViewById(R.id.txtFullyLock);
        txtLockOnce = (TextView)findViewById(R.id.txtLockOnce);
        txtUnlock = (TextView)findViewById(R.id.txtUnlock);
        txtBattery = (TextView)findViewById(R.id.txtBattery);

        // Back asks the lock to disconnect and shows a dialog. After 1000 ms it drops the link
        // locally and returns to the scan screen, which gives the DISCONNECT message time to be
        // sent first.
        btnNavBack.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.DISCONNECT));

                ProgressDialogHelper.showDisconnectingDialog(ControlNavigationActivity.this);

                disconnectionHandler = new Handler();
                disconnectionHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CommunicationManager.GetInstance().disconnect();
                        startScanActivity();
                    }
                }, 1000);
            }
        });

        btnDeviceSettings.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
             startDeviceSettingsActivity();
            }
        });

        // Each lock operation goes through sendCommandTwice, so every press writes the same frame
        // twice.
        btnOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { sendCommandTwice(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.UNLOCK));}
        });
        btnLockOnce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommandTwice(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.LOCK_ONE));
            }
        });
        btnLockFull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommandTwice(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.LOCK_FULL));
            }
        });
    }

    void applyTranslations()
    {
        txtFullyLock.setText(TranslationManager.getInstance().getWord("actFullRoundLock"));
        txtLockOnce.setText(TranslationManager.getInstance().getWord("actOneRoundLock"));
        txtUnlock.setText(TranslationManager.getInstance().getWord("actUnlock"));
    }

    /**
     * Writes the frame at once and again 750 ms later; for example, an UNLOCK press sends at 0 ms
     * and 750 ms. Nothing is sent when the link is down. The sending dialog is shown only for
     * devices flagged responsive, and a state reply from the lock is what closes it.
     */
    void sendCommandTwice(final byte[] data)
    {
        if(CommunicationManager.GetInstance().isConnected())
        {
            CommunicationManager.GetInstance().sendData(data);

            autoTimeSender = new Handler();
            autoTimeSender.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CommunicationManager.GetInstance().sendData(data);
                }
            }, 750);

            if(UtopicDevice.SelectedUtopicDevice.isResponsive())
            {
                ProgressDialogHelper.showSendingDialog(this);
            }
        }
    }


    void startScanActivity(){
        // When another app is on top, starting an activity is deferred: the flag is set and
        // onResume performs the jump.
        if(isForeground(this.getApplicationContext())){
            Intent intent = new Intent(ControlNavigationActivity.this, ScanActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        } else {
            isWatingReturnToScan = true;
        }
    }

    /**
     * Reports whether the top activity of the most recent task belongs to this app's package.
     */
    public boolean isForeground(Context context)
    {
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager.getRunningTasks(1);
        ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
        if (componentInfo.getPackageName().equals(context.getPackageName())) {
            return true;
        }else{
            return false;
        }
    }

    private void startDeviceSettingsActivity(){
        Intent intent = new Intent(ControlNavigationActivity.this, SettingsNavigationActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
    }



    /**
     * The counter is reset and the state set to S1 before the first tick runs synchronously. Later
     * ticks depend on autoRecognationHandler, which onCreate creates only on the unknown-device
     * path.
     */
    void startAutoRecognationTask() {
        AutoRecognitionTaskTimeoutCounter = 0;
        RecognitionState = eRecognitionState.S1_GETTING_KEY;

        autoRecognationRunnable.run();
    }

    /**
     * Each tick sends the request for the current state and reschedules itself every 2000 ms. In
     * S1 it asks for the key and in S2 it sends UNLOCK; onDataReceived advances the state. The
     * counter goes from 0 to 8, so a run that never reaches S3 sends nine requests over about 16
     * seconds, then disconnects and returns to scanning. Exceptions are logged so that a failing
     * tick does not crash the UI thread.
     */
    Runnable autoRecognationRunnable = new Runnable() {
        @Override
        public void run() {
        try {
            if (isVisible) {
                boolean isTimeout = true;

                if (RecognitionState == eRecognitionState.S1_GETTING_KEY) {
                    CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_KEY));
                    DebugUtility.log("SendMeYourkey");

                } else if (RecognitionState == eRecognitionState.S2_SENDING_OPEN) {
                    DebugUtility.log("Recog Open Before");
                    CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.UNLOCK));
                    DebugUtility.log("Recog Open");

                } else if (RecognitionState == eRecognitionState.S3_END) {
                    isTimeout = false;
                    ProgressDialogHelper.finishAlertView();
                    DebugUtility.log("Recog finished");
                }

                if (isTimeout) {
                    if (AutoRecognitionTaskTimeoutCounter == 8) {
                        CommunicationManager.GetInstance().disconnect();
                        startScanActivity();
                    } else {
                        AutoRecognitionTaskTimeoutCounter++;
                        autoRecognationHandler.postDelayed(autoRecognationRunnable, 2000);
                    }
                }
            } else {
                autoRecognationHandler.removeCallbacks(null);
            }
        } catch (Exception ex) { DebugUtility.log("[ControlNavigationActivity] [autoRecognationRunnable] " + ex.getMessage());}
        }
    };


    private void clearAllRunnables(){
        if(tmrDelay != null) { tmrDelay.cancel(); tmrDelay.purge(); tmrDelay = null; }
        if(autoTimeSender != null) { autoTimeSender.removeCallbacks(null); autoTimeSender = null; }
        if(autoRecognationRunnable != null & autoRecognationHandler != null) { autoRecognationHandler.removeCallbacks(null); autoRecognationRunnable = null; }
        if(autoGetInfoHandler != null) { autoGetInfoHandler.removeCallbacks(null); autoGetInfoHandler = null; }
        if(connectionTimeout != null) { connectionTimeout.removeCallbacks(connectionTimeoutRunnable); connectionTimeout = null; }
        if(disconnectionHandler != null){  disconnectionHandler.removeCallbacks(null); disconnectionHandler = null; }
    }

    /**
     * Maps a lock state code to a label and colour. Codes starting with "OP" are open states shown
     * in blue, and "CL"/"C1" codes are closed states shown in red. A trailing R selects the
     * finished wording and B the in-progress wording; for example, "C1B" shows the locking text in
     * red. A null code returns without touching State, while any other unknown code leaves the
     * label as it is but is still stored.
     */
    private void  applyState(String state)
    {
        int colorBlue = Color.parseColor("#004a98");
        int colorRed = Color.parseColor("#ae2220");

        if(state == null)
            return;

        if(state.equals("OPR"))
        {
            txtState.setText(TranslationManager.getInstance().getWord("actUnlocked"));
            txtState.setTextColor(colorBlue);
        }
        else if(state.equals("OPB"))
        {
            txtState.setText(TranslationManager.getInstance().getWord("actUnlocking"));
            txtState.setTextColor(colorBlue);
        }
        else if(state.equals("CLR"))
        {
            txtState.setText(TranslationManager.getInstance().getWord("actLocked"));
            txtState.setTextColor(colorRed);
        }
        else if(state.equals("CLB"))
        {
            txtState.setText(TranslationManager.getInstance().getWord("actLocking"));
            txtState.setTextColor(colorRed);
        }
        else if(state.equals("C1R"))
        {
            txtState.setText(TranslationManager.getInstance().getWord("actLocked"));
            txtState.setTextColor(colorRed);
        }
        else if(state.equals("C1B"))
        {
            txtState.setText(TranslationManager.getInstance().getWord("actLocking"));
            txtState.setTextColor(colorRed);
        }

        State = state;
    }

    /**
     * Runs only while the battery label holds no "%", so the icon and any warning are applied once
     * per screen. The value is shown as "%" followed by the number, for example 42 becomes "%42"
     * with the battery_2 icon. The bands are: 76 and up gives battery_4, 51–75 battery_3, 26–50
     * battery_2, 11–25 battery_1 with the critical dialog, and 1–10 battery_0 with the same
     * dialog. A value of 0 or below changes only the text.
     */
    private void applyBattery(int value)
    {
        if(!txtBattery.getText().toString().contains("%"))
        {
            txtBattery.setText("%" + String.valueOf(value));

            if(value > 75)
            {
                imgBattery.setImageResource(R.drawable.battery_4);
            }
            else if(value > 50)
            {
                imgBattery.setImageResource(R.drawable.battery_3);
            }
            else if(value > 25)
            {
                imgBattery.setImageResource(R.drawable.battery_2);
            }
            else if(value > 10)
            {
                final Dialog mDialog = new Dialog(this);
                mDialog.setContentView(R.layout.battery_dialog);
                final Button button = (Button)mDialog.findViewById(R.id.btnOk);
                TextView txtBatteryHeader = (TextView)mDialog.findViewById(R.id.txtBatteryMessageHeader);
                TextView txtBatteryMessage = (TextView)mDialog.findViewById(R.id.txtBatteryMessage);

                txtBatteryHeader.setText(TranslationManager.getInstance().getWord("actCriticalBatteryWarning"));
                txtBatteryMessage.setText(TranslationManager.getInstance().getWord("actCriticalBatteryMessage"));
                button.setText(TranslationManager.getInstance().getWord("actOk"));

                mDialog.show();
                mDialog.getWindow().setLayout(RadioGroup.LayoutParams.WRAP_CONTENT,RadioGroup.LayoutParams.WRAP_CONTENT);

                button.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                    }
                });

                imgBattery.setImageResource(R.drawable.battery_1);
            }
            else if(value > 0)
            {
                final Dialog mDialog = new Dialog(this);
                mDialog.setContentView(R.layout.battery_dialog);
                final Button button = (Button)mDialog.findViewById(R.id.btnOk);
                TextView txtBatteryHeader = (TextView)mDialog.findViewById(R.id.txtBatteryMessageHeader);
                TextView txtBatteryMessage = (TextView)mDialog.findViewById(R.id.txtBatteryMessage);

                txtBatteryHeader.setText(TranslationManager.getInstance().getWord("actCriticalBatteryWarning"));
                txtBatteryMessage.setText(TranslationManager.getInstance().getWord("actCriticalBatteryMessage"));
                button.setText(TranslationManager.getInstance().getWord("actOk"));

                mDialog.show();
                mDialog.getWindow().setLayout(RadioGroup.LayoutParams.WRAP_CONTENT,RadioGroup.LayoutParams.WRAP_CONTENT);

                button.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                    }
                });

                imgBattery.setImageResource(R.drawable.battery_0);
            }

            BatteryLevel = value;
        }
    }

    /**
     * Offered after repeated NOID replies. Delete removes the stored record for this MAC and
     * disconnects; Cancel only disconnects.
     */
    public void noIdWarning(){
        AlertDialog.Builder ad= new AlertDialog.Builder(this);
        ad.setTitle(TranslationManager.getInstance().getWord("actUnknownDeviceTitle"));
        ad.setMessage(TranslationManager.getInstance().getWord("actUnknownDeviceBody"));
        ad.setCancelable(true);

        ad.setPositiveButton(TranslationManager.getInstance().getWord("actDeleteDevice"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                Database.getInstance().deleteDevice(UtopicDevice.SelectedUtopicDevice.getMacId());
                UIUtility.ShowToastMessage(ControlNavigationActivity.this, TranslationManager.getInstance().getWord("actDeviceDeleted"));
                CommunicationManager.GetInstance().disconnect();
            }
        });

        ad.setNegativeButton(TranslationManager.getInstance().getWord("actCancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                CommunicationManager.GetInstance().disconnect();
            }
        });

        AlertDialog alertDialog=ad.create();
        alertDialog.show();
    }

    /**
     * Shown for a DND reply; it only informs the user and changes no state.
     */
    public void noAccessWarning(){
        AlertDialog.Builder ad= new AlertDialog.Builder(this);
        ad.setTitle(TranslationManager.getInstance().getWord("actWarning"));
        ad.setMessage(TranslationManager.getInstance().getWord("actAccessDenied"));
        ad.setCancelable(true);

        ad.setPositiveButton(TranslationManager.getInstance().getWord("actOk"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
            }
        });
        AlertDialog alertDialog=ad.create();
        alertDialog.show();
    }


/***********************************************************************************************************************************************
 * COMMUNICATION OBSERVER METHODS                                                                                                              *
 ***********************************************************************************************************************************************/

    @Override
    public void onConnected() {
        // Takes the controls out of the dimmed state and continues only when the link is up and
        // the chip type is known.
        if(connectionTimeout != null){ connectionTimeout.removeCallbacks(null); }

        AnimationUtility.getInstance().appearAnimation(btnOpen);
        AnimationUtility.getInstance().appearAnimation(btnLockFull);
        AnimationUtility.getInstance().appearAnimation(btnLockOnce);
        AnimationUtility.getInstance().appearAnimation(txtUnlock);
        AnimationUtility.getInstance().appearAnimation(txtLockOnce);
        AnimationUtility.getInstance().appearAnimation(txtFullyLock);

        if(CommunicationManager.GetInstance().isConnected() && CommunicationManager.GetInstance().getBleType() != null)
        {
            // Known device: it is remembered as the last connected one, and after 1500 ms the
            // chip-specific setup starts.
            if(Database.getInstance().isBarrelIDRecorded(UtopicDevice.SelectedUtopicDevice.getMacId())) {
                SharedPreferencesControl.setDefaults("LAST_CONNECTED_DEVICE", UtopicDevice.SelectedUtopicDevice.getMacId(), ControlNavigationActivity.this.getBaseContext());

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final DeviceManager.BluetoothChipType bleType = CommunicationManager.GetInstance().getBleType();

                        // For the RN420 chip, the info poll starts 2000 ms into the delayed block
                        // and SET_TIME follows at 2750 ms. Measured from connection, that is 3.5 s
                        // and 4.25 s. The poll repeats every 3000 ms while the screen is visible
                        // and no battery value has arrived.
                        if(bleType == DeviceManager.BluetoothChipType.MICROCHIP_RN420) {
                            autoGetInfoHandler = new Handler();
                            autoGetInfoHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    try {
                                        if (isVisible && !batteryReceived) {
                                            CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_INFORMATION));

                                            // GET_USERS follows the info request only when the
                                            // stored per-device flag is set. The flag is cleared
                                            // first, so the user list is requested once per flag.
                                            if (Database.getInstance().getUserGetOnConnection(UtopicDevice.SelectedUtopicDevice.getMacId())) {

                                                Database.getInstance().setUserGetOnConnection(UtopicDevice.SelectedUtopicDevice.getMacId(), false);

                                                CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_USERS));
                                            }
                                            autoGetInfoHandler.postDelayed(this, 3000);

                                        }
                                    } catch (Exception ex) { DebugUtility.log("[ControlNavigationActivity][autoGetInfoHandler.run] " + ex.getMessage()); }
                                }
                            }, 2000);


                            autoTimeSender = new Handler();
                            autoTimeSender.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.SET_TIME));
                                }
                            }, 2750);

                            CommunicationManager.GetInstance().startWaitRoutine();
                        } else if(bleType == DeviceManager.BluetoothChipType.NORDIC_53382) {
                            autoTimeSender = new Handler();
                            autoTimeSender.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.SET_TIME));
                                }
                            }, 2750);

                            autoGetInfoHandler = new Handler();
                            autoGetInfoHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    try {
                                        if (isVisible && !batteryReceived) {
                                            CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_INFORMATION));

                                            if (Database.getInstance().getUserGetOnConnection(UtopicDevice.SelectedUtopicDevice.getMacId())) {

                                                Database.getInstance().setUserGetOnConnection(UtopicDevice.SelectedUtopicDevice.getMacId(), false);

                                                CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_USERS));
                                            }
                                            autoGetInfoHandler.postDelayed(this, 3000);

                                        }
                                    } catch (Exception ex) { DebugUtility.log("[ControlNavigationActivity][autoGetInfoHandler.run] " + ex.getMessage()); }
                                }
                            }, 1000);

                            CommunicationManager.GetInstance().startWaitRoutine();
                        }
                    }
                }, 1500);

                // This runs immediately and does not wait for the 1500 ms block above.
                ProgressDialogHelper.finishAlertView();


            } else {
                // Unknown device: both supported chip types start the learning sequence; any other
                // chip type starts nothing.
                DeviceManager.BluetoothChipType bleType = CommunicationManager.GetInstance().getBleType();

                if (bleType == DeviceManager.BluetoothChipType.MICROCHIP_RN420) {
                    startAutoRecognationTask();
                } else if(bleType == DeviceManager.BluetoothChipType.NORDIC_53382) {
                    startAutoRecognationTask();
                }
            }
        }
    }

    @Override
    public void onDisconnected() { startScanActivity();}

    @Override
    public void onDataReceived(byte[] data) {
        // The frame is decoded with the platform default charset. The branches are tested in
        // order, so a message that matches an earlier contains() test never reaches the later
        // branches.
        String receivedData = new String(data);

        DebugUtility.log("onDataReceived: " + receivedData);

        // The 8-character "DEV_KEY:" prefix is stripped before the key is stored. The device is
        // then recorded under the intent tag, and moving to S2 makes the next learning tick send
        // UNLOCK.
        if(receivedData.contains("DEV_KEY:")){
            SecurityModule.storedata(receivedData.substring(8, receivedData.length()), UtopicDevice.SelectedUtopicDevice.getMacId());
            Database.getInstance().addNewBarrel(UtopicDevice.SelectedUtopicDevice.getMacId(), UtopicDevice.SelectedUtopicDevice.getName(), SelectedTag);

            RecognitionState = eRecognitionState.S2_SENDING_OPEN;

        } else if(receivedData.contains("ADM")){
            // A reply containing "ADM" marks the user as admin and makes the settings button fully
            // visible.
            btnDeviceSettings.setAlpha(1.0f);
            UtopicDevice.SelectedUtopicDevice.setAdminity(true);

        } else if(receivedData.startsWith("%")){ //Battery
            // Battery replies have the form "%" followed by decimal digits, for example "%64"
            // gives 64. If parsing fails, batteryReceived stays false, so the info poll keeps
            // asking.
            String battery = receivedData.substring(1, receivedData.length());
            try {
                int batteryValue = Integer.parseInt(battery);
                UtopicDevice.SelectedUtopicDevice.setBattery(battery);
                applyBattery(batteryValue);
                batteryReceived = true;
            } catch (NumberFormatException ex) { DebugUtility.log("[ControlNavigationActivity] [onDataReceived] " + ex.getMessage()); }

        } else if(receivedData.equals("OPR") || receivedData.equals("OPB") || receivedData.equals("CLR") ||
                receivedData.equals("CLB") || receivedData.equals("C1R") || receivedData.equals("C1B")) {
            // Any of the six state codes closes the sending or learning dialog before the label is
            // updated.
            ProgressDialogHelper.finishAlertView();
            applyState(receivedData);

        } else if(receivedData.equals("NOID")){ //No barrel id
            NoIdCount++;
            // The warning needs both a second NOID and a battery label that is still empty.
            if(txtBattery.getText().equals("") && NoIdCount == 2){
                noIdWarning();
            }

        } else if(receivedData.equals("DND")){ //Access denied
          noAccessWarning();

        } else if(receivedData.contains("H:")){ //H value (Admin)
            // Everything after the two-character "H:" is stored as the H value.
            UtopicDevice.SelectedUtopicDevice.setHvalue(receivedData.substring(2));

        } else if(receivedData.equals("*")){ //Ended record
            // The "*" reply only matters during S2. It ends the learning loop and saves the device
            // as last connected, then requests the info once after 2000 ms. batteryReceived is
            // reset so the reply updates the battery.
            if(RecognitionState == eRecognitionState.S2_SENDING_OPEN) {
                RecognitionState = eRecognitionState.S3_END;
                autoRecognationHandler.removeCallbacks(null);

                SharedPreferencesControl.setDefaults("LAST_CONNECTED_DEVICE", UtopicDevice.SelectedUtopicDevice.getMacId(), ControlNavigationActivity.this.getBaseContext());

                autoGetInfoHandler = new Handler();
                autoGetInfoHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_INFORMATION));
                    }
                }, 2000);
                batteryReceived=false;
            }

        } else if(receivedData.contains("V:") && receivedData.contains(",")){
            // The "V:" prefix is dropped and the rest split at commas; for example, "V:A1,2.3"
            // gives type "A1" and version "2.3". Replies with fewer than two fields are ignored.
            String dataArray[] = receivedData.substring(2, receivedData.length()).split(",");
            if(dataArray.length >= 2) {
                String type = dataArray[0];
                String version = dataArray[1];

                DebugUtility.log("type: " + type);
                DebugUtility.log("version: " + version);

                UtopicDevice.SelectedUtopicDevice.setType(type, version);
            }

        } else if(receivedData.startsWith("U") && receivedData.length() == 3){
            try {
                // "U" plus two hex digits holds the registered user count; for example, "U0A"
                // gives 10.
                int registeredUserCount = Integer.valueOf(receivedData.substring(1, receivedData.length()), 16);
                UtopicDevice.SelectedUtopicDevice.setUserCount(registeredUserCount);
            } catch (NumberFormatException ex) { DebugUtility.log("[ControlNavigationActivity] [onDataReceived] " + ex.getMessage()); }

        } else if(receivedData.startsWith("C") && receivedData.length() == 5){
            try {
                // "C" plus four hex digits holds the operation count; for example, "C00FF" gives
                // 255. The three-character state codes starting with C are handled by the earlier
                // branch and never reach this length-5 test.
                int operationCount = Integer.parseInt(receivedData.substring(1, receivedData.length()), 16);
                UtopicDevice.SelectedUtopicDevice.setOperationCount(operationCount);
            } catch (NumberFormatException ex) { DebugUtility.log("[ControlNavigationActivity] [onDataReceived] " + ex.getMessage()); }
        }
    }
}
