/*
 * Encrypts and decrypts byte arrays and streams with AES in CBC mode and PKCS5 padding. Encryption
 * writes a fresh random 16-byte IV ahead of the cipher text, and decryption reads those 16 bytes
 * back first, so input to the decrypt methods must follow this same layout. The byte-array methods
 * wrap the stream methods around in-memory buffers.
 */
package cc.catalysts.cp.shared.client.android.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility to encrypt and decrypt data and streams
 * 
 */
public class EncryptionUtils {

	private static final String ALGORITHM = "AES/CBC/PKCS5Padding";

	private static final String KEY_ALGORITHM = "AES";

	/**
	 * For 10 bytes of clear text the result is 32 bytes: 16 of IV plus one padded 16-byte block;
	 * 16 bytes of clear text give 48.
	 */
	public static byte[] encryptData(byte[] clearText, byte[] key) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		OutputStream encryptStream = EncryptionUtils.encryptOutputStream(outStream, key);
		encryptStream.write(clearText);
		// Closing lets the cipher finish and write the final padded block; without it the output
		// could not be decrypted.
		encryptStream.close();
		byte[] cypherText = outStream.toByteArray();
		return cypherText;
	}

	public static byte[] decryptData(byte[] cypherText, byte[] key) throws Exception {
		InputStream decryptStream = EncryptionUtils.decryptInputStream(
				new ByteArrayInputStream(cypherText), key);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads until the cipher stream ends, which also strips the padding from the last block.
		copyStream(decryptStream, out);
		byte[] clearText = out.toByteArray();
		return clearText;
	}

	public static void copyStream(InputStream inStream, OutputStream outStream) throws IOException {
		byte[] buf = new byte[1024];
		int len;
		// The loop stops only when read returns -1; a read of zero bytes writes nothing and
		// continues.
		while ((len = inStream.read(buf)) >= 0) {
			outStream.write(buf, 0, len);
		}
	}

	public static OutputStream encryptOutputStream(OutputStream outStream, byte[] key)
			throws Exception {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		// The key bytes must be a valid AES length of 16, 24 or 32 bytes, or cipher.init rejects
		// them.
		Key secretKey = buildKey(key);

		byte[] iv = new byte[16];
		// A new IV for each call means the same clear text and key give different output every
		// time.
		new SecureRandom().nextBytes(iv);
		IvParameterSpec ivParams = new IvParameterSpec(iv);

		cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParams);
		// the random IV goes ahead of the cipher text, where decryptInputStream reads it
		outStream.write(iv);
		return new CipherOutputStream(outStream, cipher);
	}

	public static InputStream decryptInputStream(InputStream inStream, byte[] key) throws Exception {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		Key secretKey = buildKey(key);

		byte[] iv = new byte[16];
		// readFully consumes exactly the 16 IV bytes, throwing EOFException if the stream is
		// shorter, so the cipher stream below starts at the cipher text.
		new DataInputStream(inStream).readFully(iv);
		IvParameterSpec ivParams = new IvParameterSpec(iv);

		cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParams);

		return new CipherInputStream(inStream, cipher);
	}

	private static Key buildKey(byte[] key) throws NoSuchAlgorithmException,
			UnsupportedEncodingException {

		return new SecretKeySpec(key, KEY_ALGORITHM);
	}

	private EncryptionUtils() {

	}

}
