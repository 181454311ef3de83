/*
 * Computes a 16-bit table-driven CRC over a sequence of int values. The values are folded into the
 * static Crc accumulator, which is shared across calls, so crc_calculate must reset it first and
 * concurrent calls interfere.
 */
package com.velvevex.smartlock.UtopicApi;

class CrcCalculator {


    static final long[] crc_table = {};

    private static long Crc = 0;

    public static long crc_calculate(int[] data)
    {
        long result;
        Crc = crc_init();
        for(int i = 0; i < data.length; i++){
            crc_add(data[i]);
        }
        Crc = crc_finalize((int)Crc);
        result = Crc & 0xffff;
        return result;
    }

    public static long crc_init()
    {
        return 0;
    }

    public static void crc_add(long val) {
        Crc = (Crc << 8) ^ (crc_table[(int) (((val ^ (Crc >> 8)) & 0x000000ff) & 0xFF)]);
    }

    public static long crc_finalize(long crc) {
        return crc;
    }
}
