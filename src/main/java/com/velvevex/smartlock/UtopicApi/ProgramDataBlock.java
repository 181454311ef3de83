/*
 * Holds one program block and its load address: bytes are kept sign-extended in an int array (0xFF
 * stored as -1), converted back by GetByteData, and passed as those ints to CrcCalculator for the
 * block checksum.
 */
package com.velvevex.smartlock.UtopicApi;

class ProgramDataBlock {
    public int StartAddress = 0;
    public int[] DataByte;

    public ProgramDataBlock(int start, byte[] bytes) {
        DataByte = new int[bytes.length];
        for (int i = 0; i < DataByte.length; i++) {
            DataByte[i] = bytes[i];
        }

        StartAddress = start;
    }

    public byte[] GetByteData() {
        byte[] bytes = new byte[DataByte.length];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) DataByte[i];
        }

        return bytes;
    }

    public int getCrc() {
        long crc = CrcCalculator.crc_calculate(DataByte);

        return (int) crc;
    }
}
