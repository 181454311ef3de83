/*
 * Builds the 19-byte command frame sent to a lock. Device settings are packed into flag bits of
 * the stored device id. A per-device key is derived from the master key by running the 32-bit
 * shift-register cipher backwards twice. A word holding the operation, latch hold time and counter
 * is then encrypted with that derived key. The public encrypt call runs normalKeygen, then
 * afterNormalKeygen, then the hex text reshuffle and framing, and all intermediate words live in
 * shared instance fields, so concurrent calls on one instance would overwrite each other's values.
 */
package com.velvevex.smartlock.UtopicApi;

import java.util.StringTokenizer;

public class Encryption {

    /**
     * Lookup table of the nonlinear function: bit n of this 32-bit constant is the output for the
     * 5-bit tap value n (0..31) built in the cipher loops.
     */
    private long NFL = 0x3a5c742e;
    /**
     * Master key halves parsed in the constructor; they are not changed afterwards and are copied
     * into KEYH/KEYL before each key-derivation step.
     */
    private long KEY_HIGH = 0;
    private long KEY_LOW = 0;

    private long SEED = 0;

    /**
     * Device id; bits 24..27 are rewritten from the settings on every public encrypt call, so
     * earlier calls leave no trace in them.
     */
    private long CID = 0;
    /**
     * Shared 32-bit working word: the key-derivation input in normalKeygen, then the plaintext
     * command word in afterNormalKeygen.
     */
    private long CSR = 0;
    /**
     * Key actually read by the cipher loops: bits 0..31 come from KEYL and bits 32..63 from KEYH.
     */
    private long KEYL = 0;
    private long KEYH = 0;
    /**
     * The high half holds the encrypted command word, and the low half holds the byte-swapped id
     * with flag and action bits; both are printed as hex.
     */
    private long CWORDH = 0;
    private long CWORDL = 0;
    private long COUNTER = 0;

    private long CWORDLL = 0;

    /**
     * key must hold at least 16 hex digits: the first 8 become KEY_HIGH and the next 8 become
     * KEY_LOW; a shorter string throws StringIndexOutOfBoundsException and non-hex digits throw
     * NumberFormatException.
     */
    public Encryption(long id, String key) {
        CID = id;

        KEY_HIGH = Long.parseLong(key.substring(0, 8), 16);
        KEY_LOW = Long.parseLong(key.substring(8, 16), 16);
    }

