package com.velvevex.smartlock.Database;

import android.content.Context;

import com.velvevex.smartlock.Utility.Globals;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.crypto.engines.AESFastEngine;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;
import org.spongycastle.util.Arrays;

/**
 * Encrypts strings with AES-256 in CBC mode into private app files. One key, made on first use and
 * kept in the file "myappkey", serves every data file.
 */
public class SecurityModule {

    /**
     * This function encrypts the data and writes into a file.
     */
    public static Boolean storedata(String _data, String _filename) {

        //generate or retrieve for the first time secret key
        SecretKey sKey = CreateOrRetrieveSecretKey();
        // Returns false when no key is available or the file is not written. The ".ser" suffix
        // is added here and in getdata, so callers pass bare names.
        if(sKey == null){
           return false;
        }

        // getBytes uses the platform default charset, the same one getdata decodes with.
        byte[] cipherText = encrypt(_data.getBytes(), sKey.getEncoded());

        // write to file
        return WriteData(cipherText, _filename + ".ser");
    }


    /**
     * Reads the encrypted file and returns its decrypted content.
     */
    public static String getdata(String encryptedFile) {

        //retrieve sKey
        SecretKey sKey = CreateOrRetrieveSecretKey();
        // Every failure returns "", so a missing file looks the same as stored empty text.
        if(sKey == null){
           return "";
        }

        //read from file
        byte[] cipherText;
        try {
            // A missing file gives null here. decrypt then fails inside its try and returns null,
            // which also ends as "".
            cipherText = ReadData(encryptedFile + ".ser");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }

        // using the same sKey to decrypt
        byte[] clearText = decrypt(cipherText, sKey.getEncoded());
        if (clearText == null) {
            return "";
        }
        // return string
        return new String(clearText);
    }


    /**
     * Output is the 16-byte random IV followed by the ciphertext. With PKCS7 padding, 20 bytes
     * become 32, so 48 bytes in all. 16 bytes also become 32, because a full pad block is added.
     */
    private static byte[] encrypt(byte[] plainText, byte[] keyBytes) {

        try {
            //Define Cipher transformation,its mode, and padding Scheme.
            PaddedBufferedBlockCipher symmetricCipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESFastEngine()));
            // Create an initialization vector (IV)
            SecureRandom rnd = new SecureRandom();
            byte[] iv = new byte[16];
            rnd.nextBytes(iv);
            // Set up the cipher.init(true = encrypting, sKey, iv)
            symmetricCipher.init(true, new ParametersWithIV(new KeyParameter(keyBytes), iv));
            // Create a place to store our results when we encrypt
            byte[] outputBuffer = new byte[symmetricCipher.getOutputSize(plainText.length)];
            // Encrypt the data and store it in outBuf
            int copied = symmetricCipher.processBytes(plainText, 0, plainText.length, outputBuffer, 0);
            int len = copied + symmetricCipher.doFinal(outputBuffer, copied);
            // Store the result with the initialization vector for decryption later
            byte[] result = new byte[len + iv.length];
            System.arraycopy(iv, 0, result, 0, iv.length); // Copy IV (first block) into our result array
            System.arraycopy(outputBuffer, 0, result, iv.length, len);// Copy outBuff into the result array after the IV in the result array

            return result;
        }catch (Exception ex){
            ex.printStackTrace();
            return null;
        }
    }


    /**
     * Expects the layout written by encrypt. Input shorter than 16 bytes, or a different key, ends
     * in the catch and returns null.
     */
    private static byte[] decrypt(byte[] cipherText, byte[] keyBytes) {

        try {
            //Define Cipher transformation,its mode, and padding Scheme.
            PaddedBufferedBlockCipher symmetricCipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESFastEngine()));
            // Pull the initialization vector out of the encrypted data
            byte[] iv = new byte[16];
            System.arraycopy(cipherText, 0, iv, 0, iv.length);
            byte[] outputBuffer = new byte[cipherText.length - iv.length]; // this will hold the ciphertext without the initialization vector
            System.arraycopy(cipherText, iv.length, outputBuffer, 0, cipherText.length - iv.length); // copy ciphertext without IV into outBuf
            // Set up the cipher for decryption with the extracted IV
            symmetricCipher.init(false, new ParametersWithIV(new KeyParameter(keyBytes), iv));
            //  below variable result holds the cleartext data to be send back
            byte[] result = new byte[symmetricCipher.getOutputSize(outputBuffer.length)];
            //decrypt
            int len = symmetricCipher.processBytes(outputBuffer, 0, outputBuffer.length, result, 0);
            len += symmetricCipher.doFinal(result, len);

            return Arrays.copyOf(result, len);
        }catch (Exception ex){
            ex.printStackTrace();
            return null;
        }
    }




    /**
     * Once written, the key file must stay. Without it a new key is made, and all earlier .ser
     * files stop decrypting.
     */
    private static SecretKey CreateOrRetrieveSecretKey() {

        try {
            SecretKey sKey;
            byte[] byteKey = ReadKey();
            if (byteKey == null) {
                sKey = GenerateKey();
                if (!WriteKey(sKey.getEncoded())) {
                    return null;
                }
            } else {
                sKey = new SecretKeySpec(byteKey, 0, byteKey.length, "AES");
            }
            return sKey;
        }catch (NoSuchAlgorithmException ex){
            ex.printStackTrace();
            return null;
        }
    }


    private static SecretKey GenerateKey() throws NoSuchAlgorithmException {
        //Generate 256 bit AES sKey
        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        keyGen.init(256);
        return keyGen.generateKey();
    }


    private static boolean WriteData(byte[] data, String filename){
        // MODE_PRIVATE replaces any file of this name in the app's internal storage.
        try (FileOutputStream fileout = Globals.APP_CONTEXT.openFileOutput(filename, Context.MODE_PRIVATE)) {
            fileout.write(data);
            fileout.flush();
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    private static boolean WriteKey(byte[] data) {
        return WriteData(data, "myappkey");
    }


    /**
     * Reads the whole file in 5096-byte pieces. A missing or empty file returns null instead of
     * throwing.
     */
    private static byte[] ReadData(String filename) throws IOException {
        byte[] buffer = new byte[5096];
        Arrays.fill(buffer, (byte) 0);

        try (FileInputStream stream = Globals.APP_CONTEXT.openFileInput(filename)) {
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            int read;
            while ((read = stream.read(buffer)) != -1) {
                result.write(buffer, 0, read);
            }

            return result.size() > 0 ? result.toByteArray() : null;
        }
        catch(FileNotFoundException ex){
            return null;
        }
    }


    private static byte[] ReadKey() {
        try {
            return ReadData("myappkey");
        } catch (IOException e) {
            e.printStackTrace();
            return null ;
        }
    }

}
