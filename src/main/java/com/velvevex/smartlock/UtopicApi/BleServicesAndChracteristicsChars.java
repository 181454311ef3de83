package com.velvevex.smartlock.UtopicApi;

public class BleServicesAndChracteristicsChars {

    //Name pattern used to find only UTOPIC devices.
    public static final String DEVICE_NAME_CONTENT = "UTOPIC";

    //The devices have three services.
    public final static String[] BLE_SERVICES = {
            "",
            "",
            ""
    };

    //These are the write characteristics of the devices for each respective service.
    public final static String[] BLE_WRITE_CHARACTERISTICS = {
            "",
            "",
            ""
    };

    //These are the read characteristics of the devices for each respective service.
    public final static String[] BLE_READ_CHARACTERISTICS = {
            "",
            "",
            ""
    };

    public static final String CLIENT_CHARACTERISTIC_CONFIG = "";
}