    /**
     * counter supplies the low 16 bits of the command word, and the low four bits of operation
     * select action flags. The result is 0x3C, sixteen ASCII hex characters, the settings byte
     * from getSettingsByte2, and 0x3E.
     */
    public byte[] encrypt(long counter, long operation, DeviceSettings deviceSettings) {
        COUNTER = counter;

        // deviceType, motor direction, delayed lock, semiautolock/autolock, buzzer
        if (deviceSettings.getBuzzer()) {
            CID |= 0x1000000; //signal
        } else {
            CID &= 0xFEFFFFFFL;
        }
        if (deviceSettings.getMotorDirection() == DeviceSettings.MotorDirection.CCW) {
            CID |= 0x2000000;
        } else {
            CID &= 0xFDFFFFFFL;
        }
        if (!deviceSettings.getDelayedLock()) {
            CID &= 0xFBFFFFFFL;
        } else {
            CID |= 0x4000000;
        }
        // Bit 27 is set when automatic locking is off: the autolock flag decides this for UT_R,
        // and the semi-automatic flag decides it for every other type.
        if (deviceSettings.getDeviceType() == DeviceSettings.DeviceType.UT_R) {
            if (!deviceSettings.getAutolock()) {
                CID |= 0x8000000;
            } else {
                CID &= 0xF7FFFFFFL;
            }
        } else {
            if (!deviceSettings.getSemiAutoMode()) {
                CID |= 0x8000000;
            } else {
                CID &= 0xF7FFFFFFL;
            }
        }
        // The seed keeps the id and the four flag bits (bits 0..27), so any change to those
        // settings also changes the derived key.
        SEED = CID & 0x0FFFFFFF;

        // Must run before afterNormalKeygen, which encrypts with the KEYH/KEYL this call leaves
        // behind.
        normalKeygen();

        String res = afterNormalKeygen(operation, getSettingsByte1(deviceSettings));

        StringTokenizer tk = new StringTokenizer(res, ".");
        String code1 = tk.nextToken();
        String code2 = tk.nextToken();

        String s1 = code1.substring(0, 2);
        String s2 = code1.substring(2, 4);
        String s3 = code1.substring(4, 6);
        String s4 = code1.substring(6, 8);

        // The four byte pairs of the high word are reversed and the low word is appended, then
        // each pair of adjacent characters is swapped. Example: high 12345678 and low 9ABCDEF0
        // give 785634129ABCDEF0, then 87654321A9CBED0F.
        char[] chars = (s4 + s3 + s2 + s1 + code2).toCharArray();
        for (int i = 0; i < chars.length - 1; i += 2) {
            char temp = chars[i];
            chars[i] = chars[i + 1];
            chars[i + 1] = temp;
        }

        // Every character is an ASCII hex digit, so this gives exactly 16 bytes under an
        // ASCII-compatible default charset.
        byte[] bytes = new String(chars).getBytes();

        byte b1;
        byte b2;
        byte b3;
        byte b4;
        byte b5;
        byte b6;
        byte b7;
        byte b8;
        byte b9;
        byte b10;
        byte b11;
        byte b12;
        byte b13;
        byte b14;
        byte b15;
        byte b16;
        byte b17;
        b1 = 0x3C;
        b2 = bytes[0];
        b3 = bytes[1];
        b4 = bytes[2];
        b5 = bytes[3];
        b6 = bytes[4];
        b7 = bytes[5];
        b8 = bytes[6];
        b9 = bytes[7];
        b10 = bytes[8];
        b11 = bytes[9];
        b12 = bytes[10];
        b13 = bytes[11];
        b14 = bytes[12];
        b15 = bytes[13];
        b16 = bytes[14];
        b17 = bytes[15];

        // Values 128..255 become negative bytes but keep the same bit pattern.
        byte b18 = (byte) (getSettingsByte2(deviceSettings));
        byte b19 = 0x3E;

        return new byte[]{b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16, b17, b18, b19};
    }


    // Algorithm for data encryption
    private long encrypt(long cword) {
        // Runs 528 rounds (4*4*33) of a 32-bit nonlinear feedback shift register: each round
        // computes one new bit and shifts it in at bit 31 while the word moves right. With input
        // confined to 32 bits, the output stays within 32 bits.
        long cword_new = 0, NF_in = 0, key_bit;


        for (long rounds = 0; rounds < (4 * 4 * 33); rounds++) {
            // key selection
            key_bit = rounds & ((1 << 6) - 1);

            // rounds & 63 walks the 64 key bits in order, wrapping every 64 rounds; indexes 32..63
            // read KEYH.
            if (key_bit < 32) {
                key_bit = bitRead(KEYL, key_bit);
            } else {
                key_bit -= 32L;
                key_bit = bitRead(KEYH, key_bit);
            }

            // Calculate NFL input
            NF_in = bitRead(cword, 1);
            // The five tap bits form an index 0..31 into NFL; for example, taps 1 and 31 set give
            // 1 + 16 = 17.
            NF_in += 2 * bitRead(cword, 9);
            NF_in += 4 * bitRead(cword, 20);
            NF_in += 8 * bitRead(cword, 26);
            NF_in += 16 * bitRead(cword, 31);

            // calculate new bit
            cword_new = bitRead(cword, 0) ^ bitRead(cword, 16) ^ bitRead(NFL, NF_in) ^ key_bit;

            // shift contents
            cword = (cword >> 1) ^ (cword_new << 31);
        }

        return cword;
    }

    // Algorithm for decryption of data
    private long decrypt(long cword) {
        // Undoes encrypt under the same key: rounds run in reverse, shifting left and inserting
        // the recovered bit at bit 0, with every tap one position lower. Bits above 31 of the long
        // accumulate, but later code reads only bits 0..31 through bitRead.
        long cword_new = 0, NF_in = 0, key_bit;


        for (long rounds = 0; rounds < (4 * 4 * 33); rounds++) {
            // key selection
            key_bit = (15 - rounds) & ((1 << 6) - 1);

            // The key index starts at 15 and counts down mod 64, mirroring encrypt, whose last
            // round 527 used 527 & 63 = 15.
            if (key_bit < 32L) {
                key_bit = bitRead(KEYL, key_bit);
            } else {

                key_bit -= 32L;

                key_bit = bitRead(KEYH, key_bit);
            }

            // Calculate NFL input
            NF_in = bitRead(cword, 0);
            NF_in += 2 * bitRead(cword, 8);
            NF_in += 4 * bitRead(cword, 19);
            NF_in += 8 * bitRead(cword, 25);
            NF_in += 16 * bitRead(cword, 30);

            // calculate new bit
            cword_new = bitRead(cword, 31) ^ bitRead(cword, 15) ^ bitRead(NFL, NF_in) ^ key_bit;

            // shift contents
            cword = (cword << 1) ^ cword_new;
        }

        return cword;
    }

