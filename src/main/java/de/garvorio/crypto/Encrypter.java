/*
 * Hybrid encryption: encrypt wraps a fresh random AES key with the RSA public key and encrypts the
 * data under that AES key. The other methods adapt raw bytes, Base64 text or a plain string to
 * encrypt. The cryptographic exceptions listed in encrypt are swallowed, and the result is then
 * null.
 */
package de.garvorio.crypto;

import android.util.Base64;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.cordova.CordovaPlugin;

public class Encrypter extends CordovaPlugin {

	public static byte[] encrypt(byte[] inputData,PublicKey key) {
		byte[] result = null;
		try {

			Cipher cipher = Cipher.getInstance(EncryptionUtils.ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, key);

			// A new 16-byte (128-bit) AES key is generated on each call, so each output carries
			// its own key.
			final SecureRandom secureRandom = new SecureRandom();
			final byte[] aesKey = new byte[16];

			secureRandom.nextBytes(aesKey);

			System.out.println("data "+ inputData.length);
			// ALGORITHM_DATA is plain "AES", so the provider's default mode and padding apply and
			// no IV is supplied.
			Cipher aesCipher = Cipher.getInstance(EncryptionUtils.ALGORITHM_DATA);
			SecretKeySpec k = new SecretKeySpec(aesKey, EncryptionUtils.ALGORITHM_DATA);
			aesCipher.init(Cipher.ENCRYPT_MODE, k);

			byte[] ciphedKey = cipher.doFinal(aesKey);
			byte[] ciphedData = aesCipher.doFinal(inputData);

			// Output layout: 128 bytes RSA-encrypted AES key, followed by the AES-encrypted data
			result = new byte[128 + ciphedData.length];
			// A fixed 128 bytes are copied, which is the RSA output length for a 1024-bit key such
			// as EncryptionUtils.generateKeys creates; a receiver splits the result at offset 128.
			System.arraycopy(ciphedKey, 0, result, 0, 128);
			System.arraycopy(ciphedData, 0, result, 128, ciphedData.length);

			System.out.println("ciphedData "+ ciphedData.length);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
		}
		return result;
	}
	public static byte[] encryptFileByte(byte[] pictureContent,PublicKey key) {
		return encrypt(pictureContent,key);
	}
	public static byte[] encryptFile(String base64pictureData,PublicKey publicKey) throws IOException {
		byte[] content =Base64.decode(base64pictureData.getBytes("UTF-8"), Base64.DEFAULT);
		return encrypt(content,publicKey);
	}
	/**
	 * text.getBytes() uses the platform default charset, which on Android is UTF-8.
	 */
	public static byte[] encryptString(String text, PublicKey key) {
		byte[] cipherText = null;
		try {
			cipherText = encrypt(text.getBytes(),key);

		} catch (Exception e) {
		}
		return cipherText;
	}
}
