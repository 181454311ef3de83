/*
 * Stores the app's saved locks in one SQLite file through a lazily built single instance: a main
 * row per barrel id, a settings row, any number of user rows and offline OTP rows, all linked by
 * the blu_id column. Most methods open the database, run one parameterised query or change keyed
 * on the barrel id, copy the result into plain Java values and close the connection before
 * returning. Settings move between the settings table and a DeviceSettings object, with the
 * autolock and motor options packed into one byte stored as two hex digits. A few per-barrel flags
 * and strings go to shared preferences instead, under keys built from a fixed prefix plus the
 * barrel id. addNewBarrel creates the main and settings rows that the update methods later change;
 * the update methods never insert rows themselves.
 */
package com.velvevex.smartlock.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velvevex.smartlock.Utility.DebugUtility;
import com.velvevex.smartlock.Utility.Globals;
import com.velvevex.smartlock.Utility.MathUtility;
import com.velvevex.smartlock.UtopicApi.DeviceSettings;

import java.util.ArrayList;
import java.util.HashMap;

//
// Smart Lock App - Utopic Scanner and Editor.
//
// Database implementation.
//=========================================================================
public class Database extends SQLiteOpenHelper{

    //Database info section.
    public static final String DATABASE_NAME = "GENERAL_RECORDS";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database file at
     * the next open; onCreate runs only when the file does not exist yet.
     */
    private static final int DATABASE_VERSION = 7;

    //Utopic info table section.
    private static final String TABLE_NAME = "RECODED_BARRELS";
    /**
     * Autoincrement primary key of the barrel and settings tables only; the user and OTP tables
     * have no key column, and rows there are found by blu_id and other fields instead.
     */
    public static final String KEY_ID = "key_id";
    /**
     * Column name shared by all four tables; it links a barrel's main row, settings row, user rows
     * and OTP rows, and deleteDevice removes by it from each table.
     */
    public static final String BARREL_ID = "blu_id";
    public static final String BARREL_NAME = "name";
    public static final String BARREL_TAG = "tag";
    /**
     * Stored as text; addNewBarrel writes "0" and updateCounter overwrites it with whatever string
     * it is given.
     */
    public static final String BARREL_COUNTER = "counter";
    /**
     * Left NULL by addNewBarrel until setBarrelTypeVersion writes it; getBarrelSettings only tests
     * whether the text contains the character 2.
     */
    public static final String BARREL_TYPE_VERSION = "type_version";
    /**
     * Holds "false" or "true" as text, read back with Boolean.valueOf in isBarrelAdmin.
     */
    public static final String BARREL_ADMINTY_STATUS = "admin_status";

    //Utopic settings table section.
    private static final String SETTINGS_TABLE_NAME = "BARREL_SETTINGS";
    public static final String BUZZER = "buzzer_state";
    public static final String NIGHT_MODE = "night_mode_state";
    public static final String TURNING_WAY = "turning_way";
    /**
     * setBarrelSettings writes the DeviceSettings autolock flag into this column, and
     * getBarrelSettings reads it back into setAutoLock.
     */
    public static final String SEMI_AUTOMATIC = "semi_auto_state";
    /**
     * Holds the packed autolock and motor byte as two lowercase hex digits, parsed with radix 16
     * in getBarrelSettings.
     */
    public static final String AUTO_CONNCETION_TIME = "auto_connection_time";
    /**
     * Holds a decimal index 0 to 3 that maps to the LatchHoldTime values SEC1, SEC3, SEC6 and
     * HOLD.
     */
    public static final String DOOR_LATCH_TIME = "door_latch_time";
    /**
     * setBarrelSettings writes the semi-auto flag into this column, and getBarrelSettings reads it
     * back into setSemiAutoMode, so this column and the semi_auto_state column round-trip
     * consistently.
     */
    public static final String AUTOLOCK = "autolock";

    //Identification tags table section.
    private static final String USER_TAGS_TABLE_NAME = "USER_TAGS";
    public static final String USER_TAG = "user_tag";
    public static final String USER_COUNTER = "user_counter";
    public static final String USER_ID = "user_id";
    public static final String USER_NUMB = "user_numb";
    /**
     * No method in this class writes this column, so rows added by addDeviceUser hold NULL here.
     */
    public static final String USER_TIME_SETTINGS = "user_time_settings";

    //Offline OTP table section.
    private static final String OTP_TABLE_NAME = "OTP_RECORDS";
    public static final String CREATIONDATE = "creation_date";
    public static final String OTPCODE = "otp_code";
    /**
     * Same string as USER_TAG, so maps built from OTP rows and from user rows both use the key
     * user_tag for this column.
     */
    public static final String TAGUSER = "user_tag";
    public static final String USERSTART = "user_start";
    public static final String USEREND = "user_end";

    //Preferences Keys.
    public static final String PREF_CHECK_TIMES = "PREF_CHECK_TIMES";
    /**
     * Preference keys are these prefixes with the barrel id appended, so each barrel gets its own
     * entry; for id AB the check-times key is PREF_CHECK_TIMESAB.
     */
    public static final String PREF_GET_USER_ON_CONNECTION = "PREF_GET_USER_ON_CONNECTION";
    public static final String PREF_H_VALUE = "PREF_H_VALUE";

    //=========================================================================================================================
    //Singleton implementation.
    public static boolean APP_UPDATED = false;
    //=========================================================================================================================
    private static Database instance;
    /**
     * Builds the single instance from Globals.APP_CONTEXT on the first call and returns the same
     * object on every later call.
     */
    public static Database getInstance() {
        if (instance == null)
            instance = new Database(Globals.APP_CONTEXT);
        return instance;
    }

