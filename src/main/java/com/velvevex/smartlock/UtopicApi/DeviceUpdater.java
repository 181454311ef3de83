/*
 * Builds the binary frames used for flash operations during an update: stop, read, erase, write
 * and verify. Each builder lays out STX, a command byte, a 24-bit address with the low byte first,
 * a size byte, and then the length, page or data. It then appends a 16-bit CRC over everything
 * after STX, low byte first, and closes with ETX. Values are gathered as Integers and converted by
 * toByteArray. The methods are static and share no state, and the order in which frames are sent
 * is left to the caller.
 */
package com.velvevex.smartlock.UtopicApi;

import java.util.ArrayList;
import java.util.List;

public class DeviceUpdater {


    /**
     * Start and end markers placed around every frame.
     */
    public static final int STX = 15;
    public static final int ETX = 4;
    public static final int DLE = 5;

    public static final int EraseAdress_1 = 0x07FC0;
    public static final int EraseAdress_2 = 0x43C0;

    public static byte[] stopUpdateMode() {

        ArrayList<Integer> res = new ArrayList<>();
        res.add(STX);
        // Command 0 with a zero address and zero length; the frame is 11 bytes once the CRC and
        // ETX are added.
        res.add(0);
        res.add(0);
        res.add(0x00);
        res.add(0x00);

        // In every builder this byte is one more than the count of values before the CRC: 9 for
        // the 8-value frames, 8 for erase and bytes.length + 8 for write.
        res.add(0x09);
        res.add(0);
        res.add(0);

        // The copy drops only STX, so the CRC covers the command, address, size and payload but
        // not the start marker.
        ArrayList<Integer> crcList = new ArrayList<>(res);

        crcList.remove(0);
        int[] crcData = arrayListToIntArray(crcList);

        long crc = CrcCalculator.crc_calculate(crcData);
        // The low CRC byte goes first, so 0xABCD is sent as 0xCD and then 0xAB.
        long crcFirstByte = crc & 0xFF;
        long crcLastByte = (crc >> 8) & 0xFF;

        res.add((int) crcFirstByte);
        res.add((int) crcLastByte);

        res.add(ETX);
        return toByteArray(res);
    }

    public static byte[] readFlashMemory(int address, int dataLen) {

        ArrayList<Integer> res = new ArrayList<>();
        res.add(STX);
        res.add(0x01);
        res.add(address & 0xff);
        res.add((address >> 8) & 0xff);
        res.add((address >> 16) & 0xff);

        res.add(0x09);
        // dataLen is sent as two bytes, low first, so values above 0xFFFF lose their high bits.
        res.add(dataLen & 0xff);
        res.add((dataLen >> 8) & 0xff);

        ArrayList<Integer> crcList = new ArrayList<>(res);

        crcList.remove(0);
        int[] crcData = arrayListToIntArray(crcList);

        long crc = CrcCalculator.crc_calculate(crcData);
        long crcFirstByte = crc & 0xFF;
        long crcLastByte = (crc >> 8) & 0xFF;

        res.add((int) crcFirstByte);
        res.add((int) crcLastByte);

        res.add(ETX);
        return toByteArray(res);
    }

    public static byte[] eraseFlashMemory(int address, int page) {

        ArrayList<Integer> res = new ArrayList<>();
        res.add(STX);
        res.add(0x03);
        res.add(address & 0xff);
        res.add((address >> 8) & 0xff);
        res.add((address >> 16) & 0xff);

        res.add(0x08);
        // Only the low byte of page is sent.
        res.add(page & 0xff);

        ArrayList<Integer> crcList = new ArrayList<>(res);

        crcList.remove(0);
        int[] crcData = arrayListToIntArray(crcList);

        long crc = CrcCalculator.crc_calculate(crcData);
        long crcFirstByte = crc & 0xFF;
        long crcLastByte = (crc >> 8) & 0xFF;

        res.add((int) crcFirstByte);
        res.add((int) crcLastByte);

        res.add(ETX);
        return toByteArray(res);

    }

    public static byte[] writeFlashMemory(int address, int dataLen, byte[] bytes) {

        ArrayList<Integer> res = new ArrayList<>();

        int uzunluk = bytes.length + 8;
        res.add(STX);
        res.add(0x02);
        res.add(address & 0xff);
        res.add((address >> 8) & 0xff);
        res.add((address >> 16) & 0xff);

        res.add(uzunluk);
        // Unlike read and verify, only the low byte of dataLen is sent here.
        res.add(dataLen & 0xff);

        for (int i = 0; i < bytes.length; i++) {
            // Each payload byte is widened to int with its sign kept, and toByteArray narrows it
            // back to the same byte.
            res.add((int) bytes[i]);
        }

        ArrayList<Integer> crcList = new ArrayList<>(res);

        crcList.remove(0);
        int[] crcData = arrayListToIntArray(crcList);

        long crc = CrcCalculator.crc_calculate(crcData);
        long crcFirstByte = crc & 0xFF;
        long crcLastByte = (crc >> 8) & 0xFF;

        res.add((int) crcFirstByte);
        res.add((int) crcLastByte);

        res.add(ETX);
        return toByteArray(res);

    }

    public static byte[] verifyFlashMemory(int address, int dataLen) {

        ArrayList<Integer> res = new ArrayList<>();

        res.add(STX);
        // The command byte here is the value of ETX, 4.
        res.add(ETX);
        res.add(address & 0xff);
        res.add((address >> 8) & 0xff);
        res.add((address >> 16) & 0xff);

        res.add(0x09);
        res.add(dataLen & 0xff);
        res.add((dataLen >> 8) & 0xff);

        ArrayList<Integer> crcList = new ArrayList<>(res);

        crcList.remove(0);
        int[] crcData = arrayListToIntArray(crcList);

        long crc = CrcCalculator.crc_calculate(crcData);
        long crcFirstByte = crc & 0xFF;
        long crcLastByte = (crc >> 8) & 0xFF;

        res.add((int) crcFirstByte);
        res.add((int) crcLastByte);

        res.add(ETX);
        return toByteArray(res);
    }

    public static byte[] toByteArray(List<Integer> res) {

        final int n = res.size();
        byte ret[] = new byte[n];
        for (int i = 0; i < n; i++) {
            // byteValue keeps the low 8 bits, so 0x1FF becomes (byte) 0xFF.
            ret[i] = res.get(i).byteValue();
        }
        return ret;
    }

    private static int[] arrayListToIntArray(ArrayList<Integer> crcList) {
        int[] values = new int[crcList.size()];
        for (int i = 0; i < crcList.size(); i++) {
            values[i] = crcList.get(i);
        }
        return values;
    }
}
