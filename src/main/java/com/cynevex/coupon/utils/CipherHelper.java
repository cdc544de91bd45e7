/*
 * Encrypts text for the server: the constructor builds the key and IV objects once, and each
 * encrypt call initialises a fresh cipher from them.
 */
package com.cynevex.coupon.utils;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with a 16-character key and a 16-character IV (their UTF-8 bytes); the
 * result is Base64 without line breaks. The server decrypts with the same key and IV.
 */
public class CipherHelper {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private SecretKeySpec key;
    private IvParameterSpec iv;

    public CipherHelper(String key, String iv) {
        this.key = new SecretKeySpec(key.getBytes(UTF8), "AES");
        // An IV that is not 16 bytes is not rejected here; the cipher's init throws inside
        // encrypt.
        this.iv = new IvParameterSpec(iv.getBytes(UTF8));
    }

    public String encrypt(String plain) throws Exception {
        // A new cipher on every call means no state is carried between calls.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        return Base64.encodeToString(cipher.doFinal(plain.getBytes(UTF8)), Base64.NO_WRAP);
    }
}
