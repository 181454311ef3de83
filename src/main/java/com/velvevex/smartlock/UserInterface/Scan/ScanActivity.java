/*
 * Lists nearby lock devices found by a Bluetooth LE scan together with the devices stored in the
 * database, and opens the control, naming, one-time-code or settings screen. On create it loads
 * the language, wires the views, then checks Bluetooth support, location permission and adapter
 * state before scanning, and the permission and enable-Bluetooth callbacks pick that chain up
 * again. Every advertisement goes through BleDeviceFounded, which fills a per-scan address list
 * used to skip repeats, a strongest-first list for the one-time-code flow, and mFoundDevices.
 * refreshDevicesList filters mFoundDevices into the adapter by whether each MAC is recorded. Scans
 * end themselves after ten seconds, and isScanning stops a second scan from starting while one
 * runs.
 */
package com.velvevex.smartlock.UserInterface.Scan;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velvevex.smartlock.Communication.CommunicationManager;
import com.velvevex.smartlock.Data.UtopicDevice;
import com.velvevex.smartlock.Database.Database;
import com.velvevex.smartlock.Database.SharedPreferencesControl;
import com.velvevex.smartlock.R;
import com.velvevex.smartlock.UserInterface.AppSettings.SettingsActivity;
import com.velvevex.smartlock.UserInterface.Control.ControlNavigationActivity;
import com.velvevex.smartlock.UserInterface.OtpUser.OtpUserActivity;
import com.velvevex.smartlock.Utility.DebugUtility;
import com.velvevex.smartlock.Utility.Globals;
import com.velvevex.smartlock.Utility.ProgressDialogHelper;
import com.velvevex.smartlock.Utility.TranslationManager;
import com.velvevex.smartlock.Utility.UIUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ScanActivity extends Activity {

    /**
     * Assigned in bluetoothScan; scanLeDevice and stopScanning read it, so no scan can start
     * before that method has set it.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Handler and pending Runnable for the ten-second scan timeout; stopScanning removes the
     * Runnable so an old timeout cannot cut a later scan short.
     */
    private Handler mScanHandler;
    private Runnable mScanRunnable;
    DeviceListAdapter lstDevicesAdapter;
    ListView lstDevices;
    SwipeRefreshLayout swpRefreshLayout;
    ImageButton btnAdd;
    ImageButton btnSettings;
    Button btnUseOtpCode;
    /**
     * Holds both stored and scanned devices, so the same MAC can appear twice; the adapter then
     * keeps whichever entry was added later.
     */
    public List<UtopicDevice> mFoundDevices;
    /**
     * Addresses already handled in the current scan, cleared at each scan start, so each device is
     * processed once per scan with the RSSI of its first advertisement.
     */
    private List<String> mBleFoundDevices;
    /**
     * Matching devices whose absolute RSSI is below 90 in the current scan, re-sorted strongest
     * first after each addition; handed to the one-time-code screen.
     */
    private List<UtopicDevice> mBleOtpFoundDevices;
    /**
     * True from a successful start in scanLeDevice until stopScanning; blocks a second start and
     * the swipe refresh.
     */
    boolean isScanning = false;
    /**
     * Chooses which devices the list shows: recorded ones when true, unrecorded ones when false.
     */
    boolean isShowKnowns = true;

    private BluetoothLeScanner mLEScanner;
    private ScanSettings settings;
    private List<ScanFilter> filters;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_scan);
        // The lists are created before bluetoothScan because its paths may start a scan whose
        // callbacks write to them.
        mFoundDevices = new ArrayList<>();
        mBleFoundDevices = new ArrayList<>();
        mBleOtpFoundDevices = new ArrayList<>();

        setLanguage();
        layout();

        bluetoothScan();
        // Stored devices are added after the scan request, so they show even while permission or
        // Bluetooth enabling is still pending.
        addKnownDevices();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Sends the task to the background instead of finishing, so this screen and its lists
        // survive a Back press.
        moveTaskToBack(true);
    }

    void layout(){
        btnAdd = (ImageButton)findViewById(R.id.btnRecognized);
        btnSettings = (ImageButton)findViewById(R.id.btnSettings);
        btnUseOtpCode = (Button)findViewById(R.id.btnUseOtpCode);
        // The button label comes from the translation table, which setLanguage must have selected
        // before this runs.
        btnUseOtpCode.setText(TranslationManager.getInstance().getWord("actUseOtpCode"));
        swpRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.activity_main_swipe_refresh_layout);
        swpRefreshLayout.setProgressViewEndTarget(false, -30);

        lstDevices = (ListView)findViewById(R.id.lstDevices);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips between the recorded and unrecorded views, rebuilds the list from
                // mFoundDevices, then swaps the icon to match.
                isShowKnowns = !isShowKnowns;
                refreshDevicesList();
                if(isShowKnowns){
                    btnAdd.setImageResource(R.drawable.add);
                }else{
                    btnAdd.setImageResource(R.drawable.arrow_back);
                }
            }
        });
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchSettingsActivity();
            }
        });
        btnUseOtpCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarts scanning for the code flow: stop now, start after one second, then at
                // eight seconds stop and act on mBleOtpFoundDevices, giving about seven seconds of
                // scanning. If Bluetooth is off the start does nothing, and since the list is
                // cleared only when a scan really starts, the check sees whatever the last scan
                // left.
                ProgressDialogHelper.showSearchingDialog(ScanActivity.this);
                scanLeDevice(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scanLeDevice(true);
                    }
                }, 1000);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogHelper.finishAlertView();
                        scanLeDevice(false);
                        // Any device collected opens the code screen with all of them; none shows
                        // a toast instead.
                        if(mBleOtpFoundDevices.size()>0){
                            startOtpUserActivity();
                        }else{
                            UIUtility.ShowToastMessage(getApplicationContext(), "Hiçbir cihaz bulunamadı");
                        }
                    }
                }, 8000);
            }
        });

        lstDevicesAdapter = new DeviceListAdapter();
        lstDevices.setAdapter(lstDevicesAdapter);
        lstDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UtopicDevice device = lstDevicesAdapter.getItem(position);
                // A recorded MAC opens the control screen directly; an unrecorded one goes to
                // naming first.
                if (device == null) return;

                if(Database.getInstance().isBarrelIDRecorded(device.getMacId())){
                    startControlActivity(device);
                }else {
                    startNamingActivity(device);
                }
            }
        });

        swpRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Ignored while a scan runs. Otherwise the whole list is rebuilt: clear both
                // lists, re-add stored devices, then scan afresh.
                if(isScanning == false) {
                    mFoundDevices.clear();
                    lstDevicesAdapter.clear(true);
                    addKnownDevices();
                    scanLeDevice(true);
                }
            }
        });
    }

    /**
     * Each stored row's "blu_id" becomes a device built from that MAC alone; addDeviceToList
     * rebuilds the visible list after every single addition.
     */
    void addKnownDevices(){
        Database db = Database.getInstance();
        ArrayList<HashMap<String, String>> ds = db.getAllUtopics();
        for (int i = 0; i < ds.size(); i++) {
            HashMap<String, String> item = ds.get(i);
            UtopicDevice d = new UtopicDevice(item.get("blu_id"));
            addDeviceToList(d);
        }
    }

    void setLanguage(){
        // The stored language id is read through the base context and applied to the shared
        // TranslationManager before any text is looked up.
        int langId = SharedPreferencesControl.getDefaultsI("LANGUAGE_ID", getBaseContext());
        TranslationManager.getInstance().selectLanguage(langId);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // User enabled Bluetooth, start scanning.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {

            // Only RESULT_OK starts a scan; if the user declines, no scan runs until a swipe
            // refresh.
            scanLeDevice(true);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private static final int REQUEST_ENABLE_COARSE_LOCATION = 100;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_ENABLE_COARSE_LOCATION) {
            // Only the first result is checked, which is coarse location because it comes first in
            // every request array here. A denial shows a dialog that cannot be cancelled and whose
            // OK asks again, so the user is asked repeatedly until it is granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(TranslationManager.getInstance().getWord("actWarning"));
                builder.setMessage(TranslationManager.getInstance().getWord("actBluetoothLocationPermission"))
                        .setCancelable(false)
                        .setPositiveButton(TranslationManager.getInstance().getWord("actOk"),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        String[] permissionArray = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
                                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                            permissionArray = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
                                        }
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            requestPermissions(
                                                    permissionArray,
                                                    REQUEST_ENABLE_COARSE_LOCATION);
                                        }

                                    }
                                });

                AlertDialog alert = builder.create();
                alert.show();
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Once granted, scanning follows the same path as in bluetoothScan: ask to enable
                // Bluetooth if it is off, otherwise scan at once.
                if (!mBluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                } else {
                    scanLeDevice(true);
                }
            }
        }
    }

    /**
     * Checks coarse location only, through the app context; below Android M it always returns
     * false because permissions are granted at install.
     */
    boolean isRequestLocationNecessary(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(ContextCompat.checkSelfPermission(Globals.APP_CONTEXT, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                return true;
            }
        }
        return false;
    }
    void bluetoothScan(){
        // Created first because scanLeDevice posts its timeout to this handler.
        mScanHandler = new Handler();

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // No adapter at all means no Bluetooth hardware: the screen tells the user and closes.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth not supported!",
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        }


        // Use this check to determine whether BLE is supported on the device. Then
        // you can selectively disable BLE-related features.
        if (!Globals.APP_CONTEXT.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            finish();
            return;
        }

        // Initializes Bluetooth adapter.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) Globals.APP_CONTEXT.getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter is fetched again through BluetoothManager; a null here also closes the
        // screen.
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            finish();
            return;
        }
        //MARSHMALLOW OLDUĞUNDA LOCATION ISTEMEK GEREKIYOR
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if(isRequestLocationNecessary()){
                // The explanation dialog is shown only when the rationale check returns false. Its
                // OK sends the permission request; otherwise the request is sent straight away.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(TranslationManager.getInstance().getWord("actWarning"));
                    builder.setMessage(TranslationManager.getInstance().getWord("actBluetoothLocationPermission"))
                            .setCancelable(false)
                            .setPositiveButton(TranslationManager.getInstance().getWord("actOk"),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            String[] permissionArray = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
                                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                                permissionArray = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
                                            }
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                requestPermissions(
                                                        permissionArray,
                                                        REQUEST_ENABLE_COARSE_LOCATION);
                                            }

                                        }
                                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                    // Scanning now waits for onRequestPermissionsResult, reached through the
                    // dialog's OK.
                    return;
                } else {
                    // After an earlier denial the request goes out at once.
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                            REQUEST_ENABLE_COARSE_LOCATION);
                }
            }else {
                // Ask the user to enable Bluetooth if it is off, otherwise start scanning.
                if (!mBluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                } else {
                    scanLeDevice(true);
                }
            }

        } else {
            // Ask the user to enable Bluetooth if it is off, otherwise start scanning.
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            } else {
                scanLeDevice(true);
            }
        }
    }


    /**
     * Stores the device in the static UtopicDevice.SelectedUtopicDevice, stops the scan and opens
     * the control screen. Clearing isFirstConnection afterwards stops BleDeviceFounded from
     * auto-opening it again.
     */
    void startControlActivity(UtopicDevice deviceToConnect){
        DebugUtility.log("deviceToConnect: " + deviceToConnect.getMacId());
        UtopicDevice.SelectedUtopicDevice = deviceToConnect;
        scanLeDevice(false);
        Intent intent = new Intent(ScanActivity.this, ControlNavigationActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
        CommunicationManager.isFirstConnection = false;
    }
    void startNamingActivity(UtopicDevice deviceToConnect){
        // Same handoff as startControlActivity, but the unrecorded device goes to the naming
        // screen.
        UtopicDevice.SelectedUtopicDevice = deviceToConnect;
        scanLeDevice(false);
        CommunicationManager.isFirstConnection = false;
        Intent intent = new Intent(ScanActivity.this, DeviceNamingActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
    }
    void startOtpUserActivity(){
        scanLeDevice(false);
        CommunicationManager.isFirstConnection = false;
        Intent intent = new Intent(ScanActivity.this, OtpUserActivity.class);

        // MACs are copied in list order, so the code screen receives them strongest signal first.
        List<String> allFoundDevices = new ArrayList<>();
        for(int i=0; i<mBleOtpFoundDevices.size(); i++){
            UtopicDevice ud = mBleOtpFoundDevices.get(i);
            DebugUtility.log(">>>>>>>>> " + i + " " + ud.getMacId() + " " + ud.getRssi());
            allFoundDevices.add(ud.getMacId());
        }
        // The cast holds because allFoundDevices was created as an ArrayList.
        intent.putStringArrayListExtra("mBleOtpFoundDevices", (ArrayList<String>) allFoundDevices);

        startActivity(intent);
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
    }

    /**
     * true starts a scan only when the adapter is on and none is running; false always calls
     * stopScanning. true while already scanning, or with Bluetooth off, does nothing.
     */
    private void scanLeDevice(final boolean enable) {
        if (mBluetoothAdapter.isEnabled() && enable && !isScanning) {
            // Both per-scan lists are reset so each scan collects and deduplicates from scratch.
            mBleOtpFoundDevices.clear();
            mBleFoundDevices.clear();
            // Stops scanning after a pre-defined scan period.
            DebugUtility.log("Scanning started");
            swpRefreshLayout.setRefreshing(true);
            mScanRunnable = new Runnable() {
                @Override
                public void run() {
                    scanLeDevice(false);
                }
            };
            // Schedules a self-stop ten seconds from now; stopScanning cancels it if the scan ends
            // earlier.
            mScanHandler.postDelayed(mScanRunnable, 10000);
            isScanning = true;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                //noinspection deprecation
                mBluetoothAdapter.startLeScan(mLeScanCallback);

            } else {
                mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
                // A single empty filter matches every advertisement, and low-latency mode reports
                // results as fast as the scanner allows.
                settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                filters = new ArrayList<>();
                ScanFilter filter = new ScanFilter.Builder().build();
                filters.add(filter);
                // A null scanner is skipped, but isScanning has already been set, so the spinner
                // keeps turning until the timeout stops it.
                if (mLEScanner != null)
                {
                    mLEScanner.startScan(filters, settings, mScanCallback);
                }
            }
        } else if(enable == false){
            stopScanning();
        }
    }
    public void stopScanning() {
        // Clears the flag and spinner first, then stops whichever API is in use and cancels the
        // pending timeout. Any exception is only logged, so callers never see a failure.
        try {
            swpRefreshLayout.setRefreshing(false);
            isScanning = false;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                //noinspection deprecation
                mBluetoothAdapter.stopLeScan(mLeScanCallback);

            } else {
                mLEScanner.stopScan(mScanCallback);
            }
            DebugUtility.log("Scanning stopped");

            // Removing the timeout keeps a stale Runnable from stopping a scan started later.
            if (mScanRunnable != null && mScanHandler != null) {
                mScanHandler.removeCallbacks(mScanRunnable);
            }

        } catch (Exception e) {
            DebugUtility.log("Can't stop scan. Unexpected NullPointerException");
        }
    }

    // Device scan callback for Android versions below 5.0
    //noinspection deprecation
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            // The callback is re-posted to the UI thread so that the lists and adapter are changed
            // only there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    BleDeviceFounded(device, rssi, scanRecord);

                }
            });
        }
    };

    // Device scan callback for Android 5.0 and above
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            BluetoothDevice btDevice = result.getDevice();
            // Only the manufacturer-specific payload for id 89 is passed on, not the whole record,
            // and it is null when an advertisement lacks that entry.
            BleDeviceFounded(btDevice, result.getRssi(), result.getScanRecord().getManufacturerSpecificData(89));
        }



        @Override
        public void onBatchScanResults(List<ScanResult> results) {

            DebugUtility.log(">> onBatchScanResults");
        }

        @Override
        public void onScanFailed(int errorCode) {
            DebugUtility.log(">> SCAN FAILED" + String.valueOf(errorCode));
        }
    };

    /**
     * Filters each advertisement: skip addresses already seen this scan, keep only named matches,
     * feed the code-flow list, possibly auto-open the favourite device, and otherwise add it to
     * the visible list.
     */
    void BleDeviceFounded(BluetoothDevice device, int rssi, byte[] scanRecord){
        // The address is recorded on first sight, so later advertisements from the same device in
        // this scan are dropped and keep their first RSSI.
        if (mBleFoundDevices.contains(device.getAddress()) == false)
        {
            mBleFoundDevices.add(device.getAddress());
        }
        else{
            return;
        }

        if (device != null && device.getName() != null) {

            // Substring test on the advertised name; a name containing either text is treated as a
            // lock.
            if(device.getName().contains("UTOPIC") ||device.getName().contains("UM")) {

                // Example: RSSI -85 gives 85, below 90, so it joins the code list; -95 does not.
                if(Math.abs(rssi)<90){
                    mBleOtpFoundDevices.add(new UtopicDevice(device, rssi));
                    Collections.sort(mBleOtpFoundDevices, new Comparator<UtopicDevice>() {
                        @Override
                        public int compare(UtopicDevice r1, UtopicDevice r2) {
                            // Sorts descending by RSSI: for -40 and -70, compare(-70, -40) returns
                            // 30, so -40 comes first.
                            return r2.getRssi() - r1.getRssi();
                        }
                    });
                }

                if (DebugUtility.DESI_DEBUG_STATE) {
                    // With the debug flag on, devices weaker than 72 skip auto-connect and the
                    // visible list, though they may already be in the code list.
                    if (Math.abs(rssi) > 72) {
                        return;
                    }
                }

                boolean isPass = true;
                String Data = "";
                if(scanRecord != null)
                {
                    // Each byte becomes two uppercase hex digits plus a comma, so bytes 0x0A and
                    // 0xFF log as "0A,FF,"; the string is only logged.
                    for(int i=0; i<scanRecord.length; i++){
                        Data = Data + String.format("%02X", scanRecord[i]);
                        Data = Data + ",";

                    }
                    DebugUtility.log(device.getAddress() + " data:" + Data);

                }


                UtopicDevice foundDevice = new UtopicDevice(device, rssi);


                //Eğer favori bluetooth cihazı eklendi ise (favori değişmediği sürece)
                if(Database.getInstance().isBarrelIDRecorded(foundDevice.getMacId()) && SharedPreferencesControl.getDefaultsB(SharedPreferencesControl.AUTO_CONNECTION, getApplicationContext(), true)){
                    //doğrudan bağlanmayı dene
                    if(SharedPreferencesControl.getDefaultS("FAVORITE_DEVICE_MAC_ID",getApplicationContext(),"").equals(foundDevice.getMacId()))
                    {
                        if (CommunicationManager.isFirstConnection) {
                            // The auto-opened device is not added to the visible list.
                            isPass = false;
                            startControlActivity(foundDevice);
                        }
                    }
                }


                // The first six entries of mFoundDevices always pass; after that only |RSSI| below
                // 64 does. Example: with six entries, -70 is dropped and -60 is added.
                if (isPass && (mFoundDevices.size()<(DeviceListAdapter.RECOGNIZED_NUM) || Math.abs(rssi)<DeviceListAdapter.RSSI_LIMIT)) {
                    addDeviceToList(foundDevice);
                }
            }
        }
    }

    void addDeviceToList(UtopicDevice foundDevice){
        // Appends without checking for the MAC; refreshDevicesList rebuilds the adapter after each
        // call.
        mFoundDevices.add(foundDevice);
        refreshDevicesList();
    }

    void refreshDevicesList(){
        // Clears without notifying; Refresh notifies once after re-filling and sorting, so the
        // list is redrawn once per rebuild.
        lstDevicesAdapter.clear(false);
        for(int i=0; i<mFoundDevices.size(); i++){
            // A device is shown only when its recorded state matches the current view mode.
            if(Database.getInstance().isBarrelIDRecorded(mFoundDevices.get(i).getMacId()) == isShowKnowns) {
                lstDevicesAdapter.add(mFoundDevices.get(i));
            }
        }
        lstDevicesAdapter.Refresh();
    }

    /**
     * Holds the filtered rows; its add keeps at most one entry per MAC, replacing in place when a
     * MAC repeats.
     */
    private class DeviceListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<UtopicDevice> mDeviceList;
        /**
         * Used by BleDeviceFounded: absolute RSSI below 64 is always shown, and the first six
         * entries are shown whatever their signal.
         */
        public static final int RSSI_LIMIT = 64;//Bluetooth Rssi Limit
        public static final int RECOGNIZED_NUM = 6;

        public DeviceListAdapter() {
            super();
            mDeviceList  = new ArrayList<>();
            mInflater = ScanActivity.this.getLayoutInflater();
        }
        public void add(UtopicDevice ud){
            // A MAC already present is replaced by the newer device, so a scanned entry takes the
            // place of the stored one added before it.
            if(isContainsAndChange(ud) == false) {
                mDeviceList.add(ud);
            }
        }
        public void Refresh() {
            // Same strongest-first order as the code list; runs on each refresh because add does
            // not keep the list sorted.
            Collections.sort(mDeviceList, new Comparator<UtopicDevice>() {
                @Override
                public int compare(UtopicDevice r1, UtopicDevice r2) {
                    return r2.getRssi() - r1.getRssi();
                }
            });
            notifyDataSetChanged();
        }
        public void clear(boolean isRefresh) {
            // false lets a caller refill and notify once; true redraws the now-empty list at once.
            mDeviceList.clear();
            if(isRefresh == true)
                notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mDeviceList.size();
        }

        @Override
        public UtopicDevice getItem(int i) {
            return mDeviceList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                view = mInflater.inflate(R.layout.row_device, null);
                viewHolder = new ViewHolder();
                viewHolder.txtName = (TextView) view.findViewById(R.id.txtName);
                viewHolder.txtMacId = (TextView) view.findViewById(R.id.txtMacId);
                viewHolder.imgRssi = (ImageView) view.findViewById(R.id.imgRssi);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            UtopicDevice device = mDeviceList.get(i);

            viewHolder.txtName.setText(device.getName());

            // Known devices show a fixed label in the name's colour; others show their MAC in
            // grey.
            if(device.isKnown()){
                viewHolder.txtMacId.setTextColor(viewHolder.txtName.getTextColors());
                viewHolder.txtMacId.setText("ÜTOPIC");
            }else{
                viewHolder.txtMacId.setTextColor(getResources().getColor(R.color.colorMiddleGray));
                viewHolder.txtMacId.setText(device.getMacId());
            }

            //rssi

            int rssi = Math.abs(mDeviceList.get(i).getRssi());
            // Absolute RSSI picks the bars: -45 gives four, -65 gives two, -100 gives none, and
            // anything past 120 clears the icon.
            if (rssi <= 50) {
                viewHolder.imgRssi.setImageResource(R.drawable.signalpower_4);
            } else if (rssi <= 60) {
                viewHolder.imgRssi.setImageResource(R.drawable.signalpower_3);
            } else if (rssi <= 70) {
                viewHolder.imgRssi.setImageResource(R.drawable.signalpower_2);
            } else if (rssi <= 80) {
                viewHolder.imgRssi.setImageResource(R.drawable.signalpower_1);
            } else if (rssi <= 120) {
                viewHolder.imgRssi.setImageResource(R.drawable.signalpower_0);
            } else {
                viewHolder.imgRssi.setImageDrawable(null);
            }
            return view;
        }

        /**
         * Linear search by MAC; on a match it overwrites that slot with dv and returns true,
         * otherwise returns false without changing the list.
         */
        public boolean isContainsAndChange(UtopicDevice dv){
            for(int i=0; i<mDeviceList.size(); i++){
                if(mDeviceList.get(i).getMacId().equals(dv.getMacId())){
                    mDeviceList.set(i, dv);
                    return true;
                }
            }
            return false;
        }

        public boolean isContains(String macId){
            for(int i=0; i<mDeviceList.size(); i++){
                if(mDeviceList.get(i).getMacId().equals(macId)){
                    return true;
                }
            }
            return false;
        }

        public UtopicDevice getItem(String macId){
            for(int i=0; i<mDeviceList.size(); i++){
                if(mDeviceList.get(i).getMacId().equals(macId)){
                    return mDeviceList.get(i);
                }
            }
            return null;
        }
    }

    /**
     * Caches a row's three child views so that getView can fill a recycled row without looking
     * them up again.
     */
    private static class ViewHolder {
        TextView txtName;
        TextView txtMacId;
        ImageView imgRssi;
    }

    private void launchSettingsActivity() {
        // Opens settings with the same slide-in animation used by the other screens.
        Intent i = new Intent(ScanActivity.this, SettingsActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
    }
}
