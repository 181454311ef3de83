/*
 * Turns lock operations into the byte frames the app sends, and keeps no state between calls.
 * Operations with a numeric code share create(), which parses the hex user id and hands the
 * caller's counter, the operation and the settings to Encryption. The other builders make short
 * ASCII frames directly and call getBytes() on them: a single symbol, a () or [] frame ending in a
 * newline, or a <> frame. createKeypadTemproraryAccessCode packs a schedule into bits and returns
 * a digit string instead of bytes. getBluetoothChipType maps a service id to a chip enum.
 */
package com.velvevex.smartlock.UtopicApi;

import android.util.Log;

import com.velvevex.smartlock.Utility.DebugUtility;

import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Builds the byte commands sent to the lock. Operations with a numeric code go through create()
 * with the user id, the device key and a counter. The rest are plain-text frames in (), [] or <>
 * built here.
 */
public class DeviceManager {

    public static final String LEARN_SUCCESS = "*";

    public enum BluetoothChipType {
        MICROCHIP_RN420, NORDIC_53382, UNKNOWN
    }

    /**
     * Operation numbers handed to create(). Each coded public method passes exactly one of them,
     * and lock() chooses among the first three.
     */
    private static final int LOCK_FULL = 1;
    private static final int LOCK_ONE = 2;
    private static final int LOCK_NIGHT_MODE = 3;
    private static final int UNLOCK = 4;
    private static final int GET_REPORT = 5;
    private static final int ADJUST_NUMBER_OF_ROTATION = 8;
    private static final int START_LEARNING_MODE = 9;
    private static final int DELETE_ALL_CONTROLLERS = 10;
    private static final int GET_READY_FOR_DELETE_USER = 11;
    private static final int BUZZER_REPORT = 12;
    private static final int GET_USERS = 13;
    private static final int GET_INFORMATION = 14;
    private static final int START_UPDATE_MODE = 15;

    /**
     * Single-character commands that the no-argument getters below return as bytes.
     */
    private static final String WAIT = "&";
    private static final String DISCONNECT = "#";
    private static final String GET_CHECK_IN_OUT_TIMES = "?";
    private static final String GET_KEY = "!";
    private static final String GET_AUTO_LOCK_DAY_TIMES = "+";

    public enum LockType {ONE, FULL, NIGHT_MODE}

    /**
     * The user id is read as hex, and longValue() keeps only its low 64 bits, so a longer id loses
     * its high digits. Surrounding blanks are trimmed; any other non-hex character throws
     * NumberFormatException.
     */
    private static byte[] create(int operation, String userId, String deviceKey, int counter, DeviceSettings deviceSettings) {

        Encryption encryption = new Encryption(new BigInteger(userId.trim(), 16).longValue(), deviceKey);
        // The counter, operation and settings go to encrypt(), and its bytes are returned as they
        // are.
        return encryption.encrypt(counter, operation, deviceSettings);
    }


    public static byte[] unlock(String userId, String deviceKey, int counter, DeviceSettings deviceSettings) {

        return create(UNLOCK, userId, deviceKey, counter, deviceSettings);
    }

    public static byte[] lock(LockType lockType, String userId, String deviceKey, int counter, DeviceSettings deviceSettings) {

        // Stays 0 when lockType is null, because no branch matches, and 0 is then passed on as the
        // operation.
        int lockCommand = 0;
        if (lockType == LockType.FULL) {
            lockCommand = LOCK_FULL;
        } else if (lockType == LockType.ONE) {
            lockCommand = LOCK_ONE;
        } else if (lockType == LockType.NIGHT_MODE) {
            lockCommand = LOCK_NIGHT_MODE;
        }

        return create(lockCommand, userId, deviceKey, counter, deviceSettings);
    }

    public static byte[] getReport(String userId, String deviceKey, int counter, DeviceSettings deviceSettings, int debugModeReportType) {
        // 0 selects the encrypted report. Any other value builds a plain frame instead, e.g. 3
        // gives "[R03]\n", which is logged before it is returned.
        if (debugModeReportType == 0) {
            return create(GET_REPORT, userId, deviceKey, counter, deviceSettings);
        } else {
            String command = "[R0" + debugModeReportType + "]\n";
            DebugUtility.log(command);
            return command.getBytes();
        }
    }


    public static byte[] adjustNumberOfRotation(String userId, String deviceKey, int counter, DeviceSettings deviceSettings) {

        return create(ADJUST_NUMBER_OF_ROTATION, userId, deviceKey, counter, deviceSettings);
    }

