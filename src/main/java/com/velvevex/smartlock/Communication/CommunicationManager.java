/*
 * Manages a single Bluetooth LE link to a lock. A lazily created singleton opens the link through
 * BluetoothLeDiscovery, queues outgoing commands for it, and splits incoming bytes into messages
 * for every registered ICommunicationObserver. How incoming data is framed depends on ComMode:
 * text frames in NORMAL and fixed-size byte frames in FIRMWARE_UPDATE. The discovery object marks
 * a link in progress, because connect only acts while it is null and both onDisconnected and
 * onConnectFail set it to null, which lets reconnect start a fresh attempt. A Timer can repeat a
 * WAIT operation until stopWaitRoutine cancels it.
 */
package com.velvevex.smartlock.Communication;

import android.content.Context;

import com.velvevex.smartlock.UserInterface.Control.ControlNavigationActivity;
import com.velvevex.smartlock.UserInterface.Control.QuickSetupActivity;
import com.velvevex.smartlock.UserInterface.Control.SettingsNavigationActivity;
import com.velvevex.smartlock.Utility.DebugUtility;
import com.velvevex.smartlock.Utility.UtopicApiMessageAdapter;
import com.velvevex.smartlock.UtopicApi.Decryption;
import com.velvevex.smartlock.UtopicApi.DeviceManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

public class CommunicationManager {

    /**
     * Starts true, is set to false by every connect call, and goes back to true only on a
     * background disconnection.
     */
    public static Boolean isFirstConnection = true;

    /**
     * Selects how onDataReceivedNew frames incoming bytes; connect resets it to NORMAL on each new
     * attempt.
     */
    public enum eComMode {
        NORMAL(0), FIRMWARE_UPDATE(1);
        private final int value;

        private eComMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Created on the first GetInstance call; the synchronized getter and volatile field keep every
     * thread on one instance.
     */
    private static volatile CommunicationManager instance = null;

    private Context mAppContext;
    private volatile BluetoothLeDiscovery mBleDiscovery;
    private String mBleMacId;
    /**
     * Set by disconnect and reset by connect; onDisconnected and onConnectFail use it to choose
     * between tearing down and reconnecting.
     */
    private boolean mDisconnectWithIntention;
    /**
     * When false, unintended drops and failed connections are only logged, not retried.
     */
    private boolean ReconnectOnUnintentionalDisconnection = true;
    private Timer tmrDelay = null;

    /**
     * Text carried over between NORMAL-mode chunks until a complete frame arrives.
     */
    private String IncomingData = "";
    /**
     * Bytes carried over between FIRMWARE_UPDATE chunks until a frame matches.
     */
    private ArrayList<Byte> IncomingByte = new ArrayList<>();
    public eComMode ComMode;
    /**
     * Outgoing commands in first-in first-out order, read out through popFromCommandQueue.
     */
    private Queue<byte[]> CommandQueue = new LinkedList<>();

    private ArrayList<ICommunicationObserver> observers = new ArrayList<>();

    public static synchronized CommunicationManager GetInstance() {
        if (instance == null) {
            instance = new CommunicationManager();
        }
        return instance;
    }

    public void setCommunicationMode(eComMode mode) {
        ComMode = mode;
    }

    /**
     * The context and MAC address are stored only when a new attempt starts, and reconnect reuses
     * them; while a discovery object exists the call only clears isFirstConnection and logs.
     */
    public void connect(Context context, String macId) {
        isFirstConnection = false;
        if (mBleDiscovery == null) {
            DebugUtility.log(">>>>>> [CommunicationManager.connect] connect Starting!");
            mBleMacId = macId;
            mAppContext = context;
            mDisconnectWithIntention = false;
            ComMode = eComMode.NORMAL;
            mBleDiscovery = new BluetoothLeDiscovery();
            mBleDiscovery.connect(mAppContext, mBleMacId);
        } else {
            DebugUtility.log(">>>>>> [CommunicationManager.connect] Already connected!");
        }
    }

