/*
 * Runs a step-by-step setup for the selected lock device, showing one layout panel at a time. Each
 * button press sends operations through the shared CommunicationManager, waits a fixed delay
 * (often behind a progress dialog), and then switches to the next panel. Activate hides every
 * panel before showing the requested one, so the visible panel is the only record of the current
 * step, and the back button reads those visibilities to choose the previous step. Choosing the
 * left or right locking direction stores a motor direction in the Database for the device's MAC id
 * and swaps the illustrations to that side. The isOnKey value, read from the selected device,
 * decides whether the key steps run. While in the foreground the activity observes device data,
 * logs each message and notifies an optional Callback.
 */
package com.velvevex.smartlock.UserInterface.Control;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velvevex.smartlock.Communication.CommunicationManager;
import com.velvevex.smartlock.Communication.ICommunicationObserver;
import com.velvevex.smartlock.Data.UtopicDevice;
import com.velvevex.smartlock.Database.Database;
import com.velvevex.smartlock.R;
import com.velvevex.smartlock.Utility.DebugUtility;
import com.velvevex.smartlock.Utility.ProgressDialogHelper;
import com.velvevex.smartlock.Utility.TranslationManager;
import com.velvevex.smartlock.Utility.UtopicApiMessageAdapter;
import com.velvevex.smartlock.UtopicApi.DeviceSettings;

import java.nio.charset.StandardCharsets;
import java.util.TimerTask;

/**
 * Activity that drives the setup and receives device data as an ICommunicationObserver; it keeps
 * no step counter, because the current step is derived from which panel is VISIBLE.
 */
public class QuickSetupActivity extends AppCompatActivity implements ICommunicationObserver {

    /**
     * Static flag, readable without a reference to the activity: true between onResume and
     * onPause, false otherwise, including before the first resume.
     */
    public static boolean isVisible;

    /**
     * Step buttons; each gets its click listener in layout(), and that listener decides which
     * operations are sent and which panel comes next.
     */
    public ImageButton btnMontageOk;
    public ImageButton btnMontageCancel;
    public ImageButton btnSetLockingDirectionLeft;
    public ImageButton btnSetLockingDirectionRight;
    public ImageButton btnOpenDoor;
    public ImageButton btnTestLockStart;
    public ImageButton btnTestLockCheckOk;
    public ImageButton btnTestLockCheckWrong;
    public ImageButton btnResult;
    public ImageButton btnTestResultError;
    public ImageButton btnRestartTest;
    public ImageButton btnKeyIn;
    public ImageButton btnKeyOutAndRotateOk;
    public ImageButton btnKeyAskForLockedOk;
    public ImageButton btnKeyAskForLockedWrong;
    public ImageButton btnKeyReInRotateOk;
    public ImageButton btnKeyReInRotateNot;
    public ImageButton btnKeyReOutOk;

    /**
     * Illustrations that the left and right direction buttons replace with side-specific
     * drawables, so every later step shows the chosen side.
     */
    public ImageView imgOpenDoor;
    public ImageView imgAdjustingNumberOfRotation;
    public ImageView imgTestLockStart;
    public ImageView imgTestLockCheck;
    public ImageView imgResult;
    public ImageView imgTestResultError;
    public ImageView imgKeyOpenCloseTest;
    public ImageView imgKeyAskForLocked;

    /**
     * Back arrow; where it leads depends on which panel is visible when it is pressed.
     */
    ImageButton btnNavBack;

    /**
     * One panel per setup step; Activate keeps exactly one of these fourteen VISIBLE, and the back
     * button relies on that.
     */
    public LinearLayout lytMontage;
    public LinearLayout lytOpenDoor;
    public LinearLayout lytAdjustingNumberOfRotation;
    public LinearLayout lytTestLockStart;
    public LinearLayout lytTestLockCheck;
    public LinearLayout lytResult;
    public LinearLayout lytTestResultError;
    public LinearLayout lytSetLockingDirection;
    public LinearLayout lytKeyIn;
    public LinearLayout lytKeyOutAndRotate;
    public LinearLayout lytKeyOpenCloseTest;
    public LinearLayout lytKeyAskForLocked;
    public LinearLayout lytKeyReInRotate;
    public LinearLayout lytKeyReOut;