    //=========================================================================================================================
    //Constructor.
    private Database(Context context){
        // Passes the database file name and schema version to SQLiteOpenHelper, which opens the
        // file lazily and calls onCreate or onUpgrade on first access as needed.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    //=========================================================================================================================
    //Creating database method.
    @Override
    public void onCreate(SQLiteDatabase db) {

        //Creating barrel info table.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                BARREL_ID + " TEXT," +
                BARREL_NAME + " TEXT," +
                BARREL_TAG + " TEXT," +
                BARREL_COUNTER + " TEXT," +
                BARREL_TYPE_VERSION + " TEXT," +
                BARREL_ADMINTY_STATUS + " TEXT)");

        //Creating barrel settings table.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + SETTINGS_TABLE_NAME + "(" +
                KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"+
                BARREL_ID + " TEXT,"+
                BUZZER + " TEXT,"+
                NIGHT_MODE + " TEXT," +
                TURNING_WAY + " TEXT," +
                SEMI_AUTOMATIC + " TEXT," +
                AUTO_CONNCETION_TIME + " TEXT," +
                DOOR_LATCH_TIME + " TEXT," +
                AUTOLOCK + " TEXT)");

        //Creating user info table.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + USER_TAGS_TABLE_NAME + "(" +
                BARREL_ID + " TEXT," +
                USER_ID + " TEXT," +
                USER_NUMB + " TEXT," +
                USER_TAG + " TEXT," +
                USER_COUNTER + " TEXT," +
                USER_TIME_SETTINGS + " TEXT)");

        // Column order in these statements matters: later methods read rows with getString(n) by
        // position, for example index 5 of the barrel table is type_version and index 6 of the
        // settings table is the packed byte.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + OTP_TABLE_NAME + "(" +
                TAGUSER + " TEXT," +
                OTPCODE + " TEXT," +
                USERSTART + " TEXT," +
                USEREND + " TEXT," +
                CREATIONDATE + " TEXT," +
                BARREL_ID + " TEXT)");
    }

    /**
     * Returns one map per OTP row of the barrel, each keyed by column name (user_tag, otp_code,
     * user_start, user_end, creation_date, blu_id); an unknown barrel gives an empty list.
     */
    public ArrayList<HashMap<String, String>> getOtpRecords(String barrelId) {

       SQLiteDatabase db = this.getReadableDatabase();

        // String.valueOf on a null String yields the text "null", so a null barrel id queries for
        // that literal instead of failing.
        Cursor cursor = db.rawQuery("SELECT * FROM " + OTP_TABLE_NAME + " WHERE " + BARREL_ID + " = ?", new String[]{String.valueOf(barrelId)});
        ArrayList<HashMap<String, String>> listOtpCodes = new ArrayList<HashMap<String, String>>();

        // A fresh cursor sits before the first row, so moveToNext visits every row and the loop
        // body never runs on an empty result.
        while (cursor.moveToNext()) {
            HashMap<String, String> map = new HashMap<String, String>();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // getString returns null for NULL columns, so map values can be null.
                map.put(cursor.getColumnName(i), cursor.getString(i));
            }
            listOtpCodes.add(map);

        }

        cursor.close();
        // The handle is closed before returning; the list holds plain strings, so it stays usable
        // afterwards.
        db.close();

        return listOtpCodes;
    }

    /**
     * Adds an OTP row for the barrel unless the same code is already stored; three handles come
     * from the same helper and all are closed at the end.
     */
    public void insertOtp(String tagUser, String code, String start, String end, String creationDate, String barrelId) {
        SQLiteDatabase db2 = this.getReadableDatabase();
        SQLiteDatabase db = this.getWritableDatabase();

        SQLiteDatabase db3 = this.getReadableDatabase();



        Cursor cursorOTP = db2.rawQuery("SELECT * FROM "
                + OTP_TABLE_NAME + " WHERE " + BARREL_ID + " = ?", new String[]{String.valueOf(barrelId)});

        // The duplicate-code check runs only when this barrel already has at least one OTP row; a
        // barrel's first code is inserted without looking at other rows.
        if (cursorOTP.moveToNext()) {   // Check if the box already has OTP records

            // This lookup has no blu_id condition, so a matching code stored under any barrel
            // blocks the insert here.
            String SELECT_QUERY = "SELECT otp_code FROM OTP_RECORDS WHERE otp_code = ?";
            Cursor cursor = db3.rawQuery(SELECT_QUERY, new String[]{String.valueOf(code)});

            // When a match exists nothing is written and the method returns normally, so callers
            // cannot tell an insert from a skip.
            if (cursor.moveToNext()) {
                //Added to avoid duplicate lines

            } else {
                //Insert value
                ContentValues values = new ContentValues();
                values.put(TAGUSER, tagUser);
                values.put(OTPCODE, code);
                values.put(USERSTART, start);
                values.put(USEREND, end);
                values.put(CREATIONDATE, creationDate);
                values.put(BARREL_ID, barrelId);


                db.insert(OTP_TABLE_NAME, null, values);
            }
            cursor.close();
        } else {   // else insert
            ContentValues values = new ContentValues();
            values.put(TAGUSER, tagUser);
            values.put(OTPCODE, code);
            values.put(USERSTART, start);
            values.put(USEREND, end);
            values.put(CREATIONDATE, creationDate);
            values.put(BARREL_ID, barrelId);


            // First OTP row for this barrel, written with the same six fields as the other branch.
            db.insert(OTP_TABLE_NAME, null, values);

        }
        cursorOTP.close();
        db.close();
        db2.close();
        db3.close();
    }
    /**
     * Removes every OTP row whose code matches, across all barrels, since the condition has no
     * blu_id term; a code that matches nothing deletes nothing.
     */
    public void deleteOtpRecord(String otp_code) {
        SQLiteDatabase db = this.getReadableDatabase();

        String delete_query = "delete from "+OTP_TABLE_NAME+" where "+OTPCODE+" = ?";

        db.execSQL(delete_query, new Object[]{String.valueOf(otp_code)});
    }

    //=========================================================================================================================
    //Adding barrel to database method.
    public void addNewBarrel(String barrelID, String barrel_name, String barrel_tag)
    {
        //Barrel information creation.
        SQLiteDatabase database = this.getWritableDatabase();
        // Writes the main row and then the default settings row with one ContentValues object;
        // type_version is not set, so it stays NULL and getBarrelTypeVersion reports "" for a new
        // barrel, which getBarrelSettings treats as UT_R.
        ContentValues contentValues = new ContentValues();
        contentValues.put(BARREL_ID, barrelID);
        contentValues.put(BARREL_NAME, barrel_name);
        contentValues.put(BARREL_TAG, barrel_tag);
        // A new barrel starts with counter "0" and admin status "false"; isBarrelAdmin turns that
        // text into false.
        contentValues.put(BARREL_COUNTER, "0");
        contentValues.put(BARREL_ADMINTY_STATUS, "false");
        // blu_id carries no uniqueness constraint, so calling this twice for one id stores two
        // main rows and two settings rows, and the single-row readers use whichever row the cursor
        // returns first.
        database.insert(TABLE_NAME, null, contentValues);
        // Clearing drops the main-row values, so the second insert carries only blu_id and the
        // settings columns put below.
        contentValues.clear();

        //Barrel settings creation.
        contentValues.put(BARREL_ID, barrelID);
        // Defaults: buzzer on; night mode, turning way, semi-auto and autolock off.
        contentValues.put(BUZZER, "true");
        contentValues.put(NIGHT_MODE, "false");
        contentValues.put(TURNING_WAY, "false");
        contentValues.put(SEMI_AUTOMATIC, "false");
        contentValues.put(AUTOLOCK, "false");
        // 50 is 0x32, stored as "32"; decoded by getBarrelSettings, 50 = 32 + 16 + 2 gives
        // autolock time index 2 (SEC45), SINGLE type with bit 2 clear, motor power 3 (HIGH), no
        // power hold and a NORMAL motor.
        contentValues.put(AUTO_CONNCETION_TIME, String.format("%02x",50)); //Default packed autolock and motor settings.
        // Latch index 0 decodes to LatchHoldTime.SEC1.
        contentValues.put(DOOR_LATCH_TIME, "0");
        database.insert(SETTINGS_TABLE_NAME, null, contentValues);

        database.close();
    }

    //=========================================================================================================================
    //Setting and getting device check times.
    public String getCheckTimes(String barrelID){
        // Read from shared preferences, not SQLite; the empty string is passed as the fallback for
        // a barrel with no stored value.
        return SharedPreferencesControl.getDefaultS(PREF_CHECK_TIMES+barrelID, Globals.APP_CONTEXT, "");
    }

    /**
     * Writes under the same composed key that getCheckTimes reads.
     */
    public void setCheckTimes(String barrelID, String value){SharedPreferencesControl.setDefaults(PREF_CHECK_TIMES+barrelID, value, Globals.APP_CONTEXT);}

    //=========================================================================================================================
    //Setting and getting whenever we need connect to lock and get users or not.
    public Boolean getUserGetOnConnection(String barrelID){
        // Per-barrel flag in shared preferences with false as the fallback, paired with
        // setUserGetOnConnection under the same composed key.
        return SharedPreferencesControl.getDefaultsB(PREF_GET_USER_ON_CONNECTION+barrelID, Globals.APP_CONTEXT, false);
    }

    public void setUserGetOnConnection(String barrelID, Boolean update){SharedPreferencesControl.setDefaultsB(PREF_GET_USER_ON_CONNECTION+barrelID, update, Globals.APP_CONTEXT);}

    //=========================================================================================================================
    public String getHvalue(String barrelID){
        // Per-barrel string in shared preferences under PREF_H_VALUE plus the id, with the empty
        // string as fallback; setHvalue writes the same key.
        return SharedPreferencesControl.getDefaultS(PREF_H_VALUE + barrelID, Globals.APP_CONTEXT, "");
    }

    public void setHvalue(String barrelID, String value){SharedPreferencesControl.setDefaults(PREF_H_VALUE+barrelID, value, Globals.APP_CONTEXT);}
    //=========================================================================================================================
    //Getting all barrel setting information from database.
    public DeviceSettings getBarrelSettings(String barrelID) {
        // Builds a DeviceSettings from the barrel's settings row; with no row, only the device
        // type is set and every other field keeps what a new DeviceSettings starts with.
        DeviceSettings newDeviceSettings = new DeviceSettings();

        // Any type_version text containing the character 2 selects UT_2, for example "2.0" or
        // "1.2"; an empty or other text selects UT_R. This call opens and closes its own
        // connection before the query below.
        if (getBarrelTypeVersion(barrelID).contains("2")){
            newDeviceSettings.setDeviceType(DeviceSettings.DeviceType.UT_2);
        }else {
            newDeviceSettings.setDeviceType(DeviceSettings.DeviceType.UT_R);
        }

        HashMap<String, String> barrelSettings = new HashMap<String, String>();

        //Preparing query.
        final String MY_QUERY = "SELECT * FROM " + SETTINGS_TABLE_NAME + " WHERE blu_id = ?";

        //Starting query.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(MY_QUERY, new String[]{String.valueOf(barrelID)});
        // moveToFirst returns false on an empty result, and the count check below then skips all
        // decoding.
        cursor.moveToFirst();

        if (cursor.getCount()>0){
            // Boolean text columns are tested with contains("true"), so "true" gives true and
            // "false" gives false.
            newDeviceSettings.setBuzzer(cursor.getString(2).contains("true"));

            //Getting barrel night mode state.
            newDeviceSettings.setDelayedLock(cursor.getString(3).contains("true"));

            //Getting barrel turning way state.
            if (cursor.getString(4).contains("true"))
                newDeviceSettings.setMotorDirection(DeviceSettings.MotorDirection.CCW);
            else newDeviceSettings.setMotorDirection(DeviceSettings.MotorDirection.CW);

            //Getting barrel semi automatic state.
            newDeviceSettings.setAutoLock(cursor.getString(5).contains("true"));

            //Getting auto connection timer and value.
            int autoTimerVal = Integer.parseInt(cursor.getString(6), 16);

            //Auto connection time - LSB 2 bit bytes.
            int autoConnectionTime_X = 0x00000003 & autoTimerVal;
            // The two low bits cover all four values, so one autolock time is always set. Trace
            // for stored "8c" (140, binary 10001100): low bits 00 give SEC15, bit 2 gives FULL,
            // bits 4-5 are 00 for VERYLOW, bit 6 is clear so no hold, and bit 7 gives CORELESS.
            if (autoConnectionTime_X == 0x00) newDeviceSettings.setAutolockTime(DeviceSettings.AutoLockTime.SEC15);
            else if (autoConnectionTime_X == 0x01) newDeviceSettings.setAutolockTime(DeviceSettings.AutoLockTime.SEC30);
            else if (autoConnectionTime_X == 0x02) newDeviceSettings.setAutolockTime(DeviceSettings.AutoLockTime.SEC45);
            else if (autoConnectionTime_X == 0x03) newDeviceSettings.setAutolockTime(DeviceSettings.AutoLockTime.SEC60);

            //Auto lock type - 2 bit.
            int autolockType_X = 0x00000004 & autoTimerVal;
            // The mask keeps only bit 2, so after the shift the value is 0 or 1; bit 3 is never
            // read by this decoder.
            autolockType_X >>=2;
            if (autolockType_X == 0) newDeviceSettings.setAutolockType(DeviceSettings.AutoLockType.SINGLE);
            else newDeviceSettings.setAutolockType(DeviceSettings.AutoLockType.FULL);

            //Motor power - 4-5 bits.
            int motorPower_X = 0x00000030 & autoTimerVal;
            // After masking 0x30 and shifting, the value is 0 to 3, so exactly one of the four
            // power levels is chosen; for example 0x20 shifts to 2, MODERATE.
            motorPower_X >>=4;
            if (motorPower_X == 0x00) newDeviceSettings.setMotorPower(DeviceSettings.MotorPower.VERYLOW);
            else if (motorPower_X == 0x01) newDeviceSettings.setMotorPower(DeviceSettings.MotorPower.LOW);
            else if (motorPower_X == 0x02) newDeviceSettings.setMotorPower(DeviceSettings.MotorPower.MODERATE);
            else if (motorPower_X == 0x03) newDeviceSettings.setMotorPower(DeviceSettings.MotorPower.HIGH);

            //Motor power hold - 6 bit.
            int powerHold_X = 0x00000040 & autoTimerVal;
            // The shift brings bit 6 down to 0 or 1; only 1 turns power hold on.
            powerHold_X >>=6;
            newDeviceSettings.setPowerHold(powerHold_X == 1);

            //Motor type - 7 bit.
            int motorType_X = 0x00000080 & autoTimerVal;
            // Bit 7 set selects CORELESS, clear selects NORMAL.
            motorType_X >>=7;
            if (motorType_X == 0) newDeviceSettings.setMotorType(DeviceSettings.MotorType.NORMAL);
            else newDeviceSettings.setMotorType(DeviceSettings.MotorType.CORELESS);

            //Getting latch timer value.
            int latchVal = Integer.parseInt(cursor.getString(7));
            // The latch column is parsed as decimal, unlike the packed byte; a value outside 0 to
            // 3 matches no branch and leaves setLatchHoldTime uncalled.
            if (latchVal == 0) newDeviceSettings.setLatchHoldTime(DeviceSettings.LatchHoldTime.SEC1);
            else if (latchVal == 1) newDeviceSettings.setLatchHoldTime(DeviceSettings.LatchHoldTime.SEC3);
            else if (latchVal == 2) newDeviceSettings.setLatchHoldTime(DeviceSettings.LatchHoldTime.SEC6);
            else if (latchVal == 3) newDeviceSettings.setLatchHoldTime(DeviceSettings.LatchHoldTime.HOLD);

            //Getting semi-auto mode state.
            newDeviceSettings.setSemiAutoMode(cursor.getString(8).contains("true"));
        }
        cursor.close();
        db.close();
        return newDeviceSettings;
    }

    //Updating all barrel setting information in database.
    public void setBarrelSettings(String barrelID, DeviceSettings settings){
        // Overwrites the barrel's settings row from a DeviceSettings object, encoding each field
        // the way getBarrelSettings decodes it; with no row for this blu_id the update changes
        // nothing, since in this class only addNewBarrel inserts settings rows.
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        // blu_id is written back with its own value, so the row still matches the WHERE clause
        // after the update.
        contentValues.put(BARREL_ID, barrelID);

        //Updating barel buzzer information.
        contentValues.put(BUZZER, String.valueOf(settings.getBuzzer()).toLowerCase());
        //Updating barel night mode information.
        contentValues.put(NIGHT_MODE, String.valueOf(settings.getDelayedLock()).toLowerCase());
        //Updating barel turning way information.
        contentValues.put(TURNING_WAY, String.valueOf(settings.getMotorDirection() == DeviceSettings.MotorDirection.CCW).toLowerCase());
        //Updating barel semi automatic information.
        contentValues.put(SEMI_AUTOMATIC, String.valueOf(settings.getAutolock()).toLowerCase());
        //Updating barel autolock information.
        contentValues.put(AUTOLOCK, String.valueOf(settings.getSemiAutoMode()).toLowerCase());

        //Packing autolock and motor settings.
        int packedSettings = 0x00000000;

        //Auto connection time - LSB 2 bit bytes.
        if (settings.getAutolockTime() == DeviceSettings.AutoLockTime.SEC15) packedSettings = 0x00000000;
        else if (settings.getAutolockTime() == DeviceSettings.AutoLockTime.SEC30) packedSettings = 0x00000001;
        else if (settings.getAutolockTime() == DeviceSettings.AutoLockTime.SEC45) packedSettings = 0x00000002;
        else if (settings.getAutolockTime() == DeviceSettings.AutoLockTime.SEC60) packedSettings = 0x00000003;

        //Auto lock type - 2 bit;
        packedSettings = MathUtility.setBit(packedSettings,2, (settings.getAutolockType() == DeviceSettings.AutoLockType.FULL));

        //Motor power - 4-5 bits.
        if (settings.getMotorPower() == DeviceSettings.MotorPower.VERYLOW){
            // The autolock-time branches above assign packedSettings outright, so they must run
            // before any setBit call. If no time matches, the low bits stay 0, which decodes as
            // SEC15. Motor power is a two-bit number in bits 4 and 5: VERYLOW 00, LOW 01, MODERATE
            // 10, HIGH 11; each branch sets both bits.
            packedSettings = MathUtility.setBit(packedSettings,4, false);
            packedSettings = MathUtility.setBit(packedSettings,5, false);
        }
        else if (settings.getMotorPower() == DeviceSettings.MotorPower.LOW){
            packedSettings = MathUtility.setBit(packedSettings,4, true);
            packedSettings = MathUtility.setBit(packedSettings,5, false);
        }
        else if (settings.getMotorPower() == DeviceSettings.MotorPower.MODERATE){
            packedSettings = MathUtility.setBit(packedSettings,4, false);
            packedSettings = MathUtility.setBit(packedSettings,5, true);
        }
        else if (settings.getMotorPower() == DeviceSettings.MotorPower.HIGH){
            packedSettings = MathUtility.setBit(packedSettings,4, true);
            packedSettings = MathUtility.setBit(packedSettings,5, true);
        }

        //Motor power hold - 6 bit.
        packedSettings = MathUtility.setBit(packedSettings,6, settings.getPowerHold());

        //Motor power type - 7 bit.
        packedSettings = MathUtility.setBit(packedSettings,7, settings.getMotorType() == DeviceSettings.MotorType.CORELESS);
        // packedSettings uses only bits 0-7, so "%02x" always gives two lowercase hex digits,
        // which getBarrelSettings parses back with radix 16. Example: SEC30 (1) + FULL (bit 2, 4)
        // + LOW (bit 4, 16) + power hold (bit 6, 64) + CORELESS (bit 7, 128) = 213, stored as "d5".
        contentValues.put(AUTO_CONNCETION_TIME, String.format("%02x",packedSettings));

        //Updating barel door latch time information.
        int latchVal = 0;
        // Inverse of the decimal mapping in getBarrelSettings; a LatchHoldTime matching none of
        // the four branches keeps the initial 0, which decodes as SEC1.
        if (settings.getLatchHoldTime() == DeviceSettings.LatchHoldTime.SEC1) latchVal = 0;
        else if (settings.getLatchHoldTime() == DeviceSettings.LatchHoldTime.SEC3) latchVal = 1;
        else if (settings.getLatchHoldTime() == DeviceSettings.LatchHoldTime.SEC6) latchVal = 2;
        else if (settings.getLatchHoldTime() == DeviceSettings.LatchHoldTime.HOLD) latchVal = 3;
        // Stored as decimal text, for example "3" for HOLD.
        contentValues.put(DOOR_LATCH_TIME, String.valueOf(latchVal));

        //Update barrel settings record.
        database.update(SETTINGS_TABLE_NAME, contentValues, BARREL_ID + " = ?", new String[]{String.valueOf(barrelID)});
        database.close();
    }

    //=========================================================================================================================
    //Updating barrel type and version in database.
    public void setBarrelTypeVersion(String barrelID, String type_version){
        // Sets the type_version text on every main row with this blu_id; getBarrelSettings later
        // picks UT_2 or UT_R from it.
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        //Updating barrel type & version.
        contentValues.put(BARREL_TYPE_VERSION, type_version);

        //Update barrel main information record.
        database.update(TABLE_NAME, contentValues, BARREL_ID + " = ?", new String[]{String.valueOf(barrelID)});
        database.close();
    }

    //=========================================================================================================================
    //Getting barrel type and version from database.
    public String getBarrelTypeVersion(String barrelID) {
        // Returns the type_version text of the barrel's main row, or the empty string when the
        // barrel has no row or the column is still NULL.
        HashMap<String, String> barrelSettings = new HashMap<String, String>();

        //Preparing query.
        final String MY_QUERY = "SELECT * FROM " + TABLE_NAME + " WHERE blu_id = ?";

        //Starting query.
        String typeVersionVal = "";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(MY_QUERY, new String[]{String.valueOf(barrelID)});
        cursor.moveToFirst();

        // The isNull check keeps the "" default for barrels created by addNewBarrel, which never
        // sets this column.
        if (cursor.getCount()>0){
            //Getting type and version.
            if (!cursor.isNull(5)) {
                typeVersionVal = cursor.getString(5);
            }
        }
        cursor.close();
        db.close();
        return typeVersionVal;
    }

    //=========================================================================================================================
    //Getting barrel adminity status.
    public boolean isBarrelAdmin(String barrelID) {
        // Reads admin_status from the barrel's main row; false when the barrel has no row.
        HashMap<String, String> barrelSettings = new HashMap<String, String>();
        boolean isAdmin = false;

        //Preparing query.
        final String MY_QUERY = "SELECT * FROM " + TABLE_NAME + " WHERE blu_id = ?";

        //Starting query.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(MY_QUERY, new String[]{String.valueOf(barrelID)});
        cursor.moveToFirst();

        if (cursor.getCount()>0){
            //Try to get adminity status.
            try {
                // Boolean.valueOf is true only for "true" ignoring case and false for any other
                // text or null, so the catch below is reached only if reading the column itself
                // throws.
                isAdmin = Boolean.valueOf(cursor.getString(6));
            }
            catch (Exception e){
                // The failure is logged and the method falls through to return false.
                DebugUtility.log("[Database.isBarrelAdmin] "+ e.toString());
            }
        }
        cursor.close();
        db.close();
        return isAdmin;
    }

    //Updating barrel adminity status.
    public void setBarrelAdminityStatus(String barrelID, boolean admin_status){
        // Writes "true" or "false" through String.valueOf, the text isBarrelAdmin expects.
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        //Updating barrel's admin status.
        contentValues.put(BARREL_ADMINTY_STATUS, String.valueOf(admin_status));
        //Update barrel main information record.
        database.update(TABLE_NAME, contentValues, BARREL_ID + " = ?", new String[]{String.valueOf(barrelID)});
        database.close();
    }

    //=========================================================================================================================
    //Getting barrel main information from database.
    public HashMap<String, String> getBarrelDetailsBLUID(String barrelID) {
        //Creating final result variable.
        HashMap<String, String> barrelDetails = new HashMap<String, String>();

        //Preparing query.
        final String MY_QUERY = "SELECT * FROM " + TABLE_NAME + " WHERE blu_id = ?";

        //Starting query.
        SQLiteDatabase db = this.getReadableDatabase();
        // Returns blu_id, name, tag and counter of the barrel's main row under those column names;
        // type_version and admin_status are left out, and an unknown barrel yields an empty map.
        Cursor cursor = db.rawQuery(MY_QUERY, new String[]{String.valueOf(barrelID)});
        cursor.moveToFirst();

        if (cursor.getCount()>0){
            barrelDetails.put("blu_id", cursor.getString(1));
            barrelDetails.put("name", cursor.getString(2));
            barrelDetails.put("tag", cursor.getString(3));
            barrelDetails.put("counter", cursor.getString(4));
        }
        cursor.close();
        db.close();
        return barrelDetails;
    }

    //Getting sign if tag is free in Barrels list. Return false if tag used. Return true if tag is free so we can add Barrel with this tag.
    public boolean isBarrelTagFree(String barrelTag) {
        // True when no main row uses the tag, false when at least one does; SQLite's default text
        // comparison makes the match case-sensitive.
        HashMap<String, String> barrelDetails = new HashMap<String, String>();

        //Preparing query.
        final String MY_QUERY = "SELECT * FROM " + TABLE_NAME + " WHERE tag = ?";

        //Starting query.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(MY_QUERY, new String[]{String.valueOf(barrelTag)});
        cursor.moveToFirst();

        //Reading cursor information and changing result variable if tag is free in Barrels list.
        if (cursor.getCount()>0){
            cursor.close();
            db.close();
            return false;
        }else {
            cursor.close();
            db.close();
            return true;
        }
    }

    //Getting sign if barrel exist in saved Barrels list. Return true if barrel exist in list.
    public boolean isBarrelIDRecorded(String barrelID) {
        // True when at least one main row has this blu_id; the settings, user and OTP tables are
        // not consulted.
        HashMap<String, String> barrelDetails = new HashMap<String, String>();

        //Preparing query.
        final String MY_QUERY = "SELECT * FROM " + TABLE_NAME + " WHERE blu_id = ?";

        //Starting query.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(MY_QUERY, new String[]{String.valueOf(barrelID)});
        cursor.moveToFirst();

        //Reading cursor information and changing result variable.
        if (cursor.getCount()>0){
            cursor.close();
            db.close();
            return true;
        }else {
            cursor.close();
            db.close();
            return false;
        }
    }

    //=========================================================================================================================
    //Getting barrel tag info from database.
    public String getBarrelTagByID(String barrelID) {
        // Returns the tag column (index 3) of the barrel's main row, or the empty string when
        // there is no row.
        HashMap<String, String> barrelDetails = new HashMap<String, String>();

        //Preparing query.
        final String MY_QUERY = "SELECT * FROM " + TABLE_NAME + " WHERE blu_id = ?";

        //Starting query.
        String barrelTag = "";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(MY_QUERY, new String[]{String.valueOf(barrelID)});
        cursor.moveToFirst();

        if (cursor.getCount()>0){
            //Getting barrel tag.
            barrelTag = cursor.getString(3);
        }
        cursor.close();
        db.close();
        return barrelTag;
    }

    //Updating barrel tag in database.
    public void updateBarrelTag(String barrelID, String barrelTag){
        // Changes only the tag column; whether another barrel already uses the tag is a separate
        // question answered by isBarrelTagFree.
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        //Updating barrel tag.
        contentValues.put(BARREL_TAG, barrelTag);

        //Update barrel main information record.
        database.update(TABLE_NAME, contentValues, BARREL_ID + " = ?", new String[]{String.valueOf(barrelID)});
        database.close();
    }

    //=========================================================================================================================
    //Get connected Barrel user name.
    public String getDeviceUserName(String barrelID, String userID) {
        //Preparing query.
        final String MY_QUERY = "SELECT * FROM " + USER_TAGS_TABLE_NAME + " WHERE blu_id=?"
                + " AND "
                + USER_NUMB + "=?";

        // Looks up a user row by barrel id and user number: the userID argument is matched against
        // the user_numb column, not user_id, and column 3 (user_tag) is returned.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(MY_QUERY, new String[]{String.valueOf(barrelID), String.valueOf(userID)});
        cursor.moveToFirst();

        // "NAN" is returned when no user row matches.
        String barrelUserName = "NAN";
        if (cursor.getCount()>0){
            barrelUserName = cursor.getString(3);
        }
        cursor.close();
        db.close();
        return barrelUserName;
    }

    //Get connected Barrel user counter.
    public String getDeviceUserCounter(String barrelID, String userID) {
        //Preparing query.
        final String MY_QUERY = "SELECT * FROM " + USER_TAGS_TABLE_NAME + " WHERE blu_id=?"
                + " AND "
                + USER_NUMB + "=?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(MY_QUERY, new String[]{String.valueOf(barrelID), String.valueOf(userID)});
        cursor.moveToFirst();

        // "0" is returned when no row matches; otherwise column 4, user_counter, as stored text.
        String barrelUserCounter = "0";
        if (cursor.getCount()>0){
            barrelUserCounter = cursor.getString(4);
        }
        cursor.close();
        db.close();
        return barrelUserCounter;
    }

    //Adding users if it was connected to barrel and was not logged in database.
    public boolean addDeviceUser(String barrelID, String userID, String userNumb, String userName, String userCounter){
        //Preparing query.
        final String MY_QUERY = "SELECT * FROM " + USER_TAGS_TABLE_NAME + " WHERE blu_id=?"
                + " AND "
                + USER_NUMB + "=?";

        // Keyed on barrel id plus user number: returns true after inserting a new row, or false
        // when a row already exists, in which case only a differing user_id is rewritten and the
        // stored name and counter stay unchanged.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(MY_QUERY, new String[]{String.valueOf(barrelID), String.valueOf(userNumb)});
        cursor.moveToFirst();

        if (cursor.getCount()>0){
            DebugUtility.log("userId:" + userID + " userNumb:" + userNumb+" Already exist!");
            cursor.moveToFirst();



            // Read by column name rather than position to get the stored user_id of the matched
            // row.
            String userIDdevice =  cursor.getString(cursor.getColumnIndex(USER_ID));

            //Updating stored user ID if it differs.
            if(!userIDdevice.equals(userID))
            {
                DebugUtility.log("userId:" + userID + " userNumb:" + userNumb+" UPDATING USER ID!");
                SQLiteDatabase database = this.getWritableDatabase();
                ContentValues contentValues = new ContentValues();

                contentValues.put(USER_ID, userID);

                // The update uses the same barrel id and user number pair as the lookup, so every
                // row with that pair gets the new user_id; the returned row count is only logged.
                int result = database.update(USER_TAGS_TABLE_NAME, contentValues,
                        BARREL_ID+" =? AND " + USER_NUMB+" =?",
                        new String[] { barrelID, userNumb });
                DebugUtility.log("result : "+String.valueOf(result));
                database.close();
            }

            cursor.close();
            db.close();
            return  false;
        }
        else {
            DebugUtility.log("New user added! userId:" + userID + " userNumb:" + userNumb);
            SQLiteDatabase database = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();

            contentValues.put(BARREL_ID, barrelID);
            contentValues.put(USER_ID, userID);
            contentValues.put(USER_NUMB, userNumb);
            contentValues.put(USER_TAG, userName);
            contentValues.put(USER_COUNTER, userCounter);

            // A new row gets all five given fields; user_time_settings stays NULL.
            database.insert(USER_TAGS_TABLE_NAME, null, contentValues);
            database.close();
            cursor.close();
            db.close();
            return true;
        }
    }

    //Updating Barrel user name in database.
    public void updateDeviceUserName(String barrelID, String userID, String userNumb, String userTag){
        //Preparing query.
        final String MY_QUERY = "SELECT * FROM " + USER_TAGS_TABLE_NAME + " WHERE blu_id=?"
                + " AND "
                + USER_NUMB + "=?" + " AND "
                + USER_ID + "=?";

        // Changes user_tag only when a row matches barrel id, user number and user id together;
        // with no such row nothing is written and no row is created.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(MY_QUERY, new String[]{String.valueOf(barrelID), String.valueOf(userNumb), String.valueOf(userID)});
        cursor.moveToFirst();

        if (cursor.getCount()>0){
            SQLiteDatabase database = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();

            //Updating barrel user tag.
            contentValues.put(USER_TAG, userTag);

            //Updating table if exist
            int result = database.update(USER_TAGS_TABLE_NAME, contentValues, BARREL_ID+" =? AND " + USER_NUMB+" =? AND " + USER_ID+" =?",
                    new String[] { barrelID, userNumb, userID });
            DebugUtility.log("result : "+String.valueOf(result));
            database.close();

        }

        cursor.close();
        db.close();
    }

    //Updating Barrel user counter in database.
    public void updateDeviceUserCounter(String barrelID, String userID, String userNumb, String userCounter){
        //Preparing query.
        final String MY_QUERY = "SELECT * FROM " + USER_TAGS_TABLE_NAME + " WHERE blu_id=?"
                + " AND "
                + USER_NUMB + "=?" + " AND "
                + USER_ID + "=?";

        // Same three-key match as updateDeviceUserName, applied to user_counter; the counter text
        // is stored as given.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(MY_QUERY, new String[]{String.valueOf(barrelID), String.valueOf(userNumb), String.valueOf(userID)});
        cursor.moveToFirst();

        if (cursor.getCount()>0){
            DebugUtility.log(">>>>>>>>>>>> updated");
            SQLiteDatabase database = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            //Updating barrel user counter.
            contentValues.put(USER_COUNTER, userCounter);

            //Updating table if exist
            int result = database.update(USER_TAGS_TABLE_NAME, contentValues, BARREL_ID+" =? AND " + USER_NUMB+" =? AND " + USER_ID+" =?",
                    new String[] { barrelID, userNumb, userID });
            DebugUtility.log("result : "+String.valueOf(result));
            database.close();
        }

        cursor.close();
        db.close();
    }

    //=========================================================================================================================
    //Getting list of barrel users from database.
    public ArrayList<HashMap<String, String>> getAllUsers(String barrelID) {
        //Preparing query.
        final String MY_QUERY = "SELECT * FROM " + USER_TAGS_TABLE_NAME + " WHERE blu_id=?";

        // Returns one map per user row of the barrel, keyed by column name (blu_id, user_id,
        // user_numb, user_tag, user_counter, user_time_settings); the do-while runs only after
        // moveToFirst finds a row, so a barrel without users gives an empty list.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(MY_QUERY, new String[]{String.valueOf(barrelID)});
        ArrayList<HashMap<String, String>> usersList = new ArrayList<HashMap<String, String>>();

        //Reading users list from cursor.
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> map = new HashMap<String, String>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    map.put(cursor.getColumnName(i), cursor.getString(i));
                }
                usersList.add(map);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return usersList;
    }

    //Removing Barrel user from database.
    public void deleteUser(String barrelID, String userID, String userNumb)
    {
        // Deletes rows matching all three keys; a row with the same barrel id and number but
        // another user_id is kept.
        SQLiteDatabase db = this.getReadableDatabase();
        db.delete(USER_TAGS_TABLE_NAME, BARREL_ID+"=?" + " AND " + USER_NUMB+"=?" + " AND " + USER_ID+"=?",
                new String[]{String.valueOf(barrelID), String.valueOf(userNumb), String.valueOf(userID)});
    }

    //Removing all saved barrel users.
    public void deleteAllUsers(String barrelID)
    {
        // Removes every user row of the barrel; its main, settings and OTP rows stay.
        SQLiteDatabase db = this.getReadableDatabase();
        db.delete(USER_TAGS_TABLE_NAME, BARREL_ID+" =?", new String[]{String.valueOf(barrelID)});
    }

    //=========================================================================================================================
    //Updating lcok counter.
    public void updateCounter(String barrelID, String newCounterValue){
        // Overwrites the counter text of the barrel's main row with the new value; no numeric
        // check is made, and nothing changes if the barrel has no row.
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(BARREL_COUNTER, newCounterValue);

        //Updating barrel main information.
        database.update(TABLE_NAME, contentValues, BARREL_ID + " = ?", new String[]{String.valueOf(barrelID)});
        database.close();
    }

    //=========================================================================================================================
    //Getting all barrels saved in database.
    public ArrayList<HashMap<String, String>> getAllUtopics() {
        // Returns every main row as a map keyed by column name, key_id and type_version included;
        // settings, users and OTP rows are not joined in.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME, null);
        ArrayList<HashMap<String, String>> utopicList = new ArrayList<HashMap<String, String>>();

        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> map = new HashMap<String, String>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    map.put(cursor.getColumnName(i), cursor.getString(i));
                }
                utopicList.add(map);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return utopicList;
    }

    //=========================================================================================================================
    //Removing barrel info, settings, users and OTP records from database.
    public void deleteDevice(String barrelID)
    {
        // Deletes by blu_id from the main, settings, user and OTP tables in turn with the same
        // clause and arguments; each delete stands alone, so an id missing from one table removes
        // nothing there.
        SQLiteDatabase db = this.getReadableDatabase();
        String whereClause = BARREL_ID+" =?";
        String[] whereArgs = new String[]{String.valueOf(barrelID)};

        db.delete(TABLE_NAME, whereClause, whereArgs);
        db.delete(SETTINGS_TABLE_NAME, whereClause, whereArgs);
        db.delete(USER_TAGS_TABLE_NAME, whereClause, whereArgs);
        db.delete(OTP_TABLE_NAME, whereClause, whereArgs);
    }

    //=========================================================================================================================
    //Updating database method.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //Checking if app has OTP table and recreating it if not available.
        if (!isTableExists(db, OTP_TABLE_NAME)){
            //Creating OTP table.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + OTP_TABLE_NAME + "(" +
                    TAGUSER + " TEXT," +
                    OTPCODE + " TEXT," +
                    USERSTART+ " TEXT," +
                    USEREND + " TEXT," +
                    CREATIONDATE + " TEXT," +
                    BARREL_ID + " TEXT)");
        }

        // onUpgrade runs the same steps for any old version and drops nothing. Where the OTP table
        // lacks blu_id, the column is added with NULL for existing rows, so those rows never match
        // the blu_id = ? lookups in getOtpRecords and insertOtp.
        if (!existsColumnInTable(db, OTP_TABLE_NAME, BARREL_ID)) {
            db.execSQL("ALTER TABLE " + OTP_TABLE_NAME + " ADD COLUMN " + BARREL_ID + " TEXT DEFAULT NULL ");
        }
    }

    boolean isFieldExist(SQLiteDatabase db, String tableName, String fieldName) {
        return db.rawQuery("PRAGMA table_info(" + tableName + ")", null).getColumnIndex(fieldName) != -1;
    }

    /**
     * Reports whether the table has the named column via a LIMIT 0 query: no rows come back, but
     * the cursor still lists the table's column names. Any exception, such as a missing table,
     * counts as not found, and the finally block closes the cursor whenever one was opened.
     */
    private boolean existsColumnInTable(SQLiteDatabase inDatabase, String inTable, String columnToCheck) {
        Cursor mCursor = null;
        try {
            // Query 1 row
            mCursor = inDatabase.rawQuery("SELECT * FROM " + inTable + " LIMIT 0", null);

            // getColumnIndex() gives us the index (0 to ...) of the column - otherwise we get a -1
            if (mCursor.getColumnIndex(columnToCheck) != -1)
                return true;
            else
                return false;

        } catch (Exception Exp) {
            return false;
        } finally {
            if (mCursor != null) mCursor.close();
        }
    }

    //=========================================================================================================================
    //Checking if database has data table.
    public boolean isTableExists(SQLiteDatabase inDatabase, String tableName) {
        // Looks the name up in sqlite_master; the name is placed inside single quotes in the SQL
        // text rather than bound as an argument, and the caller here passes a fixed table
        // constant.
        boolean isExist = false;
        Cursor cursor = inDatabase.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + tableName + "'", null);
        // A matching table yields at least one row, so any count above zero means the table
        // exists.
        if(cursor!=null) {
            if(cursor.getCount()>0) {
                isExist = true;
            }
            cursor.close();
        }
        return isExist;
    }
}