    public void reconnect() {
        DebugUtility.log(">>>>>> [CommunicationManager.reconnect] Trying reconnect");
        if(mAppContext != null && mBleMacId != null)
            connect(mAppContext, mBleMacId);
        else
            DebugUtility.log(">>>>>> [CommunicationManager.reconnect] Cant trying reconnect null mAppContext or mBleMacId");
    }

    /**
     * Marking the disconnect as intended first makes the resulting callback clear observers and
     * the queue rather than reconnect; with no link, onConnectFail is called directly to do that
     * cleanup.
     */
    public void disconnect() {
        mDisconnectWithIntention = true;
        if (mBleDiscovery != null) {
            DebugUtility.log(">>>>>> [CommunicationManager.disconnect] mBleDiscovery is NOT null Trying disconnect over mBleDiscovery.disconnect");
            mBleDiscovery.disconnect();
        }
        else
        {
            DebugUtility.log(">>>>>> [CommunicationManager.disconnect] mBleDiscovery is null onConnectFail calling");
            onConnectFail();
        }
    }

    /**
     * Each char is cast to a byte, which keeps only its low 8 bits, so for example 'A' becomes
     * 0x41 but a char above 0xFF loses its high bits.
     */
    public void sendData(String data) {
        if (mBleDiscovery != null) {
            char[] tmpCharArray;
            byte[] tmpBArray;
            tmpCharArray = data.toCharArray();
            tmpBArray = new byte[tmpCharArray.length];
            for (int i = 0; i < tmpCharArray.length; i++) {
                tmpBArray[i] = (byte) tmpCharArray[i];
            }
            sendData(tmpBArray);
        } else {
            DebugUtility.log(">>>>>> [CommunicationManager.sendData] mBleDiscovery is null!");
        }
    }

    /**
     * The array is queued before the discovery object is told to send; with no link nothing is
     * queued, so the command is dropped after logging.
     */
    public void sendData(byte[] data) {
        if (mBleDiscovery != null) {
            CommandQueue.add(data);
            mBleDiscovery.sendData();
        } else {
            DebugUtility.log(">>>>>> [CommunicationManager.sendData] mBleDiscovery is null!");
        }
    }

    public boolean isConnected() {
        if (mBleDiscovery != null) {
            return mBleDiscovery.isConnected();
        }
        return false;
    }

    /**
     * Returns the oldest queued command, or null when the queue is empty.
     */
    public byte[] popFromCommandQueue() {
        return CommandQueue.poll();
    }

    public int getCommandQueueSize() {
        return CommandQueue.size();
    }