    /**
     * Labels whose text applyTranslations sets from TranslationManager keys; buttons with the same
     * meaning share a key, such as the continue and the locked or not-locked words.
     */
    public TextView txtMontageOk;
    public TextView txtMontageCancel;
    public TextView txtSetLockingDirectionLeft;
    public TextView txtSetLockingDirectionRight;
    public TextView txtSetLockingDirection;
    public TextView txtOpenDoor;
    public TextView txtOpenDoorContunie;
    public TextView txtAdjustingNumberOfRotation;
    public TextView txtTestLockStart;
    public TextView txtTestLock;
    public TextView txtTestLockCheck;
    public TextView txtTestLockCheckWrong;
    public TextView txtTestLockCheckOk;
    public TextView txtResult;
    public TextView txtTestResultError;
    public TextView txtTestResultErrorDone;
    public TextView txtTestResultErrorRestart;
    public TextView txtKeyIn;
    public TextView txtKeyInOk;
    public TextView txtKeyOutAndRotate;
    public TextView txtKeyOutAndRotateOk;
    public TextView txtKeyOpenCloseTest;
    public TextView txtKeyAskForLocked;
    public TextView txtKeyAskForLockedWrong;
    public TextView txtKeyAskForLockedOk;
    public TextView txtKeyReInRotate;
    public TextView txtKeyReInRotateOk;
    public TextView txtKeyReInRotateNot;
    public TextView txtKeyReOut;
    public TextView txtKeyReOutOk;

    /**
     * Explanatory text on the first (mounting) panel, also filled in by applyTranslations.
     */
    public TextView txtMontageInfo;

    /**
     * Chosen at the lock check: true routes into the key steps, false ends at the result panel;
     * stays false when no device is selected.
     */
    public boolean isOnKey = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before layout(), because every findViewById there reads from this inflated
        // layout.
        setContentView(R.layout.activity_quick_setup);

        // With no selected device isOnKey keeps its false default; it is read again when the user
        // confirms the lock check.
        if (UtopicDevice.SelectedUtopicDevice != null) isOnKey = UtopicDevice.SelectedUtopicDevice.isOnKey();

