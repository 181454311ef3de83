/*
 * Builds the byte commands sent to the lock by mapping each Operation to a DeviceManager builder.
 * Operations from GET_KEY onward pass their params straight through. The first thirteen are signed
 * with the selected device's stored key, a per-device counter that is incremented and saved before
 * each command, the device settings, and a user id made from the phone's MAC address. That MAC is
 * cached in shared preferences under "MAC_ID" and read from the wlan0 interface or WifiManager on
 * first use. Every path reads UtopicDevice.SelectedUtopicDevice, so a device must be selected
 * first.
 */
package com.velvevex.smartlock.Utility;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.velvevex.smartlock.Data.UtopicDevice;
import com.velvevex.smartlock.Database.Database;
import com.velvevex.smartlock.Database.SecurityModule;
import com.velvevex.smartlock.Database.SharedPreferencesControl;
import com.velvevex.smartlock.UtopicApi.DeviceManager;
import com.velvevex.smartlock.UtopicApi.DeviceSettings;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class UtopicApiMessageAdapter {

    /**
     * LOCK_FULL through START_UPDATE_MODE fall into the authenticated else-branch of
     * createOperation; GET_KEY through SET_KEY_OUT_ROTATION are matched directly and need no key
     * or counter.
     */
    public enum Operation {
        LOCK_FULL,
        LOCK_ONE,
        LOCK_NIGHT_MODE,
        UNLOCK,
        GET_REPORT,
        ADJUST_NUMBER_OF_ROTATION,
        START_LEARNING_MODE,
        DELETE_ALL_CONTROLLERS,
        GET_READY_FOR_DELETE_USER,
        BUZZER_REPORT,
        GET_USERS,
        GET_INFORMATION,
        START_UPDATE_MODE,
        GET_KEY,
        WAIT,
        DISCONNECT,
        GET_CHECK_IN_OUT_TIMES,
        GET_AUTO_LOCK_DAY_TIMES,
        SET_TIME,
        DELETE_USER,
        GET_TIME_LIMIT_FOR_USER,
        SET_KEYPAD_CHECK_IN_OUT_TIME,
        SET_AUTOLOCK_DAY_TIMES,
        SET_TIME_LIMIT_FOR_USER,
        SET_KEY_OUT_ROTATION

    }

    /**
     * Passes null params, so use it only for operations that read no params; DELETE_USER,
     * GET_REPORT and the SET_ operations with arguments would throw here.
     */
    public static byte[] createOperation(Operation operation){
        return createOperation(operation,null);
    }

    /**
     * params are positional and cast per operation, so a wrong element type throws
     * ClassCastException and too few elements throw ArrayIndexOutOfBoundsException.
     */
    public static byte[] createOperation(Operation operation, Object[] params){
        byte[] command = null;
        if(operation == Operation.GET_KEY){
            command = DeviceManager.getKey();
        }
        else if(operation == Operation.WAIT){
            command = DeviceManager.waitt();
        }
        else if(operation == Operation.DISCONNECT){
            command = DeviceManager.disconnect();
        }
        else if(operation == Operation.GET_CHECK_IN_OUT_TIMES){
            command = DeviceManager.getCheckInOutTimes();
        }
        else if(operation == Operation.GET_AUTO_LOCK_DAY_TIMES){
            command = DeviceManager.getAutoLockDayTimes();
        }
        else if(operation == Operation.SET_TIME){
            command = DeviceManager.setTime();
        }
        else if(operation == Operation.DELETE_USER){
            command = DeviceManager.deleteUser((String) params[0]);
        }
        else if(operation == Operation.GET_TIME_LIMIT_FOR_USER){
            command = DeviceManager.getTimeLimit((String) params[0]);
        }
        else if(operation == Operation.SET_KEYPAD_CHECK_IN_OUT_TIME){
            command = DeviceManager.setKeypadCheckInOut((String) params[0], (String) params[1]);
        }
        else if(operation == Operation.SET_AUTOLOCK_DAY_TIMES){
            // Expects four Strings followed by an Integer.
            command = DeviceManager.setAutoLockDayTimes((String) params[0],
                    (String) params[1], (String) params[2], (String) params[3], (Integer) params[4]);
        }
        else if(operation == Operation.SET_TIME_LIMIT_FOR_USER){
            // Expects a String, a Boolean, four Strings and then an Integer.
            command = DeviceManager.setTimeLimit((String) params[0], (Boolean) params[1],
                    (String) params[2], (String) params[3], (String) params[4],(String) params[5], (Integer) params[6]);
        }
        else if(operation == Operation.SET_KEY_OUT_ROTATION){
            command = DeviceManager.setKeyOutRotation();
        }
        else{
            // Key and counter are both looked up by the selected device's MAC id.
            String macId = UtopicDevice.SelectedUtopicDevice.getMacId();
            String macAddress = GetMacAdress();
            String utopicKey = SecurityModule.getdata(macId);
            // The counter is stored as text in the "counter" field, so a missing or non-numeric
            // value throws here.
            int counterNumber = Integer.parseInt(Database.getInstance().getBarrelDetailsBLUID(macId).get("counter"));
            counterNumber++;
            // Wraps to 16 bits: a stored 65535 becomes 65536, which masks to 0.
            counterNumber = counterNumber & 0xFFFF;
            // Saved before the command is built, so each call uses up one counter value even if
            // the command is never sent.
            Database.getInstance().updateCounter(macId, Integer.toString(counterNumber));
            // Removes the colons, so "aa:bb:cc" becomes "aabbcc".
            String[] bytes = macAddress.split(":");
            String userId = "";
            for(int i = 0; i < bytes.length; i++){
                userId += bytes[i];
            }
            DebugUtility.log("userKey:" + userId);
            DeviceSettings settings = Database.getInstance().getBarrelSettings(macId);
            if (operation == Operation.LOCK_FULL) {
                command = DeviceManager.lock(DeviceManager.LockType.FULL, userId, utopicKey, counterNumber, settings);
            } else if (operation == Operation.LOCK_ONE) {
                command = DeviceManager.lock(DeviceManager.LockType.ONE, userId, utopicKey, counterNumber, settings);
            } else if (operation == Operation.LOCK_NIGHT_MODE) {
                command = DeviceManager.lock(DeviceManager.LockType.NIGHT_MODE, userId, utopicKey, counterNumber, settings);
            } else if (operation == Operation.UNLOCK) {
                command = DeviceManager.unlock(userId, utopicKey, counterNumber, settings);
            } else if (operation == Operation.GET_REPORT) {
                // GET_REPORT is the only operation in this branch that reads params; it expects an
                // Integer in params[0].
                command = DeviceManager.getReport(userId, utopicKey, counterNumber, settings, (Integer) params[0]);
            } else if (operation == Operation.ADJUST_NUMBER_OF_ROTATION) {
                command = DeviceManager.adjustNumberOfRotation(userId, utopicKey, counterNumber, settings);
            } else if (operation == Operation.START_LEARNING_MODE) {
                command = DeviceManager.startLearningMode(userId, utopicKey, counterNumber, settings);
            } else if (operation == Operation.DELETE_ALL_CONTROLLERS) {
                command = DeviceManager.deleteAllControllers(userId, utopicKey, counterNumber, settings);
            } else if (operation == Operation.GET_READY_FOR_DELETE_USER) {
                command = DeviceManager.getReadyForDeleteUser(userId, utopicKey, counterNumber, settings);
            } else if (operation == Operation.BUZZER_REPORT) {
                command = DeviceManager.getBuzzerReport(userId, utopicKey, counterNumber, settings);
            } else if (operation == Operation.GET_USERS) {
                command = DeviceManager.getUsers(userId, utopicKey, counterNumber, settings);
            } else if (operation == Operation.GET_INFORMATION) {
                command = DeviceManager.getInformations(userId, utopicKey, counterNumber, settings);
            } else if (operation == Operation.START_UPDATE_MODE) {
                command = DeviceManager.startUpdateMode(userId, utopicKey, counterNumber, settings);
            }
        }

            return command;

    }

    /**
     * Uses the caller's index in place of the stored counter and leaves the database counter
     * unchanged.
     */
    public static byte[] createMobileTemproraryAccessCode(String userId, int index){
        String macId = UtopicDevice.SelectedUtopicDevice.getMacId();
        String utopicKey = SecurityModule.getdata(macId);
        DeviceSettings settings = Database.getInstance().getBarrelSettings(macId);
        return DeviceManager.unlock(userId, utopicKey, index, settings);
    }

    /**
     * Builds a String code from the device key and the date fields; the database counter is
     * neither read nor updated.
     */
    public static String createKeypadTemproraryAccessCode(String userId, int index, boolean isBarrior, int daySpan,
                                                          int startYear, int startMonth, int startDay) {
        String macId = UtopicDevice.SelectedUtopicDevice.getMacId();
        String utopicKey = SecurityModule.getdata(macId);
        return DeviceManager.createKeypadTemproraryAccessCode(utopicKey, userId, index, isBarrior, daySpan, startYear, startMonth, startDay);
    }

    /**
     * Reads the cached value and fills the cache only when the preference is null, then reads it
     * again.
     */
    static String GetMacAdress(){
        String mac = SharedPreferencesControl.getDefaultS("MAC_ID", Globals.APP_CONTEXT);
        if(mac == null){
            SaveMacToPref();
            mac = SharedPreferencesControl.getDefaultS("MAC_ID", Globals.APP_CONTEXT);
        }
        return mac;
    }
    static void SaveMacToPref(){
        // API 23 and later read the wlan0 interface; older versions ask WifiManager for the
        // connection info.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            SharedPreferencesControl.setDefaults("MAC_ID", getMacAddrForApi23(), Globals.APP_CONTEXT);
        }
        else{
            WifiManager wman = (WifiManager) Globals.APP_CONTEXT.getSystemService(Context.WIFI_SERVICE);
            // Wi-Fi is switched on before the connection info is read.
            wman.setWifiEnabled(true);
            SharedPreferencesControl.setDefaults("MAC_ID", ((WifiManager) Globals.APP_CONTEXT.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress(), Globals.APP_CONTEXT);
        }
    }
    static String getMacAddrForApi23() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for(NetworkInterface nif : all) {
                // Only the wlan0 interface is used, and the method returns on the first match.
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }
                StringBuilder mac = new StringBuilder();
                for (byte b : macBytes) {
                    mac.append(String.format("", b));
                }

                // Drops the last character of the built string when it is not empty.
                if (mac.length() > 0) {
                    mac.deleteCharAt(mac.length() - 1);
                }
                return mac.toString();
            }
        } catch (Exception ex) {
        }
        // Reached when no wlan0 interface exists or when interface enumeration throws, since the
        // catch swallows the exception.
        return "";
    }
}
