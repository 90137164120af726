/*
 * Cordova plugin that encrypts a Base64 picture for a server, given the server's Base64 public
 * key, and returns the result Base64-encoded. execute sends "encode" to encode, with the key as
 * argument 0 and the data as argument 1. encode calls encryptAndConvertBase64, which parses the
 * key with getPublicKey and hands both to Encrypter.encryptFile. Checked exceptions in these steps
 * are caught, so failures surface as a null result. encode reports a null or empty result to
 * JavaScript as an error.
 */
package de.garvorio.crypto;

import android.util.Log;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Crypter extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if (action.equals("echo")) {
			String message = args.getString(0);
			this.echo(message, callbackContext);
		}
		else if(action.equals("encode")){
			// Key comes first and data second, the same order as encode's parameters.
			String  key = args.getString(0);
			String  dataBase64 = args.getString(1);
			this.encode(key, dataBase64, callbackContext);
		}
		else {
			return false;
		}
		return true;
	}

	private void echo(String message, CallbackContext callbackContext) {
		if (message != null && message.length() > 0) {
			callbackContext.success(message);
		} else {
			callbackContext.error("Expected one non-empty string argument.");
		}
	}

	private void encode(String base64SvPublicKey,String pictureDataBase64, CallbackContext callbackContext) {
		Log.d("HYBRYD","serverPublicKey "+ base64SvPublicKey);
		Log.d("HYBRYD","pictureDataB64string "+ pictureDataBase64);
		byte[] encryptedPicture = null;
		if (pictureDataBase64 != null && base64SvPublicKey != null) {

			try {
				encryptedPicture = encryptAndConvertBase64(pictureDataBase64,base64SvPublicKey);
			} catch (InvalidKeySpecException e) {
				e.printStackTrace();
			}
			// The encrypted bytes are re-encoded as Base64 so they can return to JavaScript as a
			// string.
			String base64EncryptedPictureString = encryptedPicture != null ? new String(Base64.encodeBase64(encryptedPicture)) : null;
			System.out.println("Final result b64Encryptred picture string :" + base64EncryptedPictureString);

			if (base64EncryptedPictureString != null && base64EncryptedPictureString.length() > 0) {
				callbackContext.success(base64EncryptedPictureString);
			} else {
				callbackContext.error("Expected one non-empty string argument.");
			}
		} else {
			callbackContext.error("Expected one non-null string argument.");
		}
	}

	private static byte[] encryptAndConvertBase64(String base64picture,String serverPublicKey) throws InvalidKeySpecException {
		byte[] encryptedOutputData = null;

		try {
			// An IOException while reading the picture text as UTF-8 is printed and leaves the
			// result null.
			encryptedOutputData = Encrypter.encryptFile(base64picture, getPublicKey(serverPublicKey));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return encryptedOutputData;
	}

	/**
	 * Decode the Base64 public key passed from the server and return the
	 * cryptologic public key object, or null if it cannot be parsed
	 */
	public static PublicKey getPublicKey(String serverPublicKey) {
		PublicKey publicKey = null;

		try {
			// The key is expected as Base64 text of an X.509 SubjectPublicKeyInfo encoding, the
			// form X509EncodedKeySpec parses.
			byte[] publicKeyAsBase64Bytes = serverPublicKey.getBytes();
			Base64 decoder = new Base64();
			byte[] publicKeyBytes = decoder.decode(publicKeyAsBase64Bytes);

			// EncryptionUtils.ALGORITHM selects the RSA key factory; if the algorithm is
			// unavailable or the key cannot be parsed, publicKey stays null.
			KeyFactory keyFactory = KeyFactory.getInstance(EncryptionUtils.ALGORITHM);
			EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyBytes);
			publicKey = keyFactory.generatePublic(publicKeySpec);
		} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
		}
		System.out.println(publicKey);
		return publicKey;
	}


}
