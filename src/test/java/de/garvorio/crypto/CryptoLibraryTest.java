/*
 * Checks Encrypter's output forms and EncryptionUtils' key files against decrypt, which undoes the
 * format: an RSA block holding an AES key, followed by the AES-encrypted data. keyPair makes a
 * 1024-bit RSA pair, whose blocks are 128 bytes long, which is why decrypt splits there.
 * CrypterTest reuses both helpers.
 */
package de.garvorio.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Comparator;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoLibraryTest {

    /** What the holder of the private key does: RSA on the first 128 bytes gives the AES key for the rest. */
    static byte[] decrypt(byte[] encrypted, PrivateKey privateKey) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA");
        rsa.init(Cipher.DECRYPT_MODE, privateKey);
        // A 1024-bit RSA key gives exactly 128 bytes of ciphertext, so the wrapped key fills
        // offsets 0 to 127 and the data starts at 128.
        byte[] aesKey = rsa.doFinal(encrypted, 0, 128);
        Cipher aes = Cipher.getInstance("AES");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
        return aes.doFinal(encrypted, 128, encrypted.length - 128);
    }

    static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    @Test
    public void encryptedFormsDecryptBackWithThePrivateKey() throws Exception {
        KeyPair keys = keyPair();
        // Non-ASCII letters make the byte count differ from the character count, so a charset slip
        // in any form breaks the round trip.
        byte[] data = "picture bytes \u00e4\u00f6\u00fc".getBytes(StandardCharsets.UTF_8);

        assertArrayEquals(data, decrypt(Encrypter.encrypt(data, keys.getPublic()), keys.getPrivate()));
        assertArrayEquals(data, decrypt(Encrypter.encryptFileByte(data, keys.getPublic()), keys.getPrivate()));
        String base64 = Base64.encodeToString(data, Base64.DEFAULT);
        // encryptFile takes the data as Base64 text with line breaks (DEFAULT), whereas
        // encryptFileByte takes the raw bytes.
        assertArrayEquals(data, decrypt(Encrypter.encryptFile(base64, keys.getPublic()), keys.getPrivate()));
        assertEquals("text", new String(decrypt(Encrypter.encryptString("text", keys.getPublic()), keys.getPrivate())));
    }

    @Test
    public void generatedKeysAreWrittenAndReadBackAsAPair() throws Exception {
        // The folder two levels above the public key file must not exist beforehand, so the test
        // sees only keys made here.
        File folder = new File(EncryptionUtils.PUBLIC_KEY_FILE).getParentFile().getParentFile();
        assertFalse(folder.exists());
        try {
            EncryptionUtils.generateKeys();
            assertTrue(EncryptionUtils.areKeysPresent());
            byte[] data = {1, 2, 3};
            assertArrayEquals(data, decrypt(Encrypter.encrypt(data, EncryptionUtils.getPublicKey()),
                    EncryptionUtils.getPrivateKey()));
        } finally {
            // Sorting in reverse order deletes the deepest paths first, emptying each folder
            // before the folder itself is removed.
            Files.walk(folder.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
        // Once the folder is gone, areKeysPresent is false again, so the next run starts without
        // keys.
        assertFalse(EncryptionUtils.areKeysPresent());
    }
}