    public static byte[] startLearningMode(String userId, String deviceKey, int counter, DeviceSettings deviceSettings) {

        return create(START_LEARNING_MODE, userId, deviceKey, counter, deviceSettings);
    }

    public static byte[] deleteAllControllers(String userId, String deviceKey, int counter, DeviceSettings deviceSettings) {

        return create(DELETE_ALL_CONTROLLERS, userId, deviceKey, counter, deviceSettings);
    }

    public static byte[] getReadyForDeleteUser(String userId, String deviceKey, int counter, DeviceSettings deviceSettings) {

        return create(GET_READY_FOR_DELETE_USER, userId, deviceKey, counter, deviceSettings);
    }

    public static byte[] getBuzzerReport(String userId, String deviceKey, int counter, DeviceSettings deviceSettings) {

        return create(BUZZER_REPORT, userId, deviceKey, counter, deviceSettings);
    }

    public static byte[] getUsers(String userId, String deviceKey, int counter, DeviceSettings deviceSettings) {

        return create(GET_USERS, userId, deviceKey, counter, deviceSettings);
    }

    public static byte[] getInformations(String userId, String deviceKey, int counter, DeviceSettings deviceSettings) {
        return create(GET_INFORMATION, userId, deviceKey, counter, deviceSettings);
    }

    public static byte[] startUpdateMode(String userId, String deviceKey, int counter, DeviceSettings deviceSettings) {
        return create(START_UPDATE_MODE, userId, deviceKey, counter, deviceSettings);
    }

    public static byte[] getKey() {
        return GET_KEY.getBytes();
    }

    public static byte[] waitt() {
        return WAIT.getBytes();
    }

    public static byte[] disconnect() {
        return DISCONNECT.getBytes();
    }

    public static byte[] getCheckInOutTimes() {
        return GET_CHECK_IN_OUT_TIMES.getBytes();
    }


    public static byte[] getAutoLockDayTimes() {
        return GET_AUTO_LOCK_DAY_TIMES.getBytes();
    }

    public static byte[] setTime() {

        // Takes the current local time from Calendar. The pattern gives ten digits in the order
        // hour, minute, day, month and two-digit year, wrapped as "<T:...>" with no trailing
        // newline.
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("HHmmddMMyy", Locale.ENGLISH);

        String time = sdf.format(calendar.getTime());
        String command = "<T:" + time + ">";
        return command.getBytes();
    }

    public static byte[] deleteUser(String userId) {

        // The id is inserted as given, with no padding or hex parsing, unlike create().
        String command = "[D" + userId + "]\n";
        return command.getBytes();

    }

    public static byte[] getTimeLimit(String userId) {

        String command = "[S" + userId + "]\n";
        return command.getBytes();

    }

    public static byte[] setTimeLimit(String userId, boolean auth, String startDate, String endDate, String startTime, String endTime, int days) {

        // Bit 7 carries auth and days is ORed into the low bits, e.g. auth true with days 0x05
        // gives 0x85, which is later sent as "85".
        int au = 0x00;
        au = setBit(0x00, 7, auth);
        Log.d("auth before or days", au + "");
        au = au | days;
        Log.d("auth after or days", au + "");

        // Dates are read as dd.MM.yyyy. Any string that is not 10 characters long or has no dot
        // falls back to "01.01.2000".
        if (startDate.length() != 10 || !startDate.contains("."))
            startDate = "01.01.2000";
        if (endDate.length() != 10 || !endDate.contains("."))
            endDate = "01.01.2000";

        // Times must be HH:mm, 5 characters with a colon, or they fall back to "00:00".
        if (startTime.length() != 5 || !startTime.contains(":"))
            startTime = "00:00";
        if (endTime.length() != 5 || !endTime.contains(":"))
            endTime = "00:00";

        // A minute of "30" adds 8 to the hour's tens digit as a hex digit, so "09:30" becomes "89"
        // and "21:30" becomes "A1". Any other minute is dropped and only the hour is kept.
        if (startTime.substring(3, 5).equals("30")) {
            String sh = startTime.substring(0, 1);
            if (sh.equals("0")) {
                startTime = "8" + startTime.substring(1, 2);
            } else if (sh.equals("1")) {
                startTime = "9" + startTime.substring(1, 2);
            } else if (sh.equals("2")) {
                startTime = "A" + startTime.substring(1, 2);
            }
        } else {
            startTime = startTime.substring(0, 2);
        }


        // Same encoding as startTime above.
        if (endTime.substring(3, 5).equals("30")) {
            String sh = endTime.substring(0, 1);
            if (sh.equals("0")) {
                endTime = "8" + endTime.substring(1, 2);
            } else if (sh.equals("1")) {
                endTime = "9" + endTime.substring(1, 2);
            } else if (sh.equals("2")) {
                endTime = "A" + endTime.substring(1, 2);
            }
        } else {
            endTime = endTime.substring(0, 2);
        }
        // Frame layout: id, two hex digits of au, then for each date its day, its month and the
        // last two digits of its year, then the start and end hour codes.
        String command = "<S:" + userId + String.format("%02X", au) + startDate.substring(0, 2) + startDate.substring(3, 5) + startDate.substring(8, 10)
                + endDate.substring(0, 2) + endDate.substring(3, 5) + endDate.substring(8, 10) + startTime + endTime + ">";
        return command.getBytes();
    }

