/*
 * Represents a user slot on the lock, built either from a raw device record string or from
 * separate values. Parsing the raw string also stores the user in the local Database under the
 * selected device's MAC id and keeps its stored counter one above the received value. The display
 * name and getCounter() are read back from that Database, keyed by the decimal form of the
 * two-hex-digit slot number.
 */
package com.velvevex.smartlock.UserInterface.Control;

import com.velvevex.smartlock.Data.UtopicDevice;
import com.velvevex.smartlock.Database.Database;
import com.velvevex.smartlock.Utility.TranslationManager;

class User {

    public enum eOperationalType
    {
        NORMAL, OTP
    }

    private String Raw;
    private eOperationalType Type;
    private String Id;
    private String Numb;
    private int Counter;

    public User(String data) {
        // "U" gives NORMAL and "O" gives OTP. Any other first character leaves Type null, which
        // the counter branch below treats like OTP.
        String firstChar = data.substring(0, 1);

        if (firstChar.equals("U"))
            Type = eOperationalType.NORMAL;
        else if (firstChar.equals("O"))
            Type = eOperationalType.OTP;

        // Id is characters 4–9 and Numb is characters 1–2, a two-digit hex slot number.
        Id = data.substring(4,10);
        Numb = data.substring(1,3);
        if (Type==eOperationalType.NORMAL)
            Counter = 0;
        else
            Counter = Integer.parseInt(data.substring(13,15) + data.substring(11, 13), 16);

        // Store the user and keep its saved counter one ahead of the received one
        if(Database.getInstance().addDeviceUser(UtopicDevice.SelectedUtopicDevice.getMacId(), this.getId(), this.getNumb(), "NAN", String.valueOf(this.Counter))) {
            // getCounter() reads the stored value. If it is not the received counter + 1, the
            // stored value is set to Counter + 1; this only happens when addDeviceUser returned
            // true.
            if (Counter + 1 != this.getCounter())
                Database.getInstance().updateDeviceUserCounter(UtopicDevice.SelectedUtopicDevice.getMacId(), this.getId(), this.getNumb(), String.valueOf(Counter + 1));
        }
    }

    public User(String type, String id, String numb, int counter) {
        if (type.equals("U"))
            Type = eOperationalType.NORMAL;
        else if (type.equals("O"))
            Type = eOperationalType.OTP;

        Id = id;
        Numb = numb;
        Counter = counter;
    }

    public String getId() {
        return Id;
    }

    public String getKey() {
        // Reverses the three byte pairs of Id: "AABBCC" becomes "CCBBAA".
        return (Id.substring(4, 6) + Id.substring(2, 4) + Id.substring(0, 2));
    }

    public void setId(String id) {
        Id = id;
    }

    public String getNumb() {
        // Hex to decimal string: "27" gives "39" and "0A" gives "10". This is the key used for
        // Database lookups.
        return String.valueOf(Integer.parseInt(Numb, 16));
    }

    public String getNumbAsTwoDigitsAndHex() {
        return Numb;
    }

    public String getNumbOfOtp() {
        // Slot 39 (hex "27") maps to "2", slot 40 (hex "28") maps to "1", and every other slot
        // maps to "0".
        if(getNumb().equals("39"))
            return "2";
        else if(getNumb().equals("40"))
            return "1";
        return "0";
    }

    public boolean getAdminity() {
        // Only slot 1 counts as admin.
        int numb = Integer.parseInt(Numb, 16);
        if (numb == 1)
            return true;
        return false;
    }

    public String getName() {
        String name = "";
        String deviceUserName = "";

        if (Type==eOperationalType.NORMAL) {
            deviceUserName = Database.getInstance().getDeviceUserName(UtopicDevice.SelectedUtopicDevice.getMacId(), getNumb());
            // "NAN" is the placeholder stored by the parsing constructor when no name has been
            // set.
            if (deviceUserName.equals("NAN")) {
                if (getNumb().equals("01") || getNumb().equals("1"))
                    name = TranslationManager.getInstance().getWord("actAdmin");
                else
                    name = "NONAME";
            } else {
                if (getNumb().equals("01") || getNumb().equals("1"))
                    name = deviceUserName + " (" + TranslationManager.getInstance().getWord("actAdmin") + ")";
                else
                    name = deviceUserName;
            }
        }
        else if (Type==eOperationalType.OTP)
        {
            deviceUserName = Database.getInstance().getDeviceUserName(UtopicDevice.SelectedUtopicDevice.getMacId(), getNumb());

            if (deviceUserName.equals("NAN")) {
                if (isKeypadOtp())
                    name = TranslationManager.getInstance().getWord("actViaKeypad");  // Keypad
                else
                    name = TranslationManager.getInstance().getWord("actViaApp");     // App
            } else {
                if (isKeypadOtp())
                    name = deviceUserName + TranslationManager.getInstance().getWord("actViaKeypad");  // Keypad
                else
                    name = deviceUserName + TranslationManager.getInstance().getWord("actViaApp");     // App
            }
        }

        return name;
    }

    public boolean isKeypadOtp() {
        // Slot 39 (hex "27") marks a keypad OTP; every other OTP slot is labelled as via app in
        // getName.
        if(getNumb().equals("39"))
            return true;
        return false;
    }

    public eOperationalType getType() {
        return Type;
    }

    public int getCounter() {
        // Parses the counter string stored in the Database, so a non-numeric stored value throws
        // NumberFormatException.
        return Integer.valueOf(Database.getInstance().getDeviceUserCounter(UtopicDevice.SelectedUtopicDevice.getMacId(), getNumb()));
    }
}
