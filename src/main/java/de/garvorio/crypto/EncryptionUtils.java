package de.garvorio.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.cordova.CordovaPlugin;

public class EncryptionUtils extends CordovaPlugin {

	public static final String ALGORITHM = "RSA";
	public static final String ALGORITHM_DATA = "AES";
	public static final String PRIVATE_KEY_FILE = "C:/encrypt/private.rsa";
	public static final String PUBLIC_KEY_FILE = "C:/encrypt/public.rsa";

	/**
	 * Generate a pair of private and public key using 1024
	 * bits. Store the Base64-encoded keys in the private and public key files.
	 */
	public static void generateKeys() throws NoSuchAlgorithmException, IOException {
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance(ALGORITHM);
		keyGen.initialize(1024);
		final KeyPair rsaKeyPair = keyGen.generateKeyPair();


		File privateKeyFile = new File(PRIVATE_KEY_FILE);
		File publicKeyFile = new File(PUBLIC_KEY_FILE);

		// Create directories to store public and private key
		if (!privateKeyFile.getParentFile().exists()) {
			privateKeyFile.getParentFile().mkdirs();
		}

		Base64 encoder = new Base64();
		final byte[] privateKeyAsBytes = encoder.encode(rsaKeyPair.getPrivate().getEncoded());
		writeKeyBytesToFile(privateKeyAsBytes, PRIVATE_KEY_FILE);

		if (!publicKeyFile.getParentFile().exists()) {
			publicKeyFile.getParentFile().mkdirs();
		}


		final byte[] publicKeyAsBytes = encoder.encode(rsaKeyPair.getPublic().getEncoded());
		writeKeyBytesToFile(publicKeyAsBytes, PUBLIC_KEY_FILE);
	}

	/**
	 * Check whether the keys are present or not
	 */
	public static boolean areKeysPresent() {
		return (isPublicKeyPresent() && isPrivateKeyPresent());
	}

	/**
	 * Return the cryptologic public key object
	 */
	public static PublicKey getPublicKey() {
		PublicKey publicKey = null;

		try {
			byte[] publicKeyAsBase64Bytes = readKeyBytesFromFile(PUBLIC_KEY_FILE);
			Base64 decoder = new Base64();
			byte[] publicKeyBytes = decoder.decode(publicKeyAsBase64Bytes);

			KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
			EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyBytes);
			publicKey = keyFactory.generatePublic(publicKeySpec);
		} catch (NoSuchAlgorithmException | InvalidKeySpecException | IOException e) {
		}

		return publicKey;
	}

	/**
	 * Return the cryptologic private key object
	 */
	public static PrivateKey getPrivateKey() {
		PrivateKey privateKey = null;

		try {
			byte[] privateKeyAsBase64Bytes = readKeyBytesFromFile(PRIVATE_KEY_FILE);
			byte[] privateKeyBytes = Base64.decodeBase64(privateKeyAsBase64Bytes);

			KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
			EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
			privateKey = keyFactory.generatePrivate(privateKeySpec);
		} catch (NoSuchAlgorithmException | InvalidKeySpecException | IOException e) {
		}

		return privateKey;
	}

	private static byte[] readKeyBytesFromFile(String keyFileName) throws IOException {
		File file = new File(keyFileName);
		InputStream is = new FileInputStream(file);
		try {
			// get the size of the file
			long length = file.length();

			// create a byte array to hold the bytes
			byte[] bytes = new byte[(int) length];

			// read the bytes from the input stream
			int offset = 0;
			int numRead = 0;
			while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
				offset += numRead;
			}

			// check if the whole was read
			if (offset < bytes.length) {
				throw new IOException("Key File Error: Could not completely read key file " + file.getName());
			}
			return bytes;
		} finally {
			// close the input stream
			is.close();
		}
	}

	/**
	 * Write key bytes to the file
	 */
	private static void writeKeyBytesToFile(byte[] key, String path) throws IOException {
		OutputStream out = new FileOutputStream(path);
		out.write(key);
		out.close();
	}

	/**
	 * Check whether the public key is present or not
	 */
	private static boolean isPublicKeyPresent() {
		File publicKey = new File(PUBLIC_KEY_FILE);
		return (publicKey.exists() && publicKey.isFile());
	}

	/**
	 * Check whether the private key is present or not
	 */
	private static boolean isPrivateKeyPresent() {
		File privateKey = new File(PRIVATE_KEY_FILE);
		return (privateKey.exists() && privateKey.isFile());
	}
}
