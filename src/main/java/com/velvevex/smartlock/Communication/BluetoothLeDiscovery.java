package com.velvevex.smartlock.Communication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velvevex.smartlock.Utility.DebugUtility;
import com.velvevex.smartlock.UtopicApi.BleServicesAndChracteristicsChars;

/**
 * The GATT link to one lock, made by CommunicationManager. It picks the lock's service and its
 * write and read characteristics from BleServicesAndChracteristicsChars, turns notifications on
 * and reports back to CommunicationManager. GATT callbacks come on a binder thread and are handed
 * to the main thread, where all state of this class lives.
 */
public class BluetoothLeDiscovery extends BluetoothGattCallback {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mWriteCharacteristic;
    private String mCurrentServiceUUID;
    private volatile boolean mConnected = false;
    private boolean mWriting = false;
    private boolean mClosed = false;

    public void connect(Context context, String macId) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macId);
        mGatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
        if (mGatt == null) {
            // Posted, so CommunicationManager's retry does not run inside its own connect().
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    close();
                }
            });
        }
    }

    /**
     * A link that is up ends through the disconnect callback; one that is still coming up ends at
     * once as a failed connection.
     */
    public void disconnect() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (mConnected)
                    mGatt.disconnect();
                else
                    close();
            }
        });
    }

    /**
     * Writes the commands of CommunicationManager's queue one at a time; onCharacteristicWrite
     * starts the next one.
     */
    public void sendData() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (!mWriting)
                    writeNextCommand();
            }
        });
    }

    public boolean isConnected() {
        return mConnected;
    }

    public String getCurrentServiceUUID() {
        return mCurrentServiceUUID;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, final int status, final int newState) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                DebugUtility.log(">>>>>> [BluetoothLeDiscovery] state " + newState + " status " + status);
                if (mClosed)
                    return;
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    if (!mGatt.discoverServices())
                        close();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    close();
                }
            }
        });
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, final int status) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (!mClosed && (status != BluetoothGatt.GATT_SUCCESS || !selectService()))
                    close();
            }
        });
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (!mClosed && !mConnected)
                    linkUp();
            }
        });
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                writeNextCommand();
            }
        });
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        final byte[] data = characteristic.getValue();
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (mConnected)
                    CommunicationManager.GetInstance().onDataReceivedNew(data);
            }
        });
    }

    /**
     * Looks for one of the lock's services with its write and read characteristics, then turns
     * notifications of the read characteristic on. Returns false when the lock has none of them.
     */
    private boolean selectService() {
        for (BluetoothGattService service : mGatt.getServices()) {
            for (int i = 0; i < BleServicesAndChracteristicsChars.BLE_SERVICES.length; i++) {
                if (!sameUUID(service.getUuid().toString(), BleServicesAndChracteristicsChars.BLE_SERVICES[i]))
                    continue;
                BluetoothGattCharacteristic write = findCharacteristic(service, BleServicesAndChracteristicsChars.BLE_WRITE_CHARACTERISTICS[i]);
                BluetoothGattCharacteristic read = findCharacteristic(service, BleServicesAndChracteristicsChars.BLE_READ_CHARACTERISTICS[i]);
                if (write == null || read == null)
                    continue;
                mCurrentServiceUUID = BleServicesAndChracteristicsChars.BLE_SERVICES[i];
                mWriteCharacteristic = write;
                mGatt.setCharacteristicNotification(read, true);
                for (BluetoothGattDescriptor descriptor : read.getDescriptors()) {
                    if (sameUUID(descriptor.getUuid().toString(), BleServicesAndChracteristicsChars.CLIENT_CHARACTERISTIC_CONFIG)) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        return mGatt.writeDescriptor(descriptor);
                    }
                }
                linkUp();
                return true;
            }
        }
        return false;
    }

    private static BluetoothGattCharacteristic findCharacteristic(BluetoothGattService service, String uuid) {
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            if (sameUUID(characteristic.getUuid().toString(), uuid))
                return characteristic;
        }
        return null;
    }

    private static boolean sameUUID(String found, String wanted) {
        return found.equalsIgnoreCase(wanted);
    }

    private void linkUp() {
        mConnected = true;
        CommunicationManager.GetInstance().onConnected();
        writeNextCommand();
    }

    private void writeNextCommand() {
        mWriting = false;
        byte[] data;
        while (mConnected && !mWriting && (data = CommunicationManager.GetInstance().popFromCommandQueue()) != null) {
            mWriting = true;
            mWriteCharacteristic.setValue(data);
            // A write that is refused is dropped and the next command goes instead.
            if (!mGatt.writeCharacteristic(mWriteCharacteristic))
                mWriting = false;
        }
    }

    /**
     * Ends the link once: a link that was up reports a disconnection, any other a failed
     * connection.
     */
    private void close() {
        if (mClosed)
            return;
        mClosed = true;
        boolean wasConnected = mConnected;
        mConnected = false;
        if (mGatt != null)
            mGatt.close();
        if (wasConnected)
            CommunicationManager.GetInstance().onDisconnected();
        else
            CommunicationManager.GetInstance().onConnectFail();
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper())
            runnable.run();
        else
            mMainHandler.post(runnable);
    }
}
