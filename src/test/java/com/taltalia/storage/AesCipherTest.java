/*
 * Checks that AesCipher turns text back into the same bytes and gives the same ciphertext for the
 * same input, and that decryptEncoded returns null for null or foreign input.
 */
package com.taltalia.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AesCipherTest {

    @Test
    public void encryptedTextDecryptsBackAndIsStable() {
        String sent = AesCipher.encryptString("secret1");
        // Encrypting the same text twice must give equal strings, so the encryption has no random
        // part.
        assertEquals(sent, AesCipher.encryptString("secret1"));
        assertArrayEquals("secret1".getBytes(StandardCharsets.UTF_8),
                AesCipher.decryptEncoded(sent.getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void missingOrForeignInputGivesNull() {
        assertNull(AesCipher.decryptEncoded(null));
        // Well-formed Base64 that encryptString did not produce must also yield null rather than
        // throw.
        assertNull(AesCipher.decryptEncoded(Base64.encode(new byte[16], Base64.NO_WRAP)));
    }
}
