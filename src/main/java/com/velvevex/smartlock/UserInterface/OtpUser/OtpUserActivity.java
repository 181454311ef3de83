/*
 * Lets a user enter a 17-character code, either typed or taken from the clipboard, and delivers it
 * to each device in a list passed by the launching intent until one accepts it. A java.util.Timer
 * drives a step machine, one step per second, that connects to the current device, sends a WAIT
 * operation and then the code in angle brackets, and polls the text gathered by onDataReceived for
 * a reply marker. Devices that refuse, stay silent or fail to connect are disconnected and the
 * next one is tried. When a device succeeds or the list runs out, finished shows the outcome on
 * the UI thread and stops the timer. Automatic reconnection in CommunicationManager is switched
 * off while a run is active and switched back on in onStop.
 */
package com.velvevex.smartlock.UserInterface.OtpUser;

import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velvevex.smartlock.Communication.CommunicationManager;
import com.velvevex.smartlock.Communication.ICommunicationObserver;
import com.velvevex.smartlock.R;
import com.velvevex.smartlock.UserInterface.Scan.ScanActivity;
import com.velvevex.smartlock.Utility.DebugUtility;
import com.velvevex.smartlock.Utility.ProgressDialogHelper;
import com.velvevex.smartlock.Utility.TranslationManager;
import com.velvevex.smartlock.Utility.UIUtility;
import com.velvevex.smartlock.Utility.UtopicApiMessageAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class OtpUserActivity extends AppCompatActivity implements ICommunicationObserver {

    ImageButton btnNavBack;
    ImageButton btnStartOtp;
    TextView txtInfoHeader;
    EditText edtOtpCode;
    /**
     * Set on the first focus change, so the clipboard is inspected once per activity instance
     * rather than each time focus returns.
     */
    private boolean isCopied = false;

    /**
     * Non-null only while a run is active. startToProcess uses it to block a second concurrent
     * run, and finished and onStop cancel and clear it.
     */
    private Timer CommandSendingTimer;
    /**
     * Read and advanced by CommandSendingTask on the timer thread, one transition per tick at
     * most.
     */
    public eOtpStep OtpStep;

    /**
     * Holds the code accepted by the start button; the WRITE step sends it as "<" + code + ">".
     */
    private String RawData = "";

    /**
     * Index of the device being tried. It is reset to 0 at the start of each run and advanced in
     * WAIT_FOR_DISCONNECT.
     */
    private int CurrentDeviceIndex;
    /**
     * Counts one-second ticks spent in WAIT_FOR_CONNECT or WAIT_FOR_RESPONSE. It is reset on entry
     * to each of these steps.
     */
    private int TimeoutCounter;
    /**
     * Cleared by the WRITE step and appended to by onDataReceived, so it holds every chunk
     * received since the last write.
     */
    private String IncomingData;
    private List<String> mBleOtpFoundDevices = new ArrayList<>();
    /**
     * 1 once a device replies with OPB or OPR, otherwise 0; finished picks its dialog from this
     * value.
     */
    private int resultType = 0;
    /**
     * Once a device replies DND this stays set while later devices are tried. finished reports it
     * only when no device succeeded, and it takes precedence over isNoId.
     */
    private boolean isDenied = false;
    private boolean isNoId = false;

    /**
     * DISCONECT and RECONNECT do the same work, a disconnect followed by WAIT_FOR_DISCONNECT. They
     * differ only in which step leads to them: a refusal or reply timeout, or a connection
     * timeout.
     */
    enum eOtpStep
    {
        CONNECT,
        WAIT_FOR_CONNECT,
        WRITE,
        WAIT_FOR_RESPONSE,
        DISCONECT,
        RECONNECT,
        WAIT_FOR_DISCONNECT,
        DONE
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp_user);
        mBleOtpFoundDevices = getIntent().getStringArrayListExtra("mBleOtpFoundDevices");
        Layout();
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Each CONNECT step adds the observer again, so data arriving while the activity is paused
        // is not appended to IncomingData.
        CommunicationManager.GetInstance().removeObserver(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if(!isCopied)
        {
            isCopied = true;
            try {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Throws when the clipboard is empty or holds no text. The catch below only logs
                // it, so no prompt appears.
                final String raw = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
                // Text of exactly 17 characters is offered unchanged, with no hex check.
                if(raw.length() == 17)
                {
                    UIUtility.ShowYesNoDialog(OtpUserActivity.this, TranslationManager.getInstance().getWord("actWarning"),TranslationManager.getInstance().getWord("actAskUseCopyboard"),
                            new UIUtility.ResultHandler() {
                                @Override
                                public void onYes() {
                                    edtOtpCode.setText(raw);
                                }
                                @Override
                                public void onNo() {
                                }
                            });
                }
                else
                {
                    // Look for a 17-character hex code following ": " in the clipboard text
                    for (int i = 1; i < raw.length(); i++) {
                        // Compares the adjacent characters at i-1 and i. The loop ends at the last
                        // index, so both substrings stay in range.
                        String one = raw.substring(i - 1, i);
                        String two = raw.substring(i, i + 1);

                        if(one.equals(":") && two.equals(" "))
                        {
                            DebugUtility.log("RAWFOUND");
                            // Example: for "Code: 0123456789ABCDEF0" the pair ": " sits at indexes
                            // 4 and 5, so i = 5 and the code is taken from index 6 up to 23. Fewer
                            // than 17 characters after the separator makes this throw, which ends
                            // the scan in the catch.
                            final String code = raw.substring(i+1, (i+1) + 17);
                            DebugUtility.log("CODE:" + code);

                            boolean isOkey = true;

                            for (int j = 0; j < code.length(); j++)
                            {
                                // Only uppercase hex digits pass, so a lowercase letter rejects
                                // the candidate. Each ": " followed by a valid code opens its own
                                // prompt.
                                if(!isHex(code.substring(j, j + 1)))
                                {
                                    isOkey = false;
                                    break;
                                }
                            }

                            if(isOkey)
                            {
                                UIUtility.ShowYesNoDialog(OtpUserActivity.this, TranslationManager.getInstance().getWord("actWarning"),TranslationManager.getInstance().getWord("actAskUseCopyboard"),
                                        new UIUtility.ResultHandler() {
                                            @Override
                                            public void onYes() {
                                                edtOtpCode.setText(code);
                                            }
                                            @Override
                                            public void onNo() {
                                            }
                                        });
                            }
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                DebugUtility.log("[OtpUserActivity][onResume] " + ex.toString());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Callers pass one character at a time; it is true when that character is one of the sixteen
     * uppercase hex digits.
     */
    Boolean isHex(String c)
    {
        return "0123456789ABCDEF".contains(c);
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Re-enables the automatic reconnection that startToProcess turned off. Cancelling the
        // timer stops the step machine, so a run interrupted here never reaches finished.
        CommunicationManager.GetInstance().setReconnectOnUnintentionalDisconnection(true);

        if(CommandSendingTimer != null)
        {
            CommandSendingTimer.cancel();
            CommandSendingTimer = null;
        }
    }

    void Layout() {
        btnNavBack = findViewById(R.id.btnNavBack);
        btnStartOtp = findViewById(R.id.btnStartOtp);
        txtInfoHeader = findViewById(R.id.txtInfoHeader);

        txtInfoHeader.setText(TranslationManager.getInstance().getWord("actPasteOtpCode"));

        edtOtpCode = findViewById(R.id.edtOtpCode);

        btnNavBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks the device to end the session first. The link is dropped one second later,
                // then the scan screen opens, so the message has time to be sent.
                CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.DISCONNECT));

                ProgressDialogHelper.showDisconnectingDialog(OtpUserActivity.this);

                Handler m_handler = new Handler();
                m_handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CommunicationManager.GetInstance().disconnect();
                        startScanActivity();
                    }
                }, 1000);
            }
        });

        btnStartOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String str = edtOtpCode.getText().toString().trim();
                // Input that is not exactly 17 characters after trimming is silently ignored.
                // Unlike the clipboard path, no hex check is made here.
                if(str.length() == 17)
                {
                    RawData = str;
                    startToProcess();
                }
            }
        });
    }

    public void startToProcess()
    {
        // With an empty device list the run never starts; the dialog shown offers only a return to
        // the scan screen.
        if(mBleOtpFoundDevices.size() > 0)
        {
            // While a run is active a second tap does nothing.
            if(CommandSendingTimer == null)
            {
                CurrentDeviceIndex = 0;
                resultType = 0;
                isDenied = false;
                isNoId = false;
                OtpStep = eOtpStep.CONNECT;
                // Turned off so the deliberate disconnections between devices are not undone.
                CommunicationManager.GetInstance().setReconnectOnUnintentionalDisconnection(false);

                CommandSendingTimer = new Timer();
                // The first tick comes after 50 ms, then one every 1000 ms, so each step takes
                // about a second and the timeouts below count these ticks.
                CommandSendingTimer.scheduleAtFixedRate(new OtpUserActivity.CommandSendingTask(), 50, 1000);

                // Replaces any open dialog with a progress dialog that has no timeout; the DONE
                // step dismisses it.
                ProgressDialogHelper.finishAlertView();
                ProgressDialogHelper.showSendingDialogWithoutTimeout(this);
            }
        }
        else
        {
            UIUtility.ShowYesDialog(OtpUserActivity.this, TranslationManager.getInstance().getWord("actFailed"), TranslationManager.getInstance().getWord("actNotFound"),
                    new UIUtility.ResultHandlerOnlyYes() {
                        @Override
                        public void onYes() {
                            startScanActivity();
                        }
                    });
        }
    }

    /**
     * Called from the DONE step on the timer thread. The dialog work is posted to the UI thread,
     * while the timer is cancelled at once on the calling thread. Precedence is success, then
     * denied, then invalid code, then a generic not-found dialog. Its retry calls startToProcess
     * again, which works because CommandSendingTimer is null by then.
     */
    void finished()
    {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (resultType == 0)
                {
                    if(isDenied)
                    {
                        UIUtility.ShowYesDialog(OtpUserActivity.this, TranslationManager.getInstance().getWord("actFailed"),TranslationManager.getInstance().getWord("actOtpDenied"),
                                new UIUtility.ResultHandlerOnlyYes() {
                                    @Override
                                    public void onYes() {
                                        startScanActivity();
                                    }
                                });
                    }
                    else if(isNoId)
                    {
                        UIUtility.ShowYesDialog(OtpUserActivity.this, TranslationManager.getInstance().getWord("actFailed"),TranslationManager.getInstance().getWord("actInvalidCode"),
                                new UIUtility.ResultHandlerOnlyYes() {
                                    @Override
                                    public void onYes() {
                                        startScanActivity();
                                    }
                                });
                    }
                    else
                    {
                        UIUtility.ShowDoubleDialog(OtpUserActivity.this, TranslationManager.getInstance().getWord("actFailed"), TranslationManager.getInstance().getWord("actNotFound"),TranslationManager.getInstance().getWord("actCancel"),TranslationManager.getInstance().getWord("actTryAgain"),
                                new UIUtility.ResultHandler() {
                                    @Override
                                    public void onYes() {
                                        startToProcess();
                                    }

                                    @Override
                                    public void onNo() {
                                        startScanActivity();
                                    }
                                });
                    }
                }
                else  if (resultType == 1)
                {
                    UIUtility.ShowYesDialog(OtpUserActivity.this, TranslationManager.getInstance().getWord("actSuccesfull"), TranslationManager.getInstance().getWord("actOtpSuccess"),
                            new UIUtility.ResultHandlerOnlyYes() {
                                @Override
                                public void onYes() {
                                    startScanActivity();
                                }
                            });
                }

            }});

        // Cancelling from inside the task's own run stops further ticks. Clearing the field lets
        // startToProcess begin a new run.
        CommandSendingTimer.cancel();
        CommandSendingTimer.purge();
        CommandSendingTimer = null;
    }

    private void addObserver()
    {
        CommunicationManager.GetInstance().addObserver(this);
    }

    private void startScanActivity()
    {
        Intent intent = new Intent(OtpUserActivity.this, ScanActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    public void onDataReceived(byte[] data) {
        // The bytes are decoded with the platform default charset and appended as chunks, so a
        // marker split across two deliveries is still found.
        String incoming = new String(data);
        IncomingData += incoming;
        DebugUtility.log("onDataReceived: " + incoming);
    }

    private class CommandSendingTask extends TimerTask {
        @Override
        public void run() {
            try
            {
                if(OtpStep == eOtpStep.CONNECT)
                {
                    DebugUtility.log("---------- CONNECT : " + mBleOtpFoundDevices.get(CurrentDeviceIndex));
                    // Registered again for every device so replies reach onDataReceived; onPause
                    // removes it.
                    addObserver();
                    CommunicationManager.GetInstance().connect(getApplicationContext(), mBleOtpFoundDevices.get(CurrentDeviceIndex));
                    OtpStep = eOtpStep.WAIT_FOR_CONNECT;
                    TimeoutCounter = 0;
                }
                else if(OtpStep == eOtpStep.WAIT_FOR_CONNECT)
                {
                    DebugUtility.log("---------- WAIT_FOR_CONNECT");

                    if(CommunicationManager.GetInstance().isConnected())
                    {
                        OtpStep = eOtpStep.WRITE;
                    }
                    else
                    {
                        // Example: the counter goes 0 through 6 over seven unconnected ticks, so
                        // each device gets about seven seconds to connect.
                        if(TimeoutCounter > 5)
                        {
                            // RECONNECT hangs up and moves on to the next device, as a response
                            // timeout does.
                            OtpStep = eOtpStep.RECONNECT;
                        }
                        else
                        {
                            TimeoutCounter++;
                        }
                    }
                }
                else if (OtpStep == eOtpStep.WRITE)
                {
                    DebugUtility.log("---------- WRITE");
                    // Clearing first means only replies to this write are searched.
                    IncomingData = "";
                    TimeoutCounter = 0;
                    // The WAIT operation goes out at once, then the wrapped code 10 ms and 500 ms
                    // later on the main looper. For the code 0123456789ABCDEF0 both sends carry
                    // "<0123456789ABCDEF0>".
                    CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.WAIT));
                    final String data = "<" + RawData + ">";
                    DebugUtility.log("Data:" + data);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CommunicationManager.GetInstance().sendData(data);
                        }
                    }, 10);

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CommunicationManager.GetInstance().sendData(data);
                        }
                    }, 500);
                    OtpStep = eOtpStep.WAIT_FOR_RESPONSE;
                }
                else if(OtpStep == eOtpStep.WAIT_FOR_RESPONSE)
                {
                    DebugUtility.log("---------- WAIT_FOR_RESPONSE");

                    // Success is checked before the timeout and before NOID or DND, so a success
                    // marker wins even on the last tick or when failure markers also arrived.
                    if(IncomingData.contains("OPB") || IncomingData.contains("OPR"))
                    {
                        resultType = 1;
                        CommunicationManager.GetInstance().disconnect();
                        OtpStep = eOtpStep.DONE;
                    }
                    else
                    {
                        // The counter was reset in WRITE and grows at the end of every tick here.
                        // Ticks with counter values 0 through 5 look for markers, and the seventh
                        // tick gives up, about seven seconds in all.
                        if(TimeoutCounter > 5)
                        {
                            OtpStep = eOtpStep.DISCONECT;
                        }
                        else
                        {
                            if(IncomingData.contains("NOID"))
                            {
                                isNoId = true;
                                OtpStep = eOtpStep.DISCONECT;
                            }
                            else if(IncomingData.contains("DND"))
                            {
                                isDenied = true;
                                OtpStep = eOtpStep.DISCONECT;
                            }
                        }
                    }

                    TimeoutCounter++;
                }
                else if (OtpStep == eOtpStep.DISCONECT)
                {
                    DebugUtility.log("---------- DISCONECT");
                    CommunicationManager.GetInstance().disconnect();
                    OtpStep = eOtpStep.WAIT_FOR_DISCONNECT;
                }
                else if (OtpStep == eOtpStep.WAIT_FOR_DISCONNECT)
                {
                    DebugUtility.log("---------- WAIT_FOR_DISCONNECT");

                    if(!CommunicationManager.GetInstance().isConnected())
                    {
                        // Example: with three devices, indexes 0 and 1 move on to the next device,
                        // and after index 2 the run ends as failed. While the link still reports
                        // connected, this step repeats on every tick.
                        if(CurrentDeviceIndex < mBleOtpFoundDevices.size() - 1)
                        {
                            CurrentDeviceIndex += 1;
                            OtpStep = eOtpStep.CONNECT;
                        }
                        else
                        {
                            resultType = 0;
                            CommunicationManager.GetInstance().disconnect();
                            OtpStep = eOtpStep.DONE;
                        }
                    }
                }
                else if (OtpStep == eOtpStep.RECONNECT)
                {
                    DebugUtility.log("---------- RECONNECT DISCONNECTION");
                    CommunicationManager.GetInstance().disconnect();
                    OtpStep = eOtpStep.WAIT_FOR_DISCONNECT;
                }
                else if (OtpStep == eOtpStep.DONE)
                {
                    DebugUtility.log("---------- DONE");
                    // Runs only once per run, because finished cancels the timer during this same
                    // tick.
                    CommunicationManager.GetInstance().disconnect();
                    ProgressDialogHelper.finishAlertView();
                    finished();
                }
            }
            catch (Throwable e)
            {
                // When a step throws before assigning OtpStep, the step stays unchanged and is
                // retried on the next tick.
                DebugUtility.log("[OtpUserActivity][CommandSendingTask] " + e.getMessage().toString());
            }
        }
    }
}
