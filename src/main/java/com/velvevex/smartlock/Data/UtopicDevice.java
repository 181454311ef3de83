/*
 * Represents one lock as the app sees it. Scan-time state lives in fields (address, signal
 * strength, status, battery and counts), while per-address data lives in Database, such as the
 * name tag, admin flag, firmware type and version, and Hvalue. The MAC address is the key for
 * every Database call, so two objects with the same address share stored data but not their
 * in-memory fields. A static field holds the currently selected device.
 */
package com.velvevex.smartlock.Data;

import android.bluetooth.BluetoothDevice;

import com.velvevex.smartlock.Database.Database;
import com.velvevex.smartlock.Utility.TranslationManager;

public class UtopicDevice {

    public enum eStatus {
        SEARCHING, OFFLINE, ONLINE
    }

    /**
     * Volatile so a device assigned on one thread is seen by others.
     */
    public static volatile UtopicDevice SelectedUtopicDevice;
    private BluetoothDevice BleDevice;
    private String MacId;
    private int Rssi;

    private eStatus Status;
    private String Battery;
    private int UserCount;
    private int OperationCount;

    /**
     * Built from a scan result, so the device starts ONLINE with the measured RSSI; the counts
     * start at -1, meaning unknown.
     */
    public UtopicDevice(BluetoothDevice bleDevice, int rssi) {
        Status = eStatus.ONLINE;
        BleDevice = bleDevice;
        MacId = BleDevice.getAddress();
        Rssi = rssi;
        Battery = "";
        UserCount = -1;
        OperationCount = -1;
    }

    /**
     * Built from an address alone: the status starts SEARCHING, Rssi is set to 200 and no
     * BluetoothDevice is held.
     */
    public UtopicDevice(String macId) {
        Status = eStatus.SEARCHING;
        MacId = macId;
        Rssi = 200;
        Battery = "";
        UserCount = -1;
        OperationCount = -1;
    }

    public String getMacId() {
        return MacId;
    }

    /**
     * Returns the tag saved for this address, or the fixed label ÜTOPIC when the address is not
     * recorded.
     */
    public String getName() {
        if (Database.getInstance().isBarrelIDRecorded(getMacId())) {
            return Database.getInstance().getBarrelTagByID(getMacId());
        }
        return "ÜTOPIC";
    }

    public int getRssi() {
        return Rssi;
    }

    public void setAdminity(boolean status) {
        Database.getInstance().setBarrelAdminityStatus(MacId, status);
    }

    public boolean getAdminity() {
        return Database.getInstance().isBarrelAdmin(MacId);
    }

    /**
     * Type and version are stored as one comma-joined string; type "A" with version "12" is saved
     * as "A,12".
     */
    public void setType(String type, String version) {
        Database.getInstance().setBarrelTypeVersion(getMacId(), type + "," + version);
    }

    /**
     * Returns the part before the first comma, "A" for "A,12", or an empty string when nothing is
     * stored.
     */
    public String getType() {
        String typeVersion = Database.getInstance().getBarrelTypeVersion(getMacId());
        if (typeVersion == null || typeVersion.equals("")) return "";
        else {
            String firmwareType = typeVersion.split(",")[0];
            String firmwareVersion = typeVersion.split(",")[1];
            return firmwareType;
        }
    }

    public String getVersion() {
        String typeVersion = Database.getInstance().getBarrelTypeVersion(getMacId());
        if (typeVersion == null || typeVersion.equals("")) return "";
        else {
            String firmwareType = typeVersion.split(",")[0];
            String firmwareVersion = typeVersion.split(",")[1];
            return firmwareVersion;
        }
    }

    /**
     * Parses the part after the comma, giving 12 for "A,12", and returns 0 when nothing is stored.
     */
    public int getVersionNumber() {
        String typeVersion = Database.getInstance().getBarrelTypeVersion(getMacId());
        if (typeVersion == null || typeVersion.equals("")) return 0;
        else {
            String firmwareType = typeVersion.split(",")[0];
            String firmwareVersion = typeVersion.split(",")[1];
            return Integer.parseInt(firmwareVersion);
        }
    }

    /**
     * True once a type and version have been stored for this address.
     */
    public boolean isResponsive() {
        if (Database.getInstance().getBarrelTypeVersion(getMacId()) == null || Database.getInstance().getBarrelTypeVersion(getMacId()).equals(""))
            return false;
        else return true;
    }

    public boolean isKnown() {
        return Database.getInstance().isBarrelIDRecorded(MacId);
    }

    /**
     * The value is stored only while Battery is empty, so the first non-empty value set stays and
     * later calls are ignored.
     */
    public void setBattery(String battery) {
        if (Battery.isEmpty())
            Battery = battery;
    }

    public String getBattery() {
        return Battery;
    }

    public void setUserCount(int userCount) {
        UserCount = userCount;
    }

    /**
     * -1 means unset and is shown as an empty string; any other count is returned as decimal text,
     * as in getOperationCount.
     */
    public String getUserCount() {
        if (UserCount == -1) return "";
        else
            return String.valueOf(UserCount);
    }

    public void setOperationCount(int operationCount) {
        OperationCount = operationCount;
    }

    public String getOperationCount() {
        if (OperationCount == -1) return "";
        else
            return String.valueOf(OperationCount);
    }

    public eStatus getStatus() {
        return Status;
    }

    /**
     * Maps each status to a translated word through a fixed key; the last branch returns an empty
     * string.
     */
    public String getStatusString() {
        if (Status == eStatus.ONLINE) return TranslationManager.getInstance().getWord("actAvailable");
        else if (Status == eStatus.SEARCHING)
            return TranslationManager.getInstance().getWord("actSearching");
        else if (Status == eStatus.OFFLINE) return TranslationManager.getInstance().getWord("actOffline");
        else return "";
    }

    public void setStatus(eStatus status) {
        Status = status;
    }

    public void setHvalue(String hvalue) {
        Database.getInstance().setHvalue(getMacId(), hvalue);
    }

    public String getHvalue() {
        return Database.getInstance().getHvalue(getMacId());
    }

    /**
     * True when the stored Hvalue contains an upper-case K.
     */
    public boolean isOnKey()
    {
        if(Database.getInstance().getHvalue(getMacId()).contains("K"))
            return true;
        return false;
    }
}
