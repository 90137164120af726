/*
 * Calls the Crypter plugin through a CordovaHost. echo returns its argument, or an error for an
 * empty string. encode takes a Base64 public key and Base64 data and answers with Base64 output,
 * which CryptoLibraryTest.decrypt opens with the matching private key.
 */
package de.garvorio.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;

import org.apache.commons.codec.binary.Base64;
import org.apache.cordova.CordovaHost;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrypterTest {

    private final CordovaHost host = new CordovaHost();

    @After
    public void close() {
        host.close();
    }

    @Test
    public void echoAnswersTheMessageAndRefusesAnEmptyOne() throws Exception {
        assertEquals("OK hello", host.call("Crypter", "echo", "[\"hello\"]"));
        assertEquals("ERROR Expected one non-empty string argument.", host.call("Crypter", "echo", "[\"\"]"));
    }

    @Test
    public void encodeAnswersDataThatThePrivateKeyDecrypts() throws Exception {
        KeyPair keys = CryptoLibraryTest.keyPair();
        String publicKey = Base64.encodeBase64String(keys.getPublic().getEncoded());
        byte[] data = {10, 20, 30, 40, 50};

        String answer = host.call("Crypter", "encode", "[\"" + publicKey + "\", \"" + Base64.encodeBase64String(data) + "\"]");
        assertTrue(answer.startsWith("OK "));
        assertArrayEquals(data, CryptoLibraryTest.decrypt(Base64.decodeBase64(answer.substring(3)), keys.getPrivate()));

        // With this key argument, encode must answer ERROR rather than OK or throwing.
        answer = host.call("Crypter", "encode", "[\"bm90IGEga2V5\", \"" + Base64.encodeBase64String(data) + "\"]");
        assertTrue(answer.startsWith("ERROR "));
    }
}
