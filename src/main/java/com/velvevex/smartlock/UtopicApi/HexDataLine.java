/*
 * Parses one Intel HEX text record: characters 1..2 give the data length, 3..6 the load address
 * and 7..8 the record type, and the data digits start at character 9.
 */
package com.velvevex.smartlock.UtopicApi;

class HexDataLine {
    public int DataByteLength = 0;
    public int StartAddress = 0;
    public String Data = "";
    public byte[] DataByte = new byte[16];
    public boolean isEnd = false;
    public String CheckSum = "";

    public HexDataLine(String source) {
        DataByteLength = Integer.parseInt(source.substring(1, 3), 16);
        StartAddress = Integer.parseInt(source.substring(3, 7), 16);
        Data = source.substring(9, 9 + DataByteLength * 2);
        // isEnd is true for any record type other than 00, not only for the end-of-file type.
        if (source.substring(7, 9).equals("00"))  // record type
        {
            isEnd = false;
        } else {
            isEnd = true;
        }

        for (int i = 0; i < DataByte.length; i++) {
            DataByte[i] = (byte) 255;
        }

        DataByte = hexStringToByteArray(Data);
    }

    /**
     * Converts pairs of hex digits to bytes, with Character.digit giving -1 for a non-hex
     * character. On an odd length the last lone digit is dropped, because the out-of-range
     * exception is caught and the already filled array is returned.
     */
    byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        try {
            for (int i = 0; i < len; i += 2) {
                data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                        + Character.digit(s.charAt(i + 1), 16));

            }
        } catch (Exception e) {
            return data;
        }
        return data;
    }
}