    private void normalKeygen() {

        // generate key
        CSR = SEED;
        // The first derivation input is the seed with bit 29 set; decrypting it under the master
        // key yields the low half of the derived key.
        CSR |= 0x20000000;

        KEYH = KEY_HIGH;
        KEYL = KEY_LOW;

        CWORDH = decrypt(CSR);

        CSR = SEED;
        // The second input sets bits 29 and 30 instead and yields the high half.
        CSR |= 0x60000000;

        KEYH = KEY_HIGH;
        KEYL = KEY_LOW;

        // KEYH must be computed before KEYL is overwritten, since this decrypt still reads the
        // master KEYL.
        KEYH = decrypt(CSR);
        KEYL = CWORDH;

    }

    private String afterNormalKeygen(long action, int latchHoldTime) {
        // Byte-swaps the id into the low word: id bits 0..7 go to 24..31, 8..15 to 16..23, 16..23
        // to 8..15, and the flag nibble 24..27 to bits 0..3, which leaves bits 4..7 free for the
        // action flags.
        CWORDL = ((CID << 24) & 0xFF000000L);
        CWORDL |= ((CID << 8) & 0xFF0000);
        CWORDL |= ((CID >> 8) & 0xFF00);
        CWORDL |= ((CID >> 24) & 0xF);

        // The command word packs id bits 0..7 into bits 16..23 and id bits 8..9 into bits 24..25;
        // latch time takes bits 26..27, action bits 28..31, and the counter bits 0..15.
        CSR = ((CID << 16) & 0xFF0000);
        CSR = ((CID << 16) & 0x3000000) | CSR;

        // Each action bit is mirrored in both words; for example, action 0x01 sets 0x20 in CWORDL
        // and bit 29 in CSR, and 0x02 maps to 0x80 and bit 31.
        if ((action & 0x01L) == 0x01L) {
            CWORDL |= 0x00000020;
            CSR |= 0x20000000;
        }
        if (((action & 0x02L) == 0x02L)) {
            CWORDL |= 0x00000080;
            CSR |= 0x80000000L;
        }

        if (((action & 0x04L) == 0x04L)) {
            CWORDL |= 0x00000010;
            CSR |= 0x10000000;
        }

        if (((action & 0x08L) == 0x08L)) {
            CWORDL |= 0x00000040;
            CSR |= 0x40000000;
        }

        // latchHoldTime 0..3 is written as a two-bit value with its low bit at 26 and its high bit
        // at 27; a value of 0 sets neither.
        if (latchHoldTime == 0x03) {
            CSR |= 0x04000000;
            CSR |= 0x08000000;        // latch hold time
        } else if (latchHoldTime == 0x02) {
            CSR |= 0x08000000;        // latch hold time
        } else if (latchHoldTime == 0x01) {
            CSR |= 0x04000000;        // latch hold time
        }

        // Only the low 16 bits of the counter are used, so counters that differ by 65536 give the
        // same word.
        CSR |= (COUNTER & 0x0000FF00); // counter
        CSR |= (COUNTER & 0x000000FF); // counter

        CWORDH = encrypt(CSR);

        String result;
        // The int casts keep the low 32 bits, so each half prints as exactly eight uppercase hex
        // digits, including values with bit 31 set.
        int cwordHigh = (int) (CWORDH);
        int cwordLow = (int) (CWORDL);
        result = String.format("%08X", cwordHigh) + ".";
        result += String.format("%08X", cwordLow);

        return result;
    }


