/*
 * Decodes one raw lock log entry into its event kind, user kind, user number, display name, colour
 * and time. The constructor classifies the user type from the second character and the hex byte in
 * characters 2 to 3. getUserNumb and getUserName then branch on that type, and getUserName looks
 * the number up in the device-user database table. The event getters read the first character, and
 * getTime reads characters 5 to 14 when the entry is exactly 15 characters long.
 */
package com.velvevex.smartlock.UserInterface.Control;

import android.graphics.Color;

import com.velvevex.smartlock.Data.UtopicDevice;
import com.velvevex.smartlock.Database.Database;
import com.velvevex.smartlock.Utility.MathUtility;
import com.velvevex.smartlock.Utility.TranslationManager;

class Report {
    String RawData;
    eUserType UserType;

    /**
     * Set once by the constructor and fixed afterwards. Every getter that depends on the user
     * branches on it.
     */
    public enum eUserType {
        MANUEL,
        MOBILE,
        RFCON,
        AUTO,
        OTP
    }

    public Report(String raw) {
        RawData = raw;

        // The second character selects the source. "R" entries are further split using the hex
        // byte that follows, "T" means OTP, and any other character counts as manual.
        String source = RawData.substring(1, 2);
        if (source.equals("R")) {
            String temp = RawData.substring(2, 4);
            int num = Integer.parseInt(temp, 16);
            // Bit 5 of that byte, as tested by MathUtility.checkBit, separates RF entries from
            // mobile ones. For example, "OR0A" has the bit clear and is classified MOBILE.
            if (MathUtility.checkBit(num, 5)) {
                // A lock event "C" with the exact byte "20" is treated as the automatic lock
                // rather than an RF user.
                if(RawData.substring(0, 1).equals("C") && temp.equals("20")){
                    UserType = eUserType.AUTO;
                }
                else {
                    UserType = eUserType.RFCON;
                }
            } else {
                UserType = eUserType.MOBILE;
            }
        } else if (source.equals("T")) {
            UserType = eUserType.OTP;
        } else {
            UserType = eUserType.MANUEL;
        }
    }

    /**
     * Defaults to the translated manual label. Mobile, RF and OTP entries look up a stored name by
     * device MAC and user number, and "NAN" from the database means no name is stored.
     */
    public String getUserName() {
        String userName = TranslationManager.getInstance().getWord("actManuel");
        if (UserType == eUserType.MOBILE || UserType == eUserType.RFCON) {
            userName = Database.getInstance().getDeviceUserName(UtopicDevice.SelectedUtopicDevice.getMacId(), getUserNumb());
            if (userName.equals("NAN")) {
                // The admin check accepts both "01" and "1" because mobile numbers come back
                // unpadded from getUserNumb.
                if (getUserNumb().equals("01") || getUserNumb().equals("1")) {
                    userName = TranslationManager.getInstance().getWord("actAdmin");
                } else {
                    userName = TranslationManager.getInstance().getWord("actUser") + " " + getUserNumb();
                    if (UserType == eUserType.RFCON) {
                        userName += "(RF)";
                    }
                }
            } else {
                if (getUserNumb().equals("01") || getUserNumb().equals("1")) {
                    userName += " (" + TranslationManager.getInstance().getWord("actAdmin") + ")";
                }
            }
        } else if (UserType == eUserType.AUTO) {
            userName = TranslationManager.getInstance().getWord("actAutoLockHeader");
        } else if (UserType == eUserType.OTP) {
            userName = Database.getInstance().getDeviceUserName(UtopicDevice.SelectedUtopicDevice.getMacId(), getUserNumb());
            if (userName.equals("NAN")) {
                // OTP numbers are zero-padded. "01" is an app OTP, and "02" to "06" map to the
                // five keypad types. Any other number keeps the "NAN" text.
                if (getUserNumb().equals("01")) {
                    userName = TranslationManager.getInstance().getWord("actViaApp");

                } else {
                    if (getUserNumb().equals("02")) {
                        userName = TranslationManager.getInstance().getWord("actViaKeypad") + "(" + TranslationManager.getInstance().getWord("actGuest") + ")";
                    } else if (getUserNumb().equals("03")) {
                        userName = TranslationManager.getInstance().getWord("actViaKeypad") + "(" + TranslationManager.getInstance().getWord("actAdministrator") + ")";
                    } else if (getUserNumb().equals("04")) {
                        userName = TranslationManager.getInstance().getWord("actViaKeypad") + "(" + TranslationManager.getInstance().getWord("actRoomService") + ")";
                    } else if (getUserNumb().equals("05")) {
                        userName = TranslationManager.getInstance().getWord("actViaKeypad") + "(" + TranslationManager.getInstance().getWord("actMaintenance") + ")";
                    } else if (getUserNumb().equals("06")) {
                        userName = TranslationManager.getInstance().getWord("actViaKeypad") + "(" + TranslationManager.getInstance().getWord("actRunner") + ")";
                    }
                }
            } else {
                if (getUserNumb().equals("01")) {
                    userName += "(" + TranslationManager.getInstance().getWord("actViaApp") + ")";
                } else {
                    userName += "(" + TranslationManager.getInstance().getWord("actViaKeypad") + ")";
                }
            }
        }
        return userName;
    }