        // Registration happens here and again in onResume. The matching removeObserver call is in
        // onPause.
        CommunicationManager.GetInstance().addObserver(this);
        // layout() must come before applyTranslations(), which writes into the text views that
        // layout() looks up; layout() also makes the mounting panel the first visible step.
        layout();
        applyTranslations();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause removes this observer, and this call adds it back each time the activity returns
        // to the foreground.
        CommunicationManager.GetInstance().addObserver(this);
        isVisible = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters while the activity is in the background and clears isVisible at the same
        // moment, so the flag and the registration change together.
        CommunicationManager.GetInstance().removeObserver(this);
        isVisible = false;
    }

    /**
     * Looks up every view, shows the first panel and wires each button to its transition. Every
     * transition goes through Activate, and most of them show a dialog, send device operations and
     * switch panels from a Runnable posted to a Handler created on the UI thread. The switch
     * happens on a timer, not on any reply from the device.
     */
    void layout() {
        lytMontage = findViewById(R.id.lytMontage);
        lytSetLockingDirection = findViewById(R.id.lytSetLockingDirection);
        lytOpenDoor = findViewById(R.id.lytOpenDoor);
        lytAdjustingNumberOfRotation = findViewById(R.id.lytAdjustingNumberOfRotation);
        lytTestLockStart = findViewById(R.id.lytTestLockStart);
        lytTestLockCheck = findViewById(R.id.lytTestLockCheck);
        lytResult = findViewById(R.id.lytResult);
        lytTestResultError = findViewById(R.id.lytTestResultError);
        lytKeyIn = findViewById(R.id.lytKeyIn);
        lytKeyOutAndRotate = findViewById(R.id.lytKeyOutAndRotate);
        lytKeyOpenCloseTest = findViewById(R.id.lytKeyOpenCloseTest);
        lytKeyAskForLocked = findViewById(R.id.lytKeyAskForLocked);
        lytKeyReInRotate = findViewById(R.id.lytKeyReInRotate);
        lytKeyReOut = findViewById(R.id.lytKeyReOut);

        imgOpenDoor = findViewById(R.id.imgOpenDoor);
        imgAdjustingNumberOfRotation = findViewById(R.id.imgAdjustingNumberOfRotation);
        imgTestLockStart = findViewById(R.id.imgTestLockStart);
        imgTestLockCheck = findViewById(R.id.imgTestLockCheck);
        imgResult = findViewById(R.id.imgResult);
        imgTestResultError = findViewById(R.id.imgTestResultError);
        imgKeyOpenCloseTest = findViewById(R.id.imgKeyOpenCloseTest);
        imgKeyAskForLocked = findViewById(R.id.imgKeyAskForLocked);

        txtMontageOk = findViewById(R.id.txtMontageOk);
        txtMontageCancel = findViewById(R.id.txtMontageCancel);
        txtMontageInfo = findViewById(R.id.txtMontageInfo);
        txtSetLockingDirection = findViewById(R.id.txtSetLockingDirection);
        txtSetLockingDirectionLeft = findViewById(R.id.txtSetLockingDirectionLeft);
        txtSetLockingDirectionRight = findViewById(R.id.txtSetLockingDirectionRight);
        txtOpenDoor = findViewById(R.id.txtOpenDoor);
        txtOpenDoorContunie = findViewById(R.id.txtOpenDoorContunie);
        txtAdjustingNumberOfRotation = findViewById(R.id.txtAdjustingNumberOfRotation);
        txtTestLockStart = findViewById(R.id.txtTestLockStart);
        txtTestLock = findViewById(R.id.txtTestLock);
        txtTestLockCheck = findViewById(R.id.txtTestLockCheck);
        txtResult = findViewById(R.id.txtResult);
        txtTestResultError = findViewById(R.id.txtTestResultError);
        txtTestLockCheckWrong = findViewById(R.id.txtTestLockCheckWrong);
        txtTestLockCheckOk = findViewById(R.id.txtTestLockCheckOk);
        txtTestResultErrorDone = findViewById(R.id.txtTestResultErrorDone);
        txtTestResultErrorRestart = findViewById(R.id.txtTestResultErrorRestart);
        txtKeyIn = findViewById(R.id.txtKeyIn);
        txtKeyInOk = findViewById(R.id.txtKeyInOk);
        txtKeyOutAndRotate = findViewById(R.id.txtKeyOutAndRotate);
        txtKeyOutAndRotateOk = findViewById(R.id.txtKeyOutAndRotateOk);
        txtKeyOpenCloseTest = findViewById(R.id.txtKeyOpenCloseTest);
        txtKeyAskForLocked = findViewById(R.id.txtKeyAskForLocked);
        txtKeyAskForLockedWrong = findViewById(R.id.txtKeyAskForLockedWrong);
        txtKeyAskForLockedOk = findViewById(R.id.txtKeyAskForLockedOk);
        txtKeyReInRotate = findViewById(R.id.txtKeyReInRotate);
        txtKeyReInRotateOk = findViewById(R.id.txtKeyReInRotateOk);
        txtKeyReInRotateNot = findViewById(R.id.txtKeyReInRotateNot);
        txtKeyReOut = findViewById(R.id.txtKeyReOut);
        txtKeyReOutOk = findViewById(R.id.txtKeyReOutOk);

        // Starting state: only the mounting panel is visible, and the back button treats it as the
        // first step.
        Activate(lytMontage);

        btnNavBack = findViewById(R.id.btnNavBack);
        // Steps back according to the visible panel. From the mounting, result and error panels it
        // leaves for settings; from any of the four key-question panels it returns to the
        // key-insert panel; from the key-insert panel it returns to the lock check. When the
        // rotation-adjusting panel or the key open/close test panel is shown, no branch matches
        // and pressing back does nothing.
        btnNavBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (lytMontage.getVisibility() == View.VISIBLE) {
                    launchSettingsActivity();
                } else if (lytSetLockingDirection.getVisibility() == View.VISIBLE) {
                    Activate(lytMontage);
                } else if (lytOpenDoor.getVisibility() == View.VISIBLE) {
                    Activate(lytSetLockingDirection);
                } else if (lytTestLockStart.getVisibility() == View.VISIBLE) {
                    Activate(lytOpenDoor);
                } else if (lytTestLockCheck.getVisibility() == View.VISIBLE) {
                    Activate(lytTestLockStart);
                } else if (lytResult.getVisibility() == View.VISIBLE) {
                    launchSettingsActivity();
                } else if (lytTestResultError.getVisibility() == View.VISIBLE) {
                    launchSettingsActivity();
                } else if (lytKeyIn.getVisibility() == View.VISIBLE) {
                    Activate(lytTestLockCheck);
                } else if (lytKeyOutAndRotate.getVisibility() == View.VISIBLE) {
                    Activate(lytKeyIn);
                } else if (lytKeyAskForLocked.getVisibility() == View.VISIBLE) {
                    Activate(lytKeyIn);
                } else if (lytKeyReInRotate.getVisibility() == View.VISIBLE) {
                    Activate(lytKeyIn);
                } else if (lytKeyReOut.getVisibility() == View.VISIBLE) {
                    Activate(lytKeyIn);
                }
            }
        });

        btnMontageOk = findViewById(R.id.btnMontageOk);
        // Mounting confirmed: an empty dialog stays up for 1000 ms, then it is dismissed and the
        // direction choice appears; nothing is sent to the device at this step.
        btnMontageOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ProgressDialogHelper.showEmptyDialog(QuickSetupActivity.this);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogHelper.finishAlertView();

                        Activate(lytSetLockingDirection);
                    }
                }, 1000);
            }
        });

        btnMontageCancel = findViewById(R.id.btnMontageCancel);
        // Cancel leaves for the settings screen without sending anything.
        btnMontageCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                launchSettingsActivity();
            }
        });

        btnSetLockingDirectionLeft = findViewById(R.id.btnSetLockingDirectionLeft);
        // Left choice: reads the stored settings for the selected device's MAC id, sets the motor
        // direction to CW and writes them back, so the choice persists after this activity.
        // UtopicDevice.SelectedUtopicDevice is expected to be set here.
        btnSetLockingDirectionLeft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DeviceSettings barrelSettings = Database.getInstance().getBarrelSettings(UtopicDevice.SelectedUtopicDevice.getMacId());
                barrelSettings.setMotorDirection(DeviceSettings.MotorDirection.CW);
                Database.getInstance().setBarrelSettings(UtopicDevice.SelectedUtopicDevice.getMacId(), barrelSettings);

                // GET_INFORMATION goes out twice in a row. No reply is awaited, because the next
                // panel appears on the timer below.
                CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_INFORMATION));
                CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_INFORMATION));

                // Switches all eight illustrations to their left-side drawables. The right button
                // sets the same eight views to the matching right-side images, so both listeners
                // must change together if a view is added.
                imgOpenDoor.setImageResource(R.drawable.qs_left_open);
                imgAdjustingNumberOfRotation.setImageResource(R.drawable.qs_left_lock_unlock);
                imgTestLockStart.setImageResource(R.drawable.qs_left_lock);
                imgTestLockCheck.setImageResource(R.drawable.qs_left_is_locked);
                imgResult.setImageResource(R.drawable.qs_left_lock_success);
                imgTestResultError.setImageResource(R.drawable.qs_left_lock_fail);
                imgKeyOpenCloseTest.setImageResource(R.drawable.qs_left_lock);
                imgKeyAskForLocked.setImageResource(R.drawable.qs_left_lock);

                // This sending dialog has no timeout of its own; the Runnable posted for 1000 ms
                // later closes it and shows the open-door panel.
                ProgressDialogHelper.showSendingDialogNoTimeout(QuickSetupActivity.this);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogHelper.finishAlertView();
                        Activate(lytOpenDoor);
                    }
                }, 1000);
            }
        });

        btnSetLockingDirectionRight = findViewById(R.id.btnSetLockingDirectionRight);
        // Right choice: mirrors the left listener with motor direction CCW and right-side
        // drawables, in the same order of store, send, redraw, then the delayed switch.
        btnSetLockingDirectionRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DeviceSettings barrelSettings = Database.getInstance().getBarrelSettings(UtopicDevice.SelectedUtopicDevice.getMacId());
                barrelSettings.setMotorDirection(DeviceSettings.MotorDirection.CCW);
                Database.getInstance().setBarrelSettings(UtopicDevice.SelectedUtopicDevice.getMacId(), barrelSettings);

                CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_INFORMATION));
                CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_INFORMATION));

                imgOpenDoor.setImageResource(R.drawable.qs_right_open);
                imgAdjustingNumberOfRotation.setImageResource(R.drawable.qs_right_lock_unlock);
                imgTestLockStart.setImageResource(R.drawable.qs_right_lock);
                imgTestLockCheck.setImageResource(R.drawable.qs_right_is_locked);
                imgResult.setImageResource(R.drawable.qs_right_lock_success);
                imgTestResultError.setImageResource(R.drawable.qs_right_lock_fail);
                imgKeyOpenCloseTest.setImageResource(R.drawable.qs_right_lock);
                imgKeyAskForLocked.setImageResource(R.drawable.qs_right_lock);

                ProgressDialogHelper.showSendingDialogNoTimeout(QuickSetupActivity.this);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogHelper.finishAlertView();
                        Activate(lytOpenDoor);
                    }
                }, 1000);
            }
        });

        btnOpenDoor = findViewById(R.id.btnOpenDoor);
        // Door opened: sends ADJUST_NUMBER_OF_ROTATION three times and shows the adjusting panel
        // at once, without a dialog, so that panel is the progress display during the wait.
        btnOpenDoor.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.ADJUST_NUMBER_OF_ROTATION));
                CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.ADJUST_NUMBER_OF_ROTATION));
                CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.ADJUST_NUMBER_OF_ROTATION));

                Activate(lytAdjustingNumberOfRotation);

                // The wait is 5000*3 + 2500 = 17500 ms, that is 17.5 s. After it the lock-test
                // start panel replaces the adjusting panel, whatever the device has reported.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Activate(lytTestLockStart);
                    }
                }, 5000*3 + 2500);
            }
        });

        btnTestLockStart = findViewById(R.id.btnTestLockStart);
        // Start lock test: sends LOCK_FULL twice and holds a sending dialog for 5000 ms, then asks
        // the user whether the door locked.
        btnTestLockStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.LOCK_FULL));
                CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.LOCK_FULL));

                ProgressDialogHelper.showSendingDialogNoTimeout(QuickSetupActivity.this);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogHelper.finishAlertView();

                        Activate(lytTestLockCheck);
                    }
                }, 5000);
            }
        });

        btnTestLockCheckOk = findViewById(R.id.btnTestLockCheckOk);
        // User reports that the door locked. Both branches send UNLOCK three times and wait 2000
        // ms behind an empty dialog; only the next panel differs.
        btnTestLockCheckOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // isOnKey is read again from the selected device so that any change since onCreate
                // is honoured; with no selected device the earlier value stays.
                if (UtopicDevice.SelectedUtopicDevice != null) isOnKey = UtopicDevice.SelectedUtopicDevice.isOnKey();

                // Example: with isOnKey true the key-insert panel follows and the key steps begin;
                // with false the result panel appears and the setup is done.
                if (isOnKey) {
                    CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.UNLOCK));
                    CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.UNLOCK));
                    CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.UNLOCK));

                    ProgressDialogHelper.showEmptyDialog(QuickSetupActivity.this);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ProgressDialogHelper.finishAlertView();
                            Activate(lytKeyIn);
                        }
                    }, 2000);
                } else {
                    CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.UNLOCK));
                    CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.UNLOCK));
                    CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.UNLOCK));

                    ProgressDialogHelper.showEmptyDialog(QuickSetupActivity.this);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ProgressDialogHelper.finishAlertView();
                            Activate(lytResult);
                        }
                    }, 2000);
                }
            }
        });

        btnTestLockCheckWrong = findViewById(R.id.btnTestLockCheckWrong);
        // User reports that the door did not lock: UNLOCK is still sent three times, and after
        // 1000 ms the error panel offers to stop or restart.
        btnTestLockCheckWrong.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.UNLOCK));
                CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.UNLOCK));
                CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.UNLOCK));

                ProgressDialogHelper.showEmptyDialog(QuickSetupActivity.this);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogHelper.finishAlertView();
                        Activate(lytTestResultError);
                    }
                }, 1000);
            }
        });

        btnResult = findViewById(R.id.btnResult);
        // The success panel leads into the control screen, not back to settings.
        btnResult.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                launchControlActivity();
            }
        });

        btnTestResultError = findViewById(R.id.btnTestResultError);
        // From the error panel, stopping returns to settings.
        btnTestResultError.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                launchSettingsActivity();
            }
        });

        btnRestartTest = findViewById(R.id.btnRestartTest);
        // Restart shows a sending dialog for 1000 ms, then returns to the mounting panel. The
        // stored direction stays in the Database, and the illustrations keep the last chosen side
        // until a direction button is pressed again.
        btnRestartTest.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ProgressDialogHelper.showSendingDialogNoTimeout(QuickSetupActivity.this);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogHelper.finishAlertView();
                        Activate(lytMontage);
                    }
                }, 1000);
            }
        });

        btnKeyIn = findViewById(R.id.btnKeyIn);
        // Key inserted: the dialog appears before SET_KEY_OUT_ROTATION is sent three times, and
        // after 3000 ms the panel asking to remove the key and rotate is shown.
        btnKeyIn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ProgressDialogHelper.showSendingDialogNoTimeout(QuickSetupActivity.this);
                CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.SET_KEY_OUT_ROTATION));
                CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.SET_KEY_OUT_ROTATION));
                CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.SET_KEY_OUT_ROTATION));

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogHelper.finishAlertView();
                        Activate(lytKeyOutAndRotate);
                    }
                }, 3000);
            }
        });

        btnKeyOutAndRotateOk = findViewById(R.id.btnKeyOutAndRotateOk);
        // Key removed and rotated: schedules four Runnables, all timed from this click rather than
        // from one another. At 1000 ms the dialog closes and the open/close test panel appears; at
        // 2000 ms UNLOCK goes out three times; at 6000 ms LOCK_FULL goes out three times; at 12000
        // ms the question whether it locked appears. The back button has no branch for the test
        // panel, so the sequence runs to its end.
        btnKeyOutAndRotateOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ProgressDialogHelper.showEmptyDialog(QuickSetupActivity.this);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogHelper.finishAlertView();
                        Activate(lytKeyOpenCloseTest);
                    }
                }, 1000);

                // Fires at 2000 ms, one second after the test panel became visible.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.UNLOCK));
                        CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.UNLOCK));
                        CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.UNLOCK));
                    }
                }, 2000);

                // Fires at 6000 ms, four seconds after the unlock operations, and drives the lock
                // fully closed.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.LOCK_FULL));
                        CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.LOCK_FULL));
                        CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.LOCK_FULL));
                    }
                }, 6000);

                // Fires at 12000 ms, six seconds after the lock operations, and asks the user to
                // confirm the result.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Activate(lytKeyAskForLocked);
                    }
                }, 12000);
            }
        });

        btnKeyAskForLockedWrong = findViewById(R.id.btnKeyAskForLockedWrong);
        // Not locked in the key test: shows the error panel after 1000 ms and sends nothing.
        btnKeyAskForLockedWrong.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ProgressDialogHelper.showEmptyDialog(QuickSetupActivity.this);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogHelper.finishAlertView();

                        Activate(lytTestResultError);
                    }
                }, 1000);
            }
        });

        btnKeyAskForLockedOk = findViewById(R.id.btnKeyAskForLockedOk);
        // Locked in the key test: moves on to the panel asking to reinsert and rotate the key.
        btnKeyAskForLockedOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ProgressDialogHelper.showEmptyDialog(QuickSetupActivity.this);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogHelper.finishAlertView();
                        Activate(lytKeyReInRotate);
                    }
                }, 1000);
            }
        });

        btnKeyReInRotateNot = findViewById(R.id.btnKeyReInRotateNot);
        // The reinserted key did not work: shows the error panel after 1000 ms.
        btnKeyReInRotateNot.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ProgressDialogHelper.showEmptyDialog(QuickSetupActivity.this);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogHelper.finishAlertView();
                        Activate(lytTestResultError);
                    }
                }, 1000);
            }
        });

        btnKeyReInRotateOk = findViewById(R.id.btnKeyReInRotateOk);
        // The reinserted key worked: moves on to the final key-removal step.
        btnKeyReInRotateOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ProgressDialogHelper.showEmptyDialog(QuickSetupActivity.this);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogHelper.finishAlertView();
                        Activate(lytKeyReOut);
                    }
                }, 1000);
            }
        });


        btnKeyReOutOk = findViewById(R.id.btnKeyReOutOk);
        // Key removed again: UNLOCK is sent three times while the dialog is up, and after 1000 ms
        // the result panel shows, the same end point as the path without a key.
        btnKeyReOutOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ProgressDialogHelper.showEmptyDialog(QuickSetupActivity.this);

                CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.UNLOCK));
                CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.UNLOCK));
                CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.UNLOCK));

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogHelper.finishAlertView();

                        Activate(lytResult);
                    }
                }, 1000);
            }
        });
    }

    /**
     * Fills every label by key from TranslationManager and must run after layout(). Shared keys
     * keep buttons consistent: the continue key labels five buttons, and the locked and not-locked
     * keys label three each.
     */
    void applyTranslations() {
        txtMontageOk.setText(TranslationManager.getInstance().getWord("actContinue"));
        txtMontageCancel.setText(TranslationManager.getInstance().getWord("actCancel"));
        txtMontageInfo.setText(TranslationManager.getInstance().getWord("actMontageInfo"));
        txtSetLockingDirectionLeft.setText(TranslationManager.getInstance().getWord("actLeft"));
        txtSetLockingDirectionRight.setText(TranslationManager.getInstance().getWord("actRight"));
        txtSetLockingDirection.setText(TranslationManager.getInstance().getWord("actSetLockingDirection"));
        txtOpenDoor.setText(TranslationManager.getInstance().getWord("actOpenDoor"));
        txtOpenDoorContunie.setText((TranslationManager.getInstance().getWord("actContinue")));
        txtAdjustingNumberOfRotation.setText(TranslationManager.getInstance().getWord("actAdjustingNumberOfRotation"));
        txtTestLockStart.setText(TranslationManager.getInstance().getWord("actTestLockStart"));
        txtTestLock.setText(TranslationManager.getInstance().getWord("actLock"));
        txtTestLockCheck.setText(TranslationManager.getInstance().getWord("actTestLockCheck"));
        txtTestLockCheckWrong.setText(TranslationManager.getInstance().getWord("actQSNotLocked"));
        txtTestLockCheckOk.setText(TranslationManager.getInstance().getWord("actQSLocked"));
        txtResult.setText(TranslationManager.getInstance().getWord("actResult"));
        txtTestResultError.setText(TranslationManager.getInstance().getWord("actTestResultError"));
        txtTestResultErrorDone.setText(TranslationManager.getInstance().getWord("actStopQs"));
        txtTestResultErrorRestart.setText(TranslationManager.getInstance().getWord("actRestartQs"));
        txtKeyIn.setText(TranslationManager.getInstance().getWord("actKeyIn"));
        txtKeyInOk.setText(TranslationManager.getInstance().getWord("actContinue"));
        txtKeyOutAndRotate.setText(TranslationManager.getInstance().getWord("actKeyOutAndRotate"));
        txtKeyOutAndRotateOk.setText(TranslationManager.getInstance().getWord("actContinue"));
        txtKeyOpenCloseTest.setText(TranslationManager.getInstance().getWord("actKeyOpenCloseTest"));
        txtKeyAskForLocked.setText(TranslationManager.getInstance().getWord("actKeyAskForLocked"));
        txtKeyAskForLockedWrong.setText(TranslationManager.getInstance().getWord("actQSNotLocked"));
        txtKeyAskForLockedOk.setText(TranslationManager.getInstance().getWord("actQSLocked"));
        txtKeyReInRotate.setText(TranslationManager.getInstance().getWord("actKeyReInRotate"));
        txtKeyReInRotateOk.setText(TranslationManager.getInstance().getWord("actQSLocked"));
        txtKeyReInRotateNot.setText(TranslationManager.getInstance().getWord("actQSNotLocked"));
        txtKeyReOut.setText(TranslationManager.getInstance().getWord("actKeyReOut"));
        txtKeyReOutOk.setText(TranslationManager.getInstance().getWord("actContinue"));
    }

    /**
     * Hides all fourteen panels, then shows the given one, so exactly one stays visible as long as
     * the argument is one of them. A new panel must be added both here and to the back-button
     * chain; otherwise it could stay visible next to another panel.
     */
    void Activate(LinearLayout activeLayout) {
        lytMontage.setVisibility(View.GONE);
        lytSetLockingDirection.setVisibility(View.GONE);
        lytOpenDoor.setVisibility(View.GONE);
        lytAdjustingNumberOfRotation.setVisibility(View.GONE);
        lytTestLockStart.setVisibility(View.GONE);
        lytTestLockCheck.setVisibility(View.GONE);
        lytResult.setVisibility(View.GONE);
        lytTestResultError.setVisibility(View.GONE);
        lytKeyIn.setVisibility(View.GONE);
        lytKeyOutAndRotate.setVisibility(View.GONE);
        lytKeyOpenCloseTest.setVisibility(View.GONE);
        lytKeyAskForLocked.setVisibility(View.GONE);
        lytKeyReInRotate.setVisibility(View.GONE);
        lytKeyReOut.setVisibility(View.GONE);

        activeLayout.setVisibility(View.VISIBLE);
    }

    private class SetLockingTask extends TimerTask {

        public void run() {

        }
    }

    /**
     * Opens the settings navigation screen with a slide transition; finish is not called, so this
     * activity stays on the back stack.
     */
    public void launchSettingsActivity() {
        Intent intent = new Intent(this, SettingsNavigationActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    /**
     * Same transition into the control navigation screen, called here from the success panel's
     * button.
     */
    public void launchControlActivity() {
        Intent intent = new Intent(this, ControlNavigationActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    /**
     * Each incoming message first notifies the Callback, if one is set, and is then logged as
     * US-ASCII text; no panel change depends on it.
     */
    @Override
    public void onDataReceived(byte[] data) {
        if (callback != null) callback.onResponseReceived();
        DebugUtility.log("SETUP: " + new String(data, StandardCharsets.US_ASCII));
    }

    /**
     * Connection changes are ignored; the setup continues on its timers.
     */
    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    /**
     * Lets another object learn that a response arrived; it gets only the notification, not the
     * data.
     */
    interface Callback {
        void onResponseReceived();
    }

    /**
     * Null until setCallBack is called, and onDataReceived checks for null before using it;
     * passing null to setCallBack stops the notifications.
     */
    Callback callback;

    void setCallBack(Callback callback) {
        this.callback = callback;
    }
}
