/*
 * Checks that EncryptionUtils round-trips a text through encryptData and decryptData with a
 * 16-byte key, and that two encryptions of the same text differ.
 */
package cc.catalysts.cp.shared.client.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class EncryptionUtilsTest {

	private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);

	@Test
	public void encryptsSoThatOnlyDecryptionGivesTheTextBack() throws Exception {
		byte[] text = "anna".getBytes(StandardCharsets.UTF_8);
		byte[] first = EncryptionUtils.encryptData(text, KEY);
		// Encrypting the same bytes again with the same key is what the final assertion compares.
		byte[] second = EncryptionUtils.encryptData(text, KEY);

		assertEquals("anna", new String(EncryptionUtils.decryptData(first, KEY), StandardCharsets.UTF_8));
		assertEquals("anna", new String(EncryptionUtils.decryptData(second, KEY), StandardCharsets.UTF_8));
		// the same text encrypted twice does not give the same cipher text
		assertFalse(Arrays.equals(first, second));
	}
}
