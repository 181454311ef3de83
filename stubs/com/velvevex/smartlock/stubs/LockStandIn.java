package com.velvevex.smartlock.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * STAND-IN for the Bluetooth LE door locks, which are devices and cannot run here. It works over
 * Robolectric's Bluetooth shadows: it advertises the locks it is given to the app's running scan
 * and answers a GATT connection as a lock would, connecting and offering one service with a write
 * and a notify characteristic of its own. Every answer reaches the app RADIO_DELAY_MS later on the
 * main looper, as over a radio, never inside the app's own call. It sends no command replies.
 */
public class LockStandIn {

    public static final long RADIO_DELAY_MS = 100;
    static final UUID SERVICE = UUID.fromString("0000feed-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000fee1-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000fee2-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Handler radio = new Handler(Looper.getMainLooper());
    private final List<ScanResult> advertisements = new ArrayList<>();
    private final Set<ScanCallback> scansServed = new HashSet<>();
    private final List<String> connections = new ArrayList<>();

    public LockStandIn() {
        radio.postDelayed(scanWatch, RADIO_DELAY_MS);
    }

    /** A lock that advertises under name at macId with the given signal strength. */
    public LockStandIn advertise(String name, String macId, int rssi) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macId);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> answerConnection(macId, gatt));
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[nameBytes.length + 2];
        record[0] = (byte) (nameBytes.length + 1);
        record[1] = 0x09; // complete local name
        System.arraycopy(nameBytes, 0, record, 2, nameBytes.length);
        ScanRecord scanRecord = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, record));
        advertisements.add(new ScanResult(device, scanRecord, rssi, SystemClock.elapsedRealtimeNanos()));
        return this;
    }

    /** The MAC ids the app opened a GATT connection to, in order. */
    public List<String> connections() {
        return connections;
    }

    /** Each scan the app starts hears every lock once. */
    private final Runnable scanWatch = new Runnable() {
        @Override
        public void run() {
            Set<ScanCallback> running = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
            scansServed.retainAll(running);
            for (ScanCallback scan : running) {
                if (scansServed.add(scan)) {
                    for (ScanResult advertisement : advertisements)
                        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
                }
            }
            radio.postDelayed(this, RADIO_DELAY_MS);
        }
    };

    private void answerConnection(String macId, BluetoothGatt gatt) {
        connections.add(macId);
        ShadowBluetoothGatt lock = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        lock.addDiscoverableService(service);
        lock.allowCharacteristicNotification(notify);
        lock.setGattCallback(new Radio(lock.getGattCallback()));
        radio.postDelayed(() -> lock.notifyConnection(macId), RADIO_DELAY_MS);
    }

    /** Hands each GATT answer to the app's callback RADIO_DELAY_MS later. */
    private class Radio extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Radio(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            radio.postDelayed(() -> app.onConnectionStateChange(gatt, status, newState), RADIO_DELAY_MS);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            radio.postDelayed(() -> app.onServicesDiscovered(gatt, status), RADIO_DELAY_MS);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            radio.postDelayed(() -> app.onDescriptorWrite(gatt, descriptor, status), RADIO_DELAY_MS);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            radio.postDelayed(() -> app.onCharacteristicWrite(gatt, characteristic, status), RADIO_DELAY_MS);
        }
    }
}