    /**
     * Returns "M" for manual entries. For example, "OR0A" gives "10", and "OT03" gives "03", which
     * getUserName shows as the keypad Administrator.
     */
    public String getUserNumb() {
        String text = "M";
        if (UserType == eUserType.MOBILE) {
            text = String.valueOf(Integer.parseInt(RawData.substring(2, 4), 16));
        } else if (UserType == eUserType.RFCON) {
            // Clears the same bit 5 that marked the entry as RF, so the remaining value is the
            // user number.
            text = String.valueOf(MathUtility.setBit(Integer.parseInt(RawData.substring(2, 4), 16), 5, false));
        } else if (UserType == eUserType.AUTO) {
            // Auto-lock entries have no number, so the first letter of the translated auto-lock
            // header stands in for it.
            text = TranslationManager.getInstance().getWord("actAutoLockHeader").substring(0, 1);
        } else if (UserType == eUserType.OTP) {
            text = String.format("%02d", Integer.parseInt(RawData.substring(2, 4), 16));
        }
        return text;
    }

    /**
     * Returns a translation key, not display text. Events other than "O" and "C" give an empty
     * key.
     */
    public String getEventType() {
        String eventCode = RawData.substring(0, 1);
        String eventText = "";
        if (eventCode.equals("O")) {
            eventText = "actUnlocked";
        } else if (eventCode.equals("C")) {
            eventText = "actLocked";
        }
        return eventText;
    }

    public int getEventColor() {
        int colorOpen = Color.parseColor("#96ae21");
        int colorClose = Color.parseColor("#ae2220");
        String eventCode = RawData.substring(0, 1);
        if (eventCode.equals("O")) {
            return colorOpen;
        } else if (eventCode.equals("C")) {
            return colorClose;
        }

        // Neither open nor closed, so no colour is chosen and the int 0 is returned.
        return 0;
    }

    /**
     * Needs exactly 15 characters and reads characters 5 to 14 as five two-digit fields, shown as
     * "aa:bb   cc.dd.ee". Any other length, or a hex letter in that range, yields an empty string.
     */
    public String getTime() {
        if (RawData.length() == 15 && isTimeFormatCorrect(RawData.substring(5, RawData.length()))) {
            return RawData.substring(5, 7) + ":" + RawData.substring(7, 9) + "   " +
                    RawData.substring(9, 11) + "." + RawData.substring(11, 13) + "." + RawData.substring(13, 15);
        } else {
            return "";
        }
    }

    /**
     * Only the uppercase letters A to F are rejected. Other non-digit characters pass this check.
     */
    private boolean isTimeFormatCorrect(String value) {
        return !value.contains("A") && !value.contains("B") && !value.contains("C")
                && !value.contains("D") && !value.contains("E") && !value.contains("F");
    }
}
