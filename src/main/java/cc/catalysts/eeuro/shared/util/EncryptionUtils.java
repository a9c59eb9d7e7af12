package cc.catalysts.eeuro.shared.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

/**
 * utilities for encrypting data
 */
public class EncryptionUtils {

	private static final String ALGORITHM = "DES/ECB/PKCS5Padding";
	private static final String KEY_ALGORITHM = "DES";

	/**
	 * Encrypts an OutputStream, that can then be used as usual
	 * 
	 * @param out
	 *            the original OutputStream
	 * @param key
	 *            the secret key to encrypt the OutputStream
	 * @return encapsulated outputstream
	 */
	public static OutputStream encryptOutputStream(OutputStream out, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        Key secretKey = buildKey(key);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		return new CipherOutputStream(out, cipher);
	}
	
	

	/**
	 * Decrypts an input stream
	 * 
	 * @param in
	 *            the original inputstream
	 * @param key
	 *            the secret key that was used to encrypt the stream
	 * @return a decrypted input stream
	 * @throws Exception
	 */
    public static InputStream decryptInputStream(InputStream in, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        Key secretKey = buildKey(key);
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        return new CipherInputStream(in, cipher);
    }

    private static Key buildKey(byte[] key) throws NoSuchAlgorithmException,
            UnsupportedEncodingException {
        return new SecretKeySpec(key, KEY_ALGORITHM);
    }
	
	private EncryptionUtils() {
	}

}
