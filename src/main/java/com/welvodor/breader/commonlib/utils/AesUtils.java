/*
 * Decrypts Base64 text encrypted with AES in CBC mode with PKCS5 padding, using the given key and
 * a fixed IV, and returns the plaintext as UTF-8, or null on any failure.
 */
package com.welvodor.breader.commonlib.utils;

import com.colossus.common.utils.Base64Utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 类功能描述: aes解密
 */

public class AesUtils {

    private static String aesKey = "AES_KEY_PLACEHOLDER";
    private static String charsetName = "utf-8";

    public static String decryptAes(String encrypted, String key) {
        try {
            byte[] encryptedData = Base64Utils.decode(encrypted);
            byte[] raw = key.getBytes();
            // The key bytes must total 16, 24 or 32 for AES; any other length makes init throw,
            // which is caught below and ends in null.
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");

            //指定向量和填充方式
            byte[] vector = "16-Bytes--String".getBytes();
            IvParameterSpec iv = new IvParameterSpec(vector);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");//指定向量和填充方式
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

            byte[] result = cipher.doFinal(encryptedData);

            return new String(result, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
