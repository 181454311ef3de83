package com.velvevex.smartlock;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.velvevex.smartlock.Communication.BluetoothLeDiscovery;
import com.velvevex.smartlock.Communication.CommunicationManager;
import com.velvevex.smartlock.Data.UtopicDevice;
import com.velvevex.smartlock.Database.Database;
import com.velvevex.smartlock.Database.SecurityModule;
import com.velvevex.smartlock.Database.SharedPreferencesControl;
import com.velvevex.smartlock.UserInterface.Control.ControlNavigationActivity;
import com.velvevex.smartlock.UserInterface.Control.QuickSetupActivity;
import com.velvevex.smartlock.UserInterface.Control.SettingsNavigationActivity;
import com.velvevex.smartlock.Utility.Globals;
import com.velvevex.smartlock.Utility.ProgressDialogHelper;
import com.velvevex.smartlock.Utility.TranslationManager;
import com.velvevex.smartlock.Utility.UIUtility;
import com.velvevex.smartlock.stubs.LockStandIn;
import com.velvevex.smartlock.stubs.Phone;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Test state: the app's singletons start afresh in each test, and a lock can be learned beforehand. */
public class AppState {

    public static void reset() {
        ReflectionHelpers.setStaticField(Database.class, "instance", null);
        ReflectionHelpers.setStaticField(TranslationManager.class, "instance", null);
        ReflectionHelpers.setStaticField(CommunicationManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ProgressDialogHelper.class, "Dialog", null);
        ReflectionHelpers.setStaticField(UIUtility.class, "objToast", null);
        ReflectionHelpers.setStaticField(ControlNavigationActivity.class, "State", "");
        ReflectionHelpers.setStaticField(ControlNavigationActivity.class, "batteryReceived", false);
        CommunicationManager.isFirstConnection = true;
        ControlNavigationActivity.isVisible = false;
        SettingsNavigationActivity.isVisible = false;
        QuickSetupActivity.isVisible = false;
        UtopicDevice.SelectedUtopicDevice = null;
        Globals.APP_CONTEXT = RuntimeEnvironment.getApplication();
    }

    /** After the first start, in English, with no password. */
    public static void returningUser() {
        SharedPreferencesControl.setDefaultsB("FIRST_USE_APP", false, Globals.APP_CONTEXT);
        SharedPreferencesControl.setDefaultsI("LANGUAGE_ID", 1, Globals.APP_CONTEXT);
    }

    /** A lock learned before: its row, its key, its H value, the phone's id and admin rights. */
    public static void learnedLock(String macId, String tag) {
        returningUser();
        Database.getInstance().addNewBarrel(macId, "UTOPIC", tag);
        SecurityModule.storedata("0123456789ABCDEF0123456789ABCDEF", macId);
        Database.getInstance().setHvalue(macId, "0000");
        Database.getInstance().setBarrelAdminityStatus(macId, true);
        SharedPreferencesControl.setDefaults(SharedPreferencesControl.MAC_ID, "02:00:00:00:00:01", Globals.APP_CONTEXT);
    }

    /** The commands the app wrote to the last connected link, each byte a char. */
    public static final List<String> sent = new ArrayList<>();

    public static String lastSent() {
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    /**
     * The link BluetoothLeDiscovery holds once it has found the lock's service, which the blank
     * service constants never let it find: connected, with a write characteristic whose writes go
     * to sent. Lock replies go in through lockSays.
     */
    public static void connectedLink(String macId) {
        sent.clear();
        BluetoothLeDiscovery link = new BluetoothLeDiscovery();
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macId));
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                link.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                sent.add(new String(characteristic.getValue(), StandardCharsets.ISO_8859_1));
                link.onCharacteristicWrite(gatt, characteristic, status);
            }
        });
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(write);
        ReflectionHelpers.setField(link, "mGatt", gatt);
        ReflectionHelpers.setField(link, "mWriteCharacteristic", write);
        ReflectionHelpers.setField(link, "mConnected", true);
        ReflectionHelpers.setField(shadowOf(gatt), "isConnected", true);
        ReflectionHelpers.setField(CommunicationManager.GetInstance(), "mBleDiscovery", link);
        CommunicationManager.GetInstance().setCommunicationMode(CommunicationManager.eComMode.NORMAL);
    }

    /** The control screen of a learned lock over a connected link, opened from the scan list. */
    public static Phone controlScreen(String macId) {
        learnedLock(macId, "Front door");
        new LockStandIn().advertise("UTOPIC Door", macId, -48);
        Phone phone = new Phone().launch().waitSeconds(1);
        connectedLink(macId);
        return phone.tapRow("lstDevices", 0);
    }

    /** The users tab of that control screen's settings, once the lock told battery, users, operations and version. */
    public static Phone usersTab(String macId) {
        Phone phone = controlScreen(macId);
        lockSays(phone, "<%73><U05><C0012><V:NM,90>");
        return phone.tap("btnSettings").waitSeconds(0.5).tap("action_users").waitSeconds(0.5);
    }

    /** Replies of the lock, as BluetoothLeDiscovery hands them on. */
    public static void lockSays(Phone phone, String frames) {
        CommunicationManager.GetInstance().onDataReceivedNew(frames.getBytes());
        phone.waitSeconds(0.1);
    }
}