    /**
     * Observers already present by equals are ignored, so none is notified twice.
     */
    public void addObserver(ICommunicationObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(ICommunicationObserver observer) {
        observers.remove(observer);
    }

    public void removeAllObserver(){ observers.clear(); }

    /**
     * Observers hear of the connection before the chip type is looked up.
     */
    public void onConnected() {
        for (int intIndex = 0; intIndex < observers.size(); intIndex++) {
            observers.get(intIndex).onConnected();
        }
        getBleType();
    }

    /**
     * An intended disconnect notifies observers, then drops them and pending commands. An
     * unintended one while a control, settings or quick-setup screen is visible reconnects and
     * keeps observers and the queue. Any other case is a background drop, cleaned up like an
     * intended one and also resetting isFirstConnection. Clearing mBleDiscovery first lets the
     * reconnect's connect call proceed.
     */
    public void onDisconnected() {
        mBleDiscovery = null;
        if (mDisconnectWithIntention) {
            stopWaitRoutine();
            DebugUtility.log(">>>>>> [CommunicationManager.onDisconnected] Intentional disconnection!");
            for (int intIndex = 0; intIndex < observers.size(); intIndex++)
                observers.get(intIndex).onDisconnected();
            observers.clear();
            CommandQueue.clear();
        } else if (ControlNavigationActivity.isVisible || SettingsNavigationActivity.isVisible || QuickSetupActivity.isVisible) {
            if(ReconnectOnUnintentionalDisconnection) {
                DebugUtility.log(">>>>>> [CommunicationManager.onDisconnected] Unintentional disconnection, trying reconnect!");
                reconnect();
            }
            else DebugUtility.log(">>>>>> [CommunicationManager.onDisconnected] ReconnectOnUnintentionalDisconnection setting is off");
        } else {
            isFirstConnection = true;
            stopWaitRoutine();
            DebugUtility.log(">>>>>> [CommunicationManager.onDisconnected] Background disconnection!");
            for (int intIndex = 0; intIndex < observers.size(); intIndex++)
                observers.get(intIndex).onDisconnected();
            observers.clear();
            CommandQueue.clear();
        }
    }

    /**
     * Unlike onDisconnected, observers are not notified here, and an unintended failure retries
     * whichever screen is visible.
     */
    public void onConnectFail() {
        mBleDiscovery = null;
        if (mDisconnectWithIntention) {
            DebugUtility.log(">>>>>> [CommunicationManager.onConnectFail] Intentional connection Failed!");
            stopWaitRoutine();
            observers.clear();
            CommandQueue.clear();
        } else {
            if(ReconnectOnUnintentionalDisconnection) {
                DebugUtility.log(">>>>>> [CommunicationManager.onConnectFail] Unintentional connection failed!");
                reconnect();
            }
            else DebugUtility.log(">>>>>> [CommunicationManager.onConnectFail] ReconnectOnUnintentionalDisconnection setting is off");
        }
    }

    /**
     * In NORMAL mode the chunk is decoded one byte per char and appended to the buffer, then
     * tested for three frame kinds in the order shown.
     */
    public void onDataReceivedNew(byte[] data) {
        if (ComMode == eComMode.NORMAL) {
            char tmpChar[] = new char[data.length];
            for (int i = 0; i < data.length; i++) {
                tmpChar[i] = (char) data[i];
            }
            String tmpData = new String(tmpChar);
            IncomingData += tmpData;
            // Tests only the new chunk, and on a match sends a lone '*' and empties the whole
            // buffer, including any partial frame.
            if(tmpData.contains("*")) //single character command
            {
                transferDataToObservers("*".getBytes());
                IncomingData = "";
            }
            else if (IncomingData.contains("[") && IncomingData.indexOf("]", IncomingData.indexOf("[")) != -1) {
                // Keeps the text from the first '[' through the first ']' after it, brackets
                // included, and discards anything around it.
                IncomingData = IncomingData.substring(IncomingData.indexOf("["), IncomingData.indexOf("]", IncomingData.indexOf("[")) + 1);
                // The kept bracket text goes to decryptDeviceKey and the result is sent prefixed
                // with DEV_KEY:, after which the buffer is emptied.
                transferDataToObservers(("DEV_KEY:" + Decryption.decryptDeviceKey(IncomingData)).getBytes());
                IncomingData = "";
            } else if (IncomingData.contains("<") && IncomingData.contains(">")) {
                // Every complete <...> frame is sent in order without its brackets, and an
                // unfinished tail stays buffered. For example, "<A><B" sends "A" and keeps "<B".
                // Text ahead of the first '<', a stray '>' too, is dropped.
                while (IncomingData.contains("<") && IncomingData.contains(">"))
                {
                    // After this trim the buffer starts with '<', so any remaining '>' lies after
                    // it and the body substring below never has a negative length.
                    IncomingData = IncomingData.substring(IncomingData.indexOf("<"));
                    if (IncomingData.contains("<") && IncomingData.contains(">"))
                    {
                        // The parameter is reused to hold the frame body; for "<12>" it becomes
                        // "12" and the buffer becomes empty.
                        data = IncomingData.substring(IncomingData.indexOf("<") + 1, IncomingData.indexOf(">")).getBytes();
                        if (IncomingData.indexOf(">") + 1 < IncomingData.length())
                            IncomingData = IncomingData.substring(IncomingData.indexOf(">") + 1, IncomingData.length());
                        else
                            IncomingData = "";
                        transferDataToObservers(data);
                    }
                }
            }
        } else if (ComMode == eComMode.FIRMWARE_UPDATE) {
            // Bytes accumulate across calls, and the buffer is cleared after a frame matches, or
            // once it holds 68 bytes or more without one.
            for (int i = 0; i < data.length; i++) {
                IncomingByte.add(data[i]);
            }
            // Sizes are tested only when the buffer is exactly 68, 5 or 4 bytes after a whole
            // chunk is appended. Each frame starts with 0x0F and ends with 0x04, and a 5-byte
            // frame also needs 0x03 or 0x02 as its second byte.
            if (IncomingByte.size() == 68) {
                if (IncomingByte.get(0) == 0x0F && IncomingByte.get(67) == 0x04) {
                    transferDataToObservers(toByteArray(IncomingByte));
                    IncomingByte.clear();
                }
            } else if (IncomingByte.size() == 5) {
                if (IncomingByte.get(0) == 0x0F && IncomingByte.get(1) == 0x03 &&
                        IncomingByte.get(4) == 0x04) {
                    transferDataToObservers(toByteArray(IncomingByte));
                    IncomingByte.clear();
                } else if (IncomingByte.get(0) == 0x0F && IncomingByte.get(1) == 0x02 &&
                        IncomingByte.get(4) == 0x04) {
                    transferDataToObservers(toByteArray(IncomingByte));
                    IncomingByte.clear();
                }
            } else if (IncomingByte.size() == 4) {
                if (IncomingByte.get(0) == 0x0F && IncomingByte.get(3) == 0x04) {
                    transferDataToObservers(toByteArray(IncomingByte));
                    IncomingByte.clear();
                }
            }
            if (IncomingByte.size() >= 68) {
                IncomingByte.clear();
            }
        }
    }

    /**
     * Unboxes each Byte into a new array of the same length.
     */
    private static byte[] toByteArray(List<Byte> in) {
        final int n = in.size();
        byte ret[] = new byte[n];
        for (int i = 0; i < n; i++) {
            ret[i] = in.get(i);
        }
        return ret;
    }

    /**
     * Each observer's exception is caught and logged, so one failing observer does not stop
     * delivery to those after it.
     */
    public void transferDataToObservers(byte[] data) {
        for (int intIndex = 0; intIndex < observers.size(); intIndex++) {
            try {
                observers.get(intIndex).onDataReceived(data);
            } catch (Exception ex) {
                DebugUtility.log(">>>>>> [CommunicationManager.onDataReceived] " + ex.getMessage());
            }
        }
    }

    /**
     * Any exception, including the NullPointerException raised when no discovery object exists, is
     * logged and returned as null.
     */
    public DeviceManager.BluetoothChipType getBleType() {
        try {
            return DeviceManager.getBluetoothChipType(mBleDiscovery.getCurrentServiceUUID());
        } catch (Exception ex) {
            DebugUtility.log(">>>>>> [CommunicationManager.onDataReceived] " + ex.getMessage());
            return null;
        }
    }

    public void setReconnectOnUnintentionalDisconnection(boolean state)
    {
        ReconnectOnUnintentionalDisconnection = state;
    }

    /**
     * A second call while a timer is active does nothing. The first WAIT goes out after 2000 ms
     * and then every 4000 ms, or every 18000 ms when the chip type is NORDIC_53382; a null chip
     * type keeps 4000.
     */
    public void startWaitRoutine() {
        if (tmrDelay == null) {
            int nDelay = 4000;
            DeviceManager.BluetoothChipType bleType = GetInstance().getBleType();
            if (bleType == DeviceManager.BluetoothChipType.NORDIC_53382)
                nDelay = 18000;
            tmrDelay = new Timer();
            tmrDelay.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread, so commands are queued from a thread other
                    // than the one that started the routine.
                    GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.WAIT));
                }
            }, 2000, nDelay);
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, so the field is nulled to let startWaitRoutine
     * create a new one.
     */
    public void stopWaitRoutine() {
        if(tmrDelay != null)
        {
            tmrDelay.purge();
            tmrDelay.cancel();
            tmrDelay = null;
        }
    }

}
