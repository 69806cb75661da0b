/*
 * Encrypts and decrypts byte data with AES in CBC mode, and also offers a Base64 text decryptor
 * and a SHA-256 hex helper. encryptFile and decrypt both cut the caller's string down to its last
 * 16 characters with getIvFromKey. encrypt and decryptBytes then use those same bytes as both the
 * AES key and the IV, so data from encryptFile decrypts with decrypt and the same string. Crypto
 * failures are logged and return null instead of throwing, while decryptBase64Text falls back to
 * returning its input.
 */
package ai.pop.talk.utils;

import android.util.Base64;

import com.amazonaws.util.IOUtils;

import timber.log.Timber;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

	/**
	 * Cipher spec read by both encrypt and decryptBytes, so changing this public field switches
	 * both directions at once.
	 */
	public static String transformation = "AES/CBC/PKCS7PADDING";



	/**
	 * Reads the whole file into memory before encrypting it, and returns null when the read or the
	 * encryption fails. A keyWithIv shorter than 16 characters throws from getIvFromKey before the
	 * file is opened.
	 */
	public static byte[] encryptFile(String keyWithIv, File keyFile) {
		byte[] encrypted = null;
		String iv = getIvFromKey(keyWithIv);
		try (FileInputStream fin = new FileInputStream(keyFile)) {
			encrypted = encrypt(IOUtils.toByteArray(fin), iv);
		} catch (IOException e) {
			Timber.w(e);
		}
		return encrypted;
	}
	private static byte[] encrypt(byte[] clear, String key) {
		// getBytes() uses the platform default charset: 16 ASCII characters give 16 bytes, which
		// is an AES-128 key and also a valid IV. Any other byte length makes init fail, and null
		// is returned.
		SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
		byte[] encrypted = null;
		try {
			Cipher cipher = Cipher.getInstance(transformation);

			cipher.init(Cipher.ENCRYPT_MODE, keySpec,new IvParameterSpec(key.getBytes()));

			encrypted = cipher.doFinal(clear);
		} catch (NoSuchAlgorithmException e) {
			Timber.w(e);
		} catch (NoSuchPaddingException e) {
			Timber.w(e);
		} catch (InvalidKeyException e) {
			Timber.w(e);
		} catch (InvalidAlgorithmParameterException e) {
			Timber.w(e);
		} catch (IllegalBlockSizeException e) {
			Timber.w(e);
		} catch (BadPaddingException e) {
			Timber.w(e);
		}
		return encrypted;
	}
	/**
	 * Returns the trailing 16 characters; for example, a 20-character string gives substring(4,
	 * 20). Shorter input throws StringIndexOutOfBoundsException.
	 */
	private static String getIvFromKey(String keyWithIv) {
		int lengthOfString = keyWithIv.length();
		return keyWithIv.substring(lengthOfString - 16, lengthOfString);
	}

	public static byte[] decrypt(String keyWithIv, byte[] encrypted) {
		byte [] clear = null;
		String key = getIvFromKey(keyWithIv);
		clear = decryptBytes(encrypted, key);
		return clear;
	}

	private static byte[] decryptBytes(byte[] encrypted, String key) {
		byte [] clear = null;
		SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
		try {
			Cipher cipher = Cipher.getInstance(transformation);
			cipher.init(Cipher.DECRYPT_MODE, keySpec,new IvParameterSpec(key.getBytes()));
			clear = cipher.doFinal(encrypted);
		} catch (NoSuchAlgorithmException e) {
			Timber.w(e);
		} catch (NoSuchPaddingException e) {
			Timber.w(e);
		} catch (InvalidKeyException e) {
			Timber.w(e);
		} catch (InvalidAlgorithmParameterException e) {
			Timber.w(e);
		} catch (IllegalBlockSizeException e) {
			Timber.w(e);
		} catch (BadPaddingException e) {
			Timber.w(e);
		}
		return clear;
	}


		/**
		 * SHA-256 of the text's UTF-8 bytes, as 64 lowercase hex characters.
		 */
		public static String sha256Hex(final String text) {
			return org.apache.commons.codec.binary.Hex.encodeHexString(org.apache.commons.codec.digest.DigestUtils.sha256(text));
		}

		/**
		 * Base64-decodes value and decrypts it with the UTF-8 passphrase bytes as key and a
		 * 16-byte zero IV. On any exception the input comes back unchanged, so a failure looks the
		 * same as text that needed no decryption.
		 */
		public static String decryptBase64Text(String value, String passPhrase){
			String returnValue = value;
			try {
				byte[] ourData = Base64.decode(value,Base64.DEFAULT);
				//Data that has need to be decrypt
				SecretKeySpec secretKeySpec = new SecretKeySpec(passPhrase.getBytes(StandardCharsets.UTF_8), "AES");

				byte[] iv = new byte[16];
				Arrays.fill(iv,(byte) 0);
				//Initial vector since it is CBC.
				IvParameterSpec ivParams = new IvParameterSpec (iv);
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				//Initializing the Cipher
				cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParams);
				byte[] ourDecryptedData = cipher.doFinal(ourData);
				//We get our decrypted data.
				returnValue = new String(ourDecryptedData);

			} catch (Exception e) {
				Timber.w(e);
			}
			return returnValue;
		}

}