    /**
     * Packs the schedule into three bytes, encrypts them with the secret and a date-based key, and
     * returns an eight-digit code. Only low bits of each field are used: 5 of startDay, 4 of
     * startMonth, 2 of startYear, 5 of daySpan and 3 of counterValue.
     */
    public static String createKeypadTemproraryAccessCode(String secretCode, String tckValue, int counterValue, boolean isEsc, int daySpan, int startYear, int startMonth, int startDay) {

        int tempDATA0 = 0x00;
        tempDATA0 = setBit(tempDATA0, 0, getBit(startDay, 0));
        tempDATA0 = setBit(tempDATA0, 1, getBit(startDay, 1));
        tempDATA0 = setBit(tempDATA0, 2, getBit(startDay, 2));
        tempDATA0 = setBit(tempDATA0, 3, getBit(startDay, 3));
        tempDATA0 = setBit(tempDATA0, 4, getBit(startDay, 4));

        int tempDATA3 = 0x00;
        // startMonth is split: its bits 0-2 fill the top of tempDATA0, and its bit 3 goes into bit
        // 0 of tempDATA3.
        tempDATA0 = setBit(tempDATA0, 5, getBit(startMonth, 0));
        tempDATA0 = setBit(tempDATA0, 6, getBit(startMonth, 1));
        tempDATA0 = setBit(tempDATA0, 7, getBit(startMonth, 2));

        tempDATA3 = setBit(tempDATA3, 0, getBit(startMonth, 3));

        // Only the two low bits of startYear are kept, so years four apart pack to the same value.
        tempDATA3 = setBit(tempDATA3, 1, getBit(startYear, 0));
        tempDATA3 = setBit(tempDATA3, 2, getBit(startYear, 1));

        // The low five bits of daySpan fill the top of this byte, so spans 0 to 31 keep their
        // value.
        tempDATA3 = setBit(tempDATA3, 3, getBit(daySpan, 0));
        tempDATA3 = setBit(tempDATA3, 4, getBit(daySpan, 1));
        tempDATA3 = setBit(tempDATA3, 5, getBit(daySpan, 2));
        tempDATA3 = setBit(tempDATA3, 6, getBit(daySpan, 3));
        tempDATA3 = setBit(tempDATA3, 7, getBit(daySpan, 4));

        int tempDATA1 = 0x00;

        // Bit 0 holds isEsc and bits 1-3 take the counter's three low bits. Bits 4-7 stay clear
        // until the checksum is placed there.
        tempDATA1 = setBit(tempDATA1, 0, isEsc);
        tempDATA1 = setBit(tempDATA1, 1, getBit(counterValue, 0));
        tempDATA1 = setBit(tempDATA1, 2, getBit(counterValue, 1));
        tempDATA1 = setBit(tempDATA1, 3, getBit(counterValue, 2));

        // DATA0 and DATA1 are copies taken before the checksum is added, so the checksum does not
        // cover its own bits.
        int DATA0 = tempDATA1;
        int DATA1 = tempDATA3;
        // XOR of the low nibble of DATA0 and both nibbles of the other two bytes
        int tempchecksum = ((DATA0 & 0x0f) ^ (tempDATA0 >> 4) & 0x0f ^ (tempDATA0 & 0x0f) ^ (DATA1 >> 4) & 0x0f ^ (DATA1 & 0x0f));

        // Worked example: startDay 15, startMonth 6, startYear 1, daySpan 3, counterValue 2 and
        // isEsc false give tempDATA0 0xCF, DATA1 0x1A and tempDATA1 0x04. The checksum is
        // 4^C^F^1^A = 0xC, so the final DATA0 is 0xC4.
        tempDATA1 = setBit(tempDATA1, 4, getBit(tempchecksum, 0));
        tempDATA1 = setBit(tempDATA1, 5, getBit(tempchecksum, 1));
        tempDATA1 = setBit(tempDATA1, 6, getBit(tempchecksum, 2));
        tempDATA1 = setBit(tempDATA1, 7, getBit(tempchecksum, 3));
        DATA0 = tempDATA1;

        // Byte order for the cipher input: the day/month byte first, then the month/year/span
        // byte, then the flag/counter/checksum byte.
        int OTP[] = new int[3];
        OTP[0] = tempDATA0;
        OTP[1] = DATA1;
        OTP[2] = DATA0;
        long secret[] = new long[7];

        // secretCode needs at least 14 hex characters. Each pair becomes one of seven values, and
        // a non-hex pair throws NumberFormatException.
        secret[0] = Integer.valueOf(secretCode.substring(0, 2), 16);
        secret[1] = Integer.valueOf(secretCode.substring(2, 4), 16);
        secret[2] = Integer.valueOf(secretCode.substring(4, 6), 16);
        secret[3] = Integer.valueOf(secretCode.substring(6, 8), 16);
        secret[4] = Integer.valueOf(secretCode.substring(8, 10), 16);
        secret[5] = Integer.valueOf(secretCode.substring(10, 12), 16);
        secret[6] = Integer.valueOf(secretCode.substring(12, 14), 16);

        // Year and month come from the clock at call time, so the same inputs can give a different
        // code in another month.
        DateFormat df = new SimpleDateFormat("yy");
        Date today = new Date();
        String year = df.format(today);
        df = new SimpleDateFormat("MM");
        String month = df.format(today);

        // Only the 1st, 3rd and 5th character pairs of the secret are reused here.
        String secretDigits = "" + secretCode.substring(0, 2) + "" + secretCode.substring(4, 6) + "" + secretCode.substring(8, 10);
        // Made of two year digits, two month digits, tckValue and six secret digits. With a
        // six-character tckValue this is exactly the 16 characters read below; a shorter one makes
        // substring throw.
        String autorizationCode = year + month + tckValue + "" + secretDigits;

        long authCode[] = new long[8];
        // The decimal year and month digits are read as hex, like the rest of the string.
        authCode[0] = Integer.valueOf(autorizationCode.substring(0, 2), 16);
        authCode[1] = Integer.valueOf(autorizationCode.substring(2, 4), 16);
        authCode[2] = Integer.valueOf(autorizationCode.substring(4, 6), 16);
        authCode[3] = Integer.valueOf(autorizationCode.substring(6, 8), 16);
        authCode[4] = Integer.valueOf(autorizationCode.substring(8, 10), 16);
        authCode[5] = Integer.valueOf(autorizationCode.substring(10, 12), 16);
        authCode[6] = Integer.valueOf(autorizationCode.substring(12, 14), 16);
        authCode[7] = Integer.valueOf(autorizationCode.substring(14, 16), 16);

        // Builds a 24-bit value with OTP[0] in bits 0-7, OTP[1] in bits 8-15 and OTP[2] in bits
        // 16-23. The example above gives 0xC41ACF.
        long temp = ((long) OTP[0] & 0x000000FF);
        temp = temp | (((long) OTP[1] << 8) & 0x0000FF00);
        temp = temp | (((long) OTP[2] << 16) & 0x00FF0000);
        long res = new OtpAlgorithm(secret, authCode).encrypt(temp);

        long code1, code2;
        // code1 takes bits 12-23 and code2 bits 0-11. Adding 5000 puts code1 in 5000-9095, so res
        // 0x123456 gives 291 + 5000 = 5291 and 1110, returned as "52911110".
        code1 = (res >> 12) & 0xFFF;
        code2 = res & 0xFFF;
        code1 += 5000;

        return String.format("%04d", code1) + String.format("%04d", code2);
    }