    /**
     * Maps latch hold time to 0..3: SEC1 gives 0, SEC3 gives 1, SEC6 gives 2 and HOLD gives 3; any
     * other value also gives 0.
     */
    private int getSettingsByte1(DeviceSettings deviceSettings) {
        int settings1 = 0;
        if (deviceSettings.getLatchHoldTime() != DeviceSettings.LatchHoldTime.SEC1) {
            if (deviceSettings.getLatchHoldTime() == DeviceSettings.LatchHoldTime.SEC3) {
                settings1 = 1;
            } else if (deviceSettings.getLatchHoldTime() == DeviceSettings.LatchHoldTime.SEC6) {
                settings1 = 2;
            } else if (deviceSettings.getLatchHoldTime() == DeviceSettings.LatchHoldTime.HOLD) {
                settings1 = 3;
            }
        }

        return settings1;
    }

    /**
     * Builds the trailing settings byte: bits 0..1 hold auto-lock time (SEC15 is 0, up to SEC60 at
     * 3), bit 2 full auto-lock, bit 3 autolock (UT_2 only), bits 4..5 motor power (VERYLOW 0 up to
     * HIGH 3), bit 6 power hold and bit 7 coreless motor. Because it starts from 0, a setting that
     * matches no branch leaves its bits clear.
     */
    private int getSettingsByte2(DeviceSettings deviceSettings) {

        int settings2 = 0;

        if (deviceSettings.getAutolockTime() == DeviceSettings.AutoLockTime.SEC15) {
            settings2 = setBit(settings2, 0, false);
            settings2 = setBit(settings2, 1, false);
        } else if (deviceSettings.getAutolockTime() == DeviceSettings.AutoLockTime.SEC30) {
            settings2 = setBit(settings2, 0, true);
            settings2 = setBit(settings2, 1, false);
        } else if (deviceSettings.getAutolockTime() == DeviceSettings.AutoLockTime.SEC45) {
            settings2 = setBit(settings2, 0, false);
            settings2 = setBit(settings2, 1, true);
        } else if (deviceSettings.getAutolockTime() == DeviceSettings.AutoLockTime.SEC60) {
            settings2 = setBit(settings2, 0, true);
            settings2 = setBit(settings2, 1, true);
        }

        if (deviceSettings.getAutolockType() == DeviceSettings.AutoLockType.SINGLE) {
            settings2 = setBit(settings2, 2, false);
        } else if (deviceSettings.getAutolockType() == DeviceSettings.AutoLockType.FULL) {
            settings2 = setBit(settings2, 2, true);
        }

        if (deviceSettings.getDeviceType() == DeviceSettings.DeviceType.UT_2) {
            if (deviceSettings.getAutolock()) {
                settings2 = setBit(settings2, 3, true);
            } else {
                settings2 = setBit(settings2, 3, false);
            }
        }


        if (deviceSettings.getMotorPower() == DeviceSettings.MotorPower.VERYLOW) {
            settings2 = setBit(settings2, 4, false);
            settings2 = setBit(settings2, 5, false);
        } else if (deviceSettings.getMotorPower() == DeviceSettings.MotorPower.LOW) {
            settings2 = setBit(settings2, 4, true);
            settings2 = setBit(settings2, 5, false);
        } else if (deviceSettings.getMotorPower() == DeviceSettings.MotorPower.MODERATE) {
            settings2 = setBit(settings2, 4, false);
            settings2 = setBit(settings2, 5, true);
        } else if (deviceSettings.getMotorPower() == DeviceSettings.MotorPower.HIGH) {
            settings2 = setBit(settings2, 4, true);
            settings2 = setBit(settings2, 5, true);
        }

        settings2 = setBit(settings2, 6, deviceSettings.getPowerHold());

        if (deviceSettings.getMotorType() == DeviceSettings.MotorType.NORMAL) {
            settings2 = setBit(settings2, 7, false);
        } else if (deviceSettings.getMotorType() == DeviceSettings.MotorType.CORELESS) {
            settings2 = setBit(settings2, 7, true);
        }

        return settings2;
    }

    /**
     * pos is cast to int, and Java uses only the low 6 bits of a long shift count, so positions
     * 0..63 are the meaningful range.
     */
    private static long bitRead(long value, long pos) {
        return ((value) >> (int) (pos)) & 1L;
    }

    private static int setBit(int myByte, int pos, boolean value) {
        if (value) {
            return myByte | (1 << pos);
        } else {
            return myByte & ~(1 << pos);
        }
    }
}
