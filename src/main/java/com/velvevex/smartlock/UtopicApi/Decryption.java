/*
 * Turns a stored device key string into key text using one of two layouts. In the first,
 * characters 1 to 16 are copied unchanged. In the second, the string is parsed as hex pairs: a
 * mask byte followed by eight key bytes, each of which is XORed with the mask.
 */
package com.velvevex.smartlock.UtopicApi;

public class Decryption {

    public static String decryptDeviceKey(String secureKey){
        char[] chars = secureKey.toCharArray();
        String secure = secureKey;
        boolean afterUpdate = secure.contains("");
        String key = "";
        if(!afterUpdate){
            // Copies indices 1 to 16, so the input needs at least 17 characters.
            for(int i = 1; i < 17; i++){
                key+=chars[i];
            }
        }
        else{
            int xorMask;
            int[] keyBytes = new int[8];
            // Characters 2 and 3 hold the mask and characters 4 to 19 hold the eight bytes. For
            // example, a mask of "0F" and a pair "A5" give 0xA5 ^ 0x0F = 0xAA.
            int position = 2;
            String hexPair = String.valueOf(chars[position]) + String.valueOf(chars[position + 1]);

            xorMask = Integer.parseInt(hexPair,16);
            position +=2;
            for(int i = 0; i < keyBytes.length; i++){
                hexPair = String.valueOf(chars[position ]) + String.valueOf(chars[position + 1]);
                keyBytes[i] = Integer.parseInt(hexPair,16);
                position +=  2;
            }
            // Each key byte is XOR-masked with the first hex byte
            for(int i = 0; i < keyBytes.length; i++){
                keyBytes[i] ^= xorMask;
            }

            for(int i = 0; i < keyBytes.length; i++){
                key +=String.format("", keyBytes[i]);
            }
        }

        return key;
    }

}