    public static byte[] setKeypadCheckInOut(String userId, String userInOut) {

        // Both strings are joined as given, with no separator, padding or trailing newline.
        String command = "<Z" + userId + userInOut + ">";
        return command.getBytes();
    }

    /**
     * Each time is read as HH:mm and must be at least 5 characters. A minute of "30" adds 4 to the
     * hour's tens digit: "07:30" becomes "47" and "23:30" becomes "63"; other minutes are dropped.
     * selectDay is sent as two uppercase hex digits.
     */
    public static byte[] setAutoLockDayTimes(String fromTime, String toTime, String fromTime2, String toTime2, int selectDay) {

        String from, to, from2, to2;
        // The same steps repeat for to, from2 and to2. A tens digit other than 0, 1 or 2 is left
        // unchanged even when the minute is 30.
        from = fromTime.substring(0, 2);
        if (fromTime.substring(3, 5).equals("30")) {
            String sh = from.substring(0, 1);
            if (sh.equals("0")) {
                from = "4" + from.substring(1, 2);
            } else if (sh.equals("1")) {
                from = "5" + from.substring(1, 2);
            } else if (sh.equals("2")) {
                from = "6" + from.substring(1, 2);
            }
        }
        to = toTime.substring(0, 2);
        if (toTime.substring(3, 5).equals("30")) {
            String sh = to.substring(0, 1);
            if (sh.equals("0")) {
                to = "4" + to.substring(1, 2);
            } else if (sh.equals("1")) {
                to = "5" + to.substring(1, 2);
            } else if (sh.equals("2")) {
                to = "6" + to.substring(1, 2);
            }
        }
        from2 = fromTime2.substring(0, 2);
        if (fromTime2.substring(3, 5).equals("30")) {
            String sh = from2.substring(0, 1);
            if (sh.equals("0")) {
                from2 = "4" + from2.substring(1, 2);
            } else if (sh.equals("1")) {
                from2 = "5" + from2.substring(1, 2);
            } else if (sh.equals("2")) {
                from2 = "6" + from2.substring(1, 2);
            }
        }
        to2 = toTime2.substring(0, 2);
        if (toTime2.substring(3, 5).equals("30")) {
            String sh = to2.substring(0, 1);
            if (sh.equals("0")) {
                to2 = "4" + to2.substring(1, 2);
            } else if (sh.equals("1")) {
                to2 = "5" + to2.substring(1, 2);
            } else if (sh.equals("2")) {
                to2 = "6" + to2.substring(1, 2);
            }
        }

        // Four two-character codes followed by selectDay in hex, e.g. "07:30", "18:00", "00:00",
        // "00:00" with 0x7F give "<L471800007F>".
        String command = "<L" + from + to + from2 + to2 + String.format("%02X", selectDay) + ">";
        return command.getBytes();
    }

