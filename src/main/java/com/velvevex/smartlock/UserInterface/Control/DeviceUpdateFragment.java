/*
 * Drives a firmware update of the selected lock from this screen. On creation it reads a JSON
 * firmware file from the app assets, named after the device type stored for the lock, and offers
 * an update when the file's hex version is higher than the stored one. Starting asks the lock to
 * enter update mode; once its "UPLD" reply arrives, a Timer task walks a step enum: two flash
 * erases, then for each block a write and a read-back whose CRC is checked, with each wait
 * retrying after a timeout. onDataReceived passes reply frames to the task through the shared
 * DataBytes field, and onPause stops the timer and restores normal communication.
 */
package com.velvevex.smartlock.UserInterface.Control;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.velvevex.smartlock.Communication.CommunicationManager;
import com.velvevex.smartlock.Communication.ICommunicationObserver;
import com.velvevex.smartlock.Data.UtopicDevice;
import com.velvevex.smartlock.Database.Database;
import com.velvevex.smartlock.Database.SharedPreferencesControl;
import com.velvevex.smartlock.R;
import com.velvevex.smartlock.UserInterface.BaseFragment;
import com.velvevex.smartlock.Utility.DebugUtility;
import com.velvevex.smartlock.Utility.TranslationManager;
import com.velvevex.smartlock.Utility.UIUtility;
import com.velvevex.smartlock.Utility.UtopicApiMessageAdapter;
import com.velvevex.smartlock.UtopicApi.DeviceManager;
import com.velvevex.smartlock.UtopicApi.DeviceUpdater;
import com.velvevex.smartlock.UtopicApi.UpdateDataManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceUpdateFragment extends BaseFragment implements ICommunicationObserver {

    TextView txtHdDeviceVersion,txtHdNewVersion;
    TextView txtDeviceVersion, txtNewVersion,txtInfoStatus;
    ProgressBar pbStatus;
    LinearLayout lytNewVersion;
    Button btnStartUpdate;
    /**
     * Static, so every instance shares it. It is set true only when the lock's "UPLD" reply
     * arrives, and cleared on view setup and in onPause. Both the 5-second start watchdog and the
     * 2-second delayed start read it.
     */
    public static boolean isUpdateStarted;
    int totalBlockCount;
    /**
     * Last reply frame accepted by onDataReceived, read by the timer task on the timer's thread to
     * decide whether the awaited answer has come. Only the ERASE_2 step clears it; otherwise it
     * holds the last accepted frame until another arrives.
     */
    byte[] DataBytes;
    Timer CommandSendingTimer;
    UpdateDataManager updatDataManager;
    /**
     * Parsed asset content. It stays null when no file was read or the JSON could not be parsed,
     * and while null the version row does not open the notes screen.
     */
    UtopicRaw DownloadedCode;
    int ActiveBlockNo = 0;
    /**
     * Current state of the timer task. startUpdate sets it to ERASE_1, and each tick advances it
     * or sends it back to a send step.
     */
    eUpdateStep UpdateStep;
    /**
     * Ticks spent in the current wait step. It is reset whenever a step is entered or its reply is
     * accepted.
     */
    int TimerCounter = 0;
    /**
     * Number of wait ticks before a request is sent again. At the 500 ms timer period, 12 ticks is
     * about 6 seconds.
     */
    int ResponseTimeout = 12;

    public static DeviceUpdateFragment newInstance() {
        DeviceUpdateFragment fragment = new DeviceUpdateFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_update, container, false);


        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isAlive = true;
        isUpdateStarted = false;
        // Registered here and removed in onPause. While registered, onDataReceived routes lock
        // replies into the update steps, and onDisconnected leaves for the scan screen.
        CommunicationManager.GetInstance().addObserver(this);


        layout();
        applyTranslations();
        // Runs after layout because it writes into the text views and start button that layout
        // binds.
        readFromfile();
    }

    @Override
    public void onPause() {
        super.onPause();
        isUpdateStarted = false;
        // Leaving the screen aborts any update. The flag is cleared so the delayed start callback
        // returns early, the link goes back to normal mode, and the send timer is cancelled.
        CommunicationManager.GetInstance().setCommunicationMode(CommunicationManager.eComMode.NORMAL);
        CommunicationManager.GetInstance().removeObserver(this);
        clearCommandSendRunnable();
    }

    @Override
    public void onBackPressed() {
        // Back from this screen goes to the knob info view of SettingsNavigationActivity.
        SettingsNavigationActivity.instance.showKnobInfo();
    }


    void layout() {
        txtHdDeviceVersion = getActivity().findViewById(R.id.txtHdDeviceVersion);
        txtHdNewVersion = getActivity().findViewById(R.id.txtHdNewVersion);

        lytNewVersion = getActivity().findViewById(R.id.lytNewVersion);
        txtDeviceVersion = getActivity().findViewById(R.id.txtDeviceVersion);
        // Shows the stored type-and-version string unchanged. readFromfile splits the same string
        // on commas into type and version.
        txtDeviceVersion.setText(Database.getInstance().getBarrelTypeVersion(UtopicDevice.SelectedUtopicDevice.getMacId()));
        txtNewVersion = getActivity().findViewById(R.id.txtNewVersion);
        txtInfoStatus = getActivity().findViewById(R.id.txtInfoStatus);
        pbStatus = getActivity().findViewById(R.id.pbStatus);
        lytNewVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Release notes open only after a firmware file has been parsed.
                if(DownloadedCode!=null) {
                    startDeviceUpdateInfosFragment();
                }
            }
        });
        btnStartUpdate = getActivity().findViewById(R.id.btnStartUpdate);
        btnStartUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The update begins only on confirmation; declining leaves the screen as it was.
                UIUtility.ShowYesNoDialog(getContext(),TranslationManager.getInstance().getWord("actWarning"), TranslationManager.getInstance().getWord("actUpdateInfoAlert"),new UIUtility.ResultHandler() {
                    @Override
                    public void onYes() {
                        lytNewVersion.setClickable(false);
                        // The lock answers with a text reply containing "UPLD", which
                        // onDataReceived turns into a call to onDeviceUpdateModeStarted. The row
                        // is made unclickable first, so the notes screen cannot open during the
                        // update.
                        CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.START_UPDATE_MODE));
                        txtInfoStatus.setText(TranslationManager.getInstance().getWord("actUpdateStarting"));
                        btnStartUpdate.setVisibility(View.INVISIBLE);



                        // Watchdog: if the update-mode reply has not set isUpdateStarted within
                        // 5000 ms, the start button comes back and a failure dialog shows. The
                        // version row stays unclickable.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                if(!isUpdateStarted)
                                {
                                    pbStatus.setVisibility(View.INVISIBLE);
                                    btnStartUpdate.setVisibility(View.VISIBLE);
                                    UIUtility.ShowYesDialog(getContext(), TranslationManager.getInstance().getWord("actFailed"), TranslationManager.getInstance().getWord("actUpdateFailedDef"), new UIUtility.ResultHandlerOnlyYes() {
                                        @Override
                                        public void onYes() {
                                        }
                                    });
                                }
                            }
                        }, 5000);
                    }

                    @Override
                    public void onNo() {

                    }
                });



            }
        });
    }

    void applyTranslations()
    {
        txtHdDeviceVersion.setText(TranslationManager.getInstance().getWord("actUtopicFirmwareVersion"));
        txtHdNewVersion.setText(TranslationManager.getInstance().getWord("actServerFirmwareVersion"));
        btnStartUpdate.setText(TranslationManager.getInstance().getWord("actStart"));

    }

    public void readFromfile() {

        // The first comma-separated part of the stored version picks the asset. For example, a
        // stored value "T1,0A" reads "T1.txt".
        String FirmwareName = Database.getInstance().getBarrelTypeVersion(UtopicDevice.SelectedUtopicDevice.getMacId()).split(",")[0];
        String FileName = FirmwareName+".txt";
        StringBuilder buf=new StringBuilder();
        InputStream json=null;
        InputStreamReader in = null;
        BufferedReader reader =null;
        try {
            // A missing asset throws here and lands in the catch, which shows the stored type and
            // version with the already-updated message.
            json=getActivity().getApplicationContext().getResources().getAssets().open(FileName,AssetManager.ACCESS_RANDOM);
            in=new InputStreamReader(json);
            reader=new BufferedReader(in);

            String str;

            // readLine drops line breaks, so the whole file is passed on as one joined string.
            while ((str=reader.readLine()) != null) {
                buf.append(str);

            }
            onProgramDownloaded(buf.toString());
        } catch (Exception ex) {

            // No firmware file for this device type: show the installed version
            String TempVersion = Database.getInstance().getBarrelTypeVersion(UtopicDevice.SelectedUtopicDevice.getMacId()).split(",")[1];
            txtNewVersion.setText(FirmwareName+","+TempVersion);
            txtInfoStatus.setText( TranslationManager.getInstance().getWord("actAlreadyUpdated"));
            DebugUtility.log(ex.getMessage().toString());

        } finally {
            // Each stream is closed in turn. Any close error is ignored, so it cannot replace the
            // result already shown.
            try {
                if(in!=null) {
                    in.close();
                }
                if(json!=null) {
                    json.close();
                }
                if(reader!=null) {
                    reader.close();
                }

            }catch (Exception closeException)
            {
                closeException.getMessage();
            }
        }
    }
    /**
     * Called from onDataReceived when the lock confirms update mode. Setting the flag here keeps
     * the 5-second watchdog from reporting failure, and it switches the link to firmware-update
     * mode until onPause restores NORMAL. Block data is prepared and the timer started 2 seconds
     * later, on the UI thread.
     */
    void onDeviceUpdateModeStarted()
    {
        isUpdateStarted = true;
        CommunicationManager.GetInstance().setCommunicationMode(CommunicationManager.eComMode.FIRMWARE_UPDATE);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // onPause ended the update in the meantime.
                if (!isUpdateStarted) return;

                new DeviceManager();
                // Spaces are removed from the firmware data before UpdateDataManager splits it
                // into blocks. The progress bar's maximum is then that block count, and progress
                // is measured in blocks.
                String tempCode = DownloadedCode.Data.replace(" ","");
                DebugUtility.log( tempCode);
                updatDataManager = new UpdateDataManager(tempCode);
                ActiveBlockNo = 0;
                txtInfoStatus.setText(TranslationManager.getInstance().getWord("actUpdating"));
                pbStatus.setVisibility(View.VISIBLE);
                pbStatus.setMax(updatDataManager.getBlockCount());
                pbStatus.setProgress(0);


                startUpdate();

            }
        }, 2000);

    }
    /**
     * Runs once per timer tick and performs at most one step. A send step sends a request, resets
     * the counter and moves to its wait step. A wait step advances when DataBytes holds the
     * expected reply, or goes back to its send step after ResponseTimeout ticks. Any Throwable in
     * a tick is caught and ignored, so the timer keeps firing with the step unchanged.
     */
    private class CommandSendingTask extends TimerTask {
        @Override
        public void run() {
            try
            {
                if(UpdateStep == eUpdateStep.ERASE_1)
                {
                    DebugUtility.log("ERASE_1");
                    CommunicationManager.GetInstance().sendData(DeviceUpdater.eraseFlashMemory(DeviceUpdater.EraseAdress_1,0xF0));
                    TimerCounter = 0;
                    UpdateStep = eUpdateStep.WAIT_ERASE_RESPONSE_1;
                }
                else if(UpdateStep == eUpdateStep.WAIT_ERASE_RESPONSE_1)
                {
                    // An erase reply is a 5-byte frame that starts with 0x0F, 0x03 and ends with
                    // 0x04. onDataReceived stores only frames of the known shapes.
                    if(DataBytes!=null && DataBytes.length==5
                            && DataBytes[0] == 0x0F && DataBytes[1] == 0x03 && DataBytes[4] == 0x04)
                    {
                        TimerCounter = 0;
                        UpdateStep = eUpdateStep.ERASE_2;
                        DebugUtility.log("ERASE_1 RESPONSED");
                    }
                    else
                    {
                        DebugUtility.log("WAIT ERASE_1");

                        TimerCounter++;

                        // After 12 ticks without a reply, the step goes back to ERASE_1 and the
                        // erase is sent again. The number of retries has no limit.
                        if(TimerCounter==ResponseTimeout)
                        {
                            UpdateStep = eUpdateStep.ERASE_1;
                            TimerCounter = 0;
                        }
                    }
                }
                else if(UpdateStep == eUpdateStep.ERASE_2)
                {    DebugUtility.log("ERASE_2");
                    // The first erase's answer is dropped, so only a new answer acknowledges this one.
                    DataBytes = null;

                    CommunicationManager.GetInstance().sendData(DeviceUpdater.eraseFlashMemory(DeviceUpdater.EraseAdress_2,0xF0));

                    // ActiveBlockNo is still 0 at this point, so the bar shows empty.
                    pbStatus.setProgress(ActiveBlockNo);
                    TimerCounter = 0;
                    UpdateStep = eUpdateStep.WAIT_ERASE_RESPONSE_2;
                }
                else if(UpdateStep == eUpdateStep.WAIT_ERASE_RESPONSE_2)
                {
                    if(DataBytes!=null && DataBytes.length==5
                            && DataBytes[0] == 0x0F && DataBytes[1] == 0x03 && DataBytes[4] == 0x04)
                    {
                        TimerCounter = 0;
                        UpdateStep = eUpdateStep.WRITE_64;
                        DebugUtility.log("ERASE_2 RESPONSED");
                    }
                    else
                    {
                        DebugUtility.log("WAIT ERASE_2");

                        TimerCounter++;

                        if(TimerCounter==ResponseTimeout)
                        {
                            UpdateStep = eUpdateStep.ERASE_2;
                            TimerCounter = 0;
                        }
                    }
                }
                else if(UpdateStep == eUpdateStep.WRITE_64)
                {
                    // Address and data both come from UpdateDataManager for the current block
                    // index, which runs from 0 to getBlockCount() - 1.
                    int adress = updatDataManager.getBlockStartAdress(ActiveBlockNo);
                    byte[] HexData = updatDataManager.getBlockData(ActiveBlockNo);
                    {
                        DebugUtility.log("----------------- NEW BLOCK -----------------");
                        DebugUtility.log("BLOCK NO : "+ActiveBlockNo);
                        DebugUtility.log("BLOCK ADRESS :" + String.format("%x",adress));
                        DebugUtility.log("WRITE");
                        getActivity().runOnUiThread(new Runnable() {

                            public void run() {
                                pbStatus.setProgress(ActiveBlockNo);
                                // The percentage is truncated. For block 3 of 8, 3/8 = 0.375, and
                                // the text shows "%37".
                                float statusValue = ActiveBlockNo/ (float)updatDataManager.getBlockCount();
                                txtInfoStatus.setText( TranslationManager.getInstance().getWord("actUpdating") + " %" + String.valueOf((int)(statusValue * 100)));
                            }
                        });


                        // The timer thread sends the write at once, while the progress update
                        // above is only queued on the UI thread.
                        CommunicationManager.GetInstance().sendData(DeviceUpdater.writeFlashMemory(adress,1,HexData));
                        String datavalue = "";
                        for (int index = 0; index < HexData.length; index++) {
                            datavalue += String.format("%x", HexData[index]) + ",";
                        }
                        DebugUtility.log(datavalue);
                    }
                    // TimerCounter needs no reset here. Every way into WRITE_64 has already set it
                    // to zero: the erase reply, the accepted read, or a write timeout.
                    UpdateStep = eUpdateStep.WAIT_WRITE_RESPONSE;

                }
                else if(UpdateStep == eUpdateStep.WAIT_WRITE_RESPONSE)
                {
                    // A write acknowledgement has 0x02 as its second byte, where an erase reply
                    // has 0x03. On timeout the same block is written again.
                    if(DataBytes!=null && DataBytes.length == 5
                            && DataBytes[0] == 0x0F && DataBytes[1] == 0x02 && DataBytes[4] == 0x04)
                    {
                        TimerCounter = 0;
                        UpdateStep = eUpdateStep.READ_64;
                        DebugUtility.log("WRITE RESPONSED");
                    }
                    else
                    {
                        DebugUtility.log("WAIT WRITE");

                        TimerCounter++;

                        if(TimerCounter==ResponseTimeout)
                        {
                            UpdateStep = eUpdateStep.WRITE_64;
                            TimerCounter = 0;
                        }
                    }
                }
                else if(UpdateStep == eUpdateStep.READ_64)
                {
                    int adress = updatDataManager.getBlockStartAdress(ActiveBlockNo);
                    DebugUtility.log("READ");
                    // Asks the lock for the CRC of the block just written. The reply is a 4-byte
                    // frame with two bytes between its 0x0F and 0x04 markers.
                    CommunicationManager.GetInstance().sendData(DeviceUpdater.verifyFlashMemory(adress,1));
                    UpdateStep = eUpdateStep.WAIT_READ_RESPONSE;
                    TimerCounter = 0;

                }
                else if(UpdateStep == eUpdateStep.WAIT_READ_RESPONSE)
                {
                    if(DataBytes!=null && DataBytes.length==4
                            && DataBytes[0] == 0x0F && DataBytes[3] == 0x04)
                    {
                        int crc = updatDataManager.getCrcOfBlock(ActiveBlockNo);
                        TimerCounter = 0;
                        DebugUtility.log("READ RESPONSED");
                        // The reply carries the CRC low byte first. A block CRC of 0x1234 matches
                        // when DataBytes[1] is 0x34 and DataBytes[2] is 0x12.
                        if((byte)(crc & 0xFF) == DataBytes[1]  && (byte)((crc >> 8) & 0xFF) == DataBytes[2])
                        {
                            ActiveBlockNo++;
                            // The last block has index getBlockCount() - 1, so a count equal to the
                            // block count means every block has been verified.
                            if(ActiveBlockNo == updatDataManager.getBlockCount())
                            {
                                UpdateStep = eUpdateStep.DONE;
                            }
                            else
                            {
                                UpdateStep = eUpdateStep.WRITE_64;
                            }
                        }
                        else
                        {
                            DebugUtility.log("READ NOT MATCHED!");
                            // A mismatch stops the task for good: the block is not rewritten and
                            // no later step runs. The lock leaves update mode and the failure shows.
                            this.cancel();
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    pbStatus.setVisibility(View.INVISIBLE);
                                    txtInfoStatus.setText(TranslationManager.getInstance().getWord("actFailed"));
                                    CommunicationManager.GetInstance().sendData(DeviceUpdater.stopUpdateMode());
                                    UIUtility.ShowYesDialog(getContext(), TranslationManager.getInstance().getWord("actFailed"), TranslationManager.getInstance().getWord("actUpdateFailedDef"), new UIUtility.ResultHandlerOnlyYes() {
                                        @Override
                                        public void onYes() {
                                        }
                                    });
                                }
                            });
                        }


                    }
                    else
                    {
                        DebugUtility.log("WAIT READ");

                        TimerCounter++;
                        // A missing read reply repeats only the read request, not the write.
                        if(TimerCounter==ResponseTimeout)
                        {
                            UpdateStep = eUpdateStep.READ_64;
                            TimerCounter = 0;
                        }
                    }
                }
                else if(UpdateStep == eUpdateStep.DONE)
                {
                    // Sets a per-lock flag in the database before the UI is told. Only this task
                    // is cancelled; the Timer object stays until onPause clears it.
                    Database.getInstance().setUserGetOnConnection(UtopicDevice.SelectedUtopicDevice.getMacId(), true);

                    DebugUtility.log("DONE");
                    UpdateFinished();

                    this.cancel();
                }
            }
            catch (Throwable ex)
            {

            }

        }
    }
    /**
     * Starts the state machine only when no timer exists, so calling it while one runs does
     * nothing. The first tick comes after 50 ms and then every 500 ms. clearCommandSendRunnable
     * nulls the timer, so a later call can create a new one.
     */
    public void startUpdate()
    {
        DebugUtility.log("START UPDATE");
        if(CommandSendingTimer == null) {

            totalBlockCount = updatDataManager.getBlockCount();
            UpdateStep = eUpdateStep.ERASE_1;
            CommandSendingTimer = new Timer();
            CommandSendingTimer.scheduleAtFixedRate(new CommandSendingTask(), 50, 500);
        }
    }
    // SEND TIMER
    private void clearCommandSendRunnable() {
        // Cancels the timer, purges its queue and drops the reference, which lets startUpdate
        // create a new timer next time.
        if (CommandSendingTimer != null)
        {
            CommandSendingTimer.cancel();
            CommandSendingTimer.purge();
            CommandSendingTimer = null;
        }
    }
    /**
     * The steps in the order the task walks them. Each WAIT step either advances or returns to the
     * send step before it. WRITE_64 through WAIT_READ_RESPONSE repeat once per block until the
     * last block is verified and DONE is reached.
     */
    enum eUpdateStep
    {
        ERASE_1,
        WAIT_ERASE_RESPONSE_1,
        ERASE_2,
        WAIT_ERASE_RESPONSE_2,
        WRITE_64,
        WAIT_WRITE_RESPONSE,
        READ_64,
        WAIT_READ_RESPONSE,
        DONE,
    }
    /**
     * Runs on the UI thread. It shows success, sends the command that takes the lock out of update
     * mode, and disconnects once the dialog is confirmed.
     */
    void UpdateFinished()
    {

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                txtInfoStatus.setText(TranslationManager.getInstance().getWord("actSuccesfull"));
                pbStatus.setVisibility(View.INVISIBLE);


                CommunicationManager.GetInstance().sendData(DeviceUpdater.stopUpdateMode());

                UIUtility.ShowYesDialog(getContext(), TranslationManager.getInstance().getWord("actSuccesfull"), TranslationManager.getInstance().getWord("actUpdateDoneDef"), new UIUtility.ResultHandlerOnlyYes() {
                    @Override
                    public void onYes() {

                        CommunicationManager.GetInstance().disconnect();
                    }
                });
            }
        });



    }

    /**
     * Parses the firmware JSON on the UI thread: "type", "version", a per-language "info" object
     * and the "data" payload. A missing key or a bad number ends in the catch, and the version
     * texts are then not updated.
     */
    void onProgramDownloaded(final String dwnCode) {

        getActivity().runOnUiThread(new Runnable() {
            public void run() {


                    try {
                        JSONObject jsonObject = new JSONObject(dwnCode);
                        String Type =  jsonObject.getString("type");
                        String Version =  jsonObject.getString("version");

                        JSONObject infoObject =  jsonObject.getJSONObject("info");

                        List<InfoTranslation> infos = new ArrayList<InfoTranslation>();
                        // Languages are checked in this fixed order and only those present are
                        // kept, so Infos follows this order. startDeviceUpdateInfosFragment picks
                        // its fallback entry by position in it.
                        String[] languages = new String[]{"tur","eng","ned","rus","ibra","ita","ger","fra","por","esp"};
                        for (int i = 0; i < languages.length; i++) {
                            if (infoObject.has(languages[i])) {
                                JSONArray jsonArray = infoObject.getJSONArray(languages[i]);

                                List<String> translationContent = new ArrayList<String>();
                                for (int k = 0; k < jsonArray.length(); k++) {
                                    translationContent.add(jsonArray.getString(k));
                                }

                                InfoTranslation translation = new InfoTranslation(languages[i], translationContent.toArray(new String[0]));
                                infos.add(translation);
                            }
                        }


                        String Code =  jsonObject.getString("data");

                        DownloadedCode = new UtopicRaw(Type,Version,Code,infos);

                        String storedVersion = Database.getInstance().getBarrelTypeVersion(UtopicDevice.SelectedUtopicDevice.getMacId()).split(",")[1];
                        // Both versions are read as hex. A file version "1A" (26) against a stored
                        // "19" (25) shows the new version and the start button. An equal or lower
                        // file version shows the stored one instead.
                        int downloadedVersion = Integer.parseInt(Version,16);
                        int dbVersion = Integer.parseInt(storedVersion,16);
                        // VERSİYONLARA GÖRE UPDATE İŞLEMİNİMİ BAŞLAYALIM YOKSA ÇIKALIM
                        if (dbVersion < downloadedVersion) {
                            // Güncelleme işlemleri yapılacak

                            txtNewVersion.setText(Type + "," + Version);
                            btnStartUpdate.setVisibility(View.VISIBLE);
                            txtInfoStatus.setText(TranslationManager.getInstance().getWord("actUpdateInfoAlert"));
                        } else {

                            txtNewVersion.setText(Type + "," + storedVersion);
                            txtInfoStatus.setText(TranslationManager.getInstance().getWord("actAlreadyUpdated"));
                        }

                    }catch (Exception ex)
                    {
                        DebugUtility.log("[DeviceUpdateFragment] : " + ex.getMessage().toString());
                    }


            }
        });


    }

    @Override
    public void onDisconnected() {

        // Any disconnect while this screen is registered sends the user back to the scan activity.
        SettingsNavigationActivity.instance.startScanActivity();
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDataReceived(byte[] bytes) {

        // Only four frame shapes are stored for the timer task, each starting 0x0F and ending
        // 0x04: 68 bytes, 5 bytes with 0x03 or 0x02 as the second byte, and 4 bytes. Each is
        // copied, so the stored frame does not change if the caller's array does.
        if (bytes.length == 68 && bytes[0] == 0x0F && bytes[67] == 0x04)
        {
            DataBytes = new byte[bytes.length];
            DataBytes = bytes.clone();
        }
        else if (bytes.length == 5 && bytes[0] == 0x0F && bytes[1] == 0x03 && bytes[4] == 0x04)
        {
            DataBytes = new byte[bytes.length];
            DataBytes = bytes.clone();
        }
        else if (bytes.length == 5 && bytes[0] == 0x0F && bytes[1] == 0x02 && bytes[4] == 0x04)
        {
            DataBytes = new byte[bytes.length];
            DataBytes = bytes.clone();
        }
        else if (bytes.length == 4 && bytes[0] == 0x0F && bytes[3] == 0x04)
        {
            DataBytes = new byte[bytes.length];
            DataBytes = bytes.clone();
        }
        else
        {
            // Any other frame is read as text. Only one containing "UPLD" starts the update; all
            // others are ignored.
            String values = new String(bytes);
            if(values.contains("UPLD"))
            {

                onDeviceUpdateModeStarted();
            }
        }
    }


    /**
     * Opens the release-notes fragment in the user's language. A saved LANGUAGE_ID from 0 to 9
     * maps to the same codes used as info keys, and any other value keeps "eng". Example: with
     * Infos for tur, eng and ger and ID 6, index 2 is chosen; if that entry has no lines, index 1
     * (eng) is shown instead.
     */
    void startDeviceUpdateInfosFragment()
    {
        getFragmentManager().beginTransaction();
        DeviceUpdateInfo fragment = DeviceUpdateInfo.newInstance();
        int languageID = SharedPreferencesControl.getDefaultsI("LANGUAGE_ID",getActivity().getBaseContext());
        String languageName = "eng";
        switch(languageID)
        {
            case 0:// tur
                languageName = "tur";
                break;
            case 1:// eng
                languageName = "eng";
                break;
            case 2:// dutc/ned
                languageName = "ned";
                break;
            case 3:// russian
                languageName = "rus";
                break;
            case 4:// arabic/ibra
                languageName = "ibra";
                break;
            case 5:// italy
                languageName = "ita";
                break;
            case 6:// deutsch/almanca
                languageName = "ger";
                break;
            case 7:// fransızca
                languageName = "fra";
                break;
            case 8:// portekizce
                languageName = "por";
                break;
            case 9:// espanol
                languageName = "esp";
                break;
        }
        // The fallback is position 1, the second stored entry, or the only entry when there is one.
        // That entry is "eng" only when both "tur" and "eng" are present.
        int index = Math.min(1, DownloadedCode.Infos.size() - 1);

        // Eğer içerik boş olursa varsayılan olarak İngilice içeriğini almak için
        int defaultIndex = index;
        for(int i = 0; i < DownloadedCode.Infos.size();i++)
        {
            if(DownloadedCode.Infos.get(i).Name.equals(languageName))
            {
                index = i;
            }
        }
        int selectedIndex = index;
        // An entry with no lines also falls back to that position.
        if(DownloadedCode.Infos.get(index).Content.length == 0)
        {
            selectedIndex=defaultIndex;
        }

        // Passes the chosen lines to the notes fragment before SettingsNavigationActivity shows
        // it.
        fragment.Infos = DownloadedCode.Infos.get(selectedIndex).Content;
        SettingsNavigationActivity.instance.showFragment(fragment, false);



    }
}
