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

			Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.ENCRYPT_MODE, key);

			final SecureRandom secureRandom = new SecureRandom();
			final byte[] aesKey = new byte[16];

			secureRandom.nextBytes(aesKey);

			final byte[] data = inputData;

			System.out.println("data "+ data.length);
			Cipher aesCipher = Cipher.getInstance("AES");
			SecretKeySpec k = new SecretKeySpec(aesKey, "AES");
			aesCipher.init(Cipher.ENCRYPT_MODE, k);

			byte[] ciphedKey = cipher.doFinal(aesKey);
			byte[] ciphedData = aesCipher.doFinal(data);

			// Output layout: 128 bytes RSA-encrypted AES key, followed by the AES-encrypted data
			result = new byte[128 + ciphedData.length];
			System.arraycopy(ciphedKey, 0, result, 0, 128);
			System.arraycopy(ciphedData, 0, result, 128, ciphedData.length);

			System.out.println("ciphedData "+ ciphedData.length);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
		}
		return result;
	}
	public static byte[] encryptFileByte(byte[] pictureContent,PublicKey key) {
		final byte[] content = pictureContent;
		return encrypt(content,key);
	}
	public static byte[] encryptFile(String base64pictureData,PublicKey publicKey) throws IOException {
		byte[] content =Base64.decode(base64pictureData.getBytes("UTF-8"), 0);
		return encrypt(content,publicKey);
	}
	public static byte[] encryptString(String text, PublicKey key) {
		byte[] cipherText = null;
		try {
			final byte[] content = text.getBytes();
			cipherText = encrypt(content,key);

		} catch (Exception e) {
		}
		return cipherText;
	}
}
