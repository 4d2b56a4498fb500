package com.taltalia.storage;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5 padding) under the key the server shares. Passwords leave the device as the
 * Base64 text of their cipher; the food database arrives as such text too.
 */
public final class AesCipher {

    private static final byte[] KEY = "jhjkEverydayKey1".getBytes(StandardCharsets.UTF_8);
    private static final byte[] IV = "jhjkEverydayIv01".getBytes(StandardCharsets.UTF_8);

    private AesCipher() {
    }

    private static byte[] run(int mode, byte[] input) throws Exception {
        // Each call gets its own Cipher, since a Cipher holds state between init and doFinal.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Key and IV must match the server's, or the other side cannot read the text.
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return cipher.doFinal(input);
    }

    /** Encrypts the text and returns the Base64 form of the cipher. */
    public static String encryptString(String text) {
        try {
            // NO_WRAP keeps the text on one line, with no line breaks inside.
            return Base64.encodeToString(run(Cipher.ENCRYPT_MODE,
                    text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            // A null text also ends here, wrapped as an unchecked error.
            throw new IllegalStateException(e);
        }
    }

    /** Decrypts Base64 cipher text; null, or input that does not decrypt, gives null. */
    public static byte[] decryptEncoded(byte[] encoded) {
        if (encoded == null) {
            return null;
        }
        try {
            // Bad Base64, a wrong key or bad padding all land in the catch and give null.
            return run(Cipher.DECRYPT_MODE, Base64.decode(encoded, Base64.DEFAULT));
        } catch (Exception e) {
            return null;
        }
    }
}