    public static byte[] setRfLongTime(boolean islong) {

        // Only the digit differs: "(F1)\n" when true and "(F0)\n" when false.
        if (islong) {
            String command = "(F1)\n";
            return command.getBytes();
        } else {
            String command = "(F0)\n";
            return command.getBytes();
        }
    }

    public static byte[] setButtonsMode(int mode) {

        // mode is written in decimal with no padding, so 2 gives "(B2)\n" and 12 gives "(B12)\n".
        String command = "(B" + mode + ")\n";
        return command.getBytes();
    }

    public static byte[] setEncoderEnable() {

        String command = "(E1)\n";
        return command.getBytes();
    }

    public static byte[] setKeyOutRotation() {
        // Built byte by byte as "(.)" followed by a carriage return, rather than the newline the
        // other () frames end with.
        byte[] command = new byte[4];
        command[0] = (byte)'(';
        command[1] = (byte)'.';
        command[2] = (byte)')';
        command[3] = (byte)'\r';
        return command;
    }


    /**
     * For example, getBit(0b100, 2) is true.
     */
    private static boolean getBit(long value, int bitNo) {

        return ((value >> bitNo) & 0x01) == 1L;
    }

    private static int setBit(int value, int position, boolean set) {

        // Other bits are kept, e.g. setBit(0x00, 7, true) is 0x80 and setBit(0xFF, 0, false) is
        // 0xFE.
        if (set)
            return value | (1 << position);
        else
            return value & ~(1 << position);

    }
    private static long setBit(long value, int position, boolean set) {

        if (set)
            return value | (1 << position);
        else
            return value & ~(1 << position);

    }



    public static BluetoothChipType getBluetoothChipType(String serviceUUID) {

        // Only entries 0 and 2 of BLE_SERVICES are compared, and any id that matches neither gives
        // UNKNOWN.
        if (BleServicesAndChracteristicsChars.BLE_SERVICES[0].equals(serviceUUID)) {
            return BluetoothChipType.MICROCHIP_RN420;
        } else if (BleServicesAndChracteristicsChars.BLE_SERVICES[2].equals(serviceUUID)) {
            return BluetoothChipType.NORDIC_53382;
        } else {
            return BluetoothChipType.UNKNOWN;
        }
    }
}
