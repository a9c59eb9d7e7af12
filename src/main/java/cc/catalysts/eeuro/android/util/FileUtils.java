package cc.catalysts.eeuro.android.util;

import cc.catalysts.eeuro.android.EeuroConstants;
import cc.catalysts.eeuro.shared.util.EncryptionUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads single values from the encrypted data export without parsing the whole JSON.
 */
public class FileUtils {


	/**
	 * Decrypts the stream and scans it line by line for the given key, returning the text between
	 * the key and the next comma without quotes, or null if not found.
	 */
	private static String findValueForJsonPath(InputStream inputStream, String path) throws Exception {
		if (inputStream == null) {
			throw new RuntimeException("data.json missing from export folder");
		}
		InputStream inputStreamDecrypted = EncryptionUtils.decryptInputStream(inputStream, EeuroConstants.DATA_KEY);
		BufferedReader r = new BufferedReader(new InputStreamReader(inputStreamDecrypted));

		String line;

		while ((line = r.readLine()) != null) {
			// A match at position 0 is skipped; the key is expected after a leading brace or
			// whitespace.
			int index = line.indexOf(path);
			if (index > 0) {
				// Works only when a comma follows the value on the same line, so the last field of
				// an object is not found.
				int end = line.indexOf(",", index + path.length());

				if (end > index) {
					inputStreamDecrypted.close();
					return line.substring(index + path.length(), end).replace("\"", "");
				}
			}
		}

		inputStreamDecrypted.close();
		return null;
	}

	/**
	 * Returns 0 when the value is missing, cannot be parsed or cannot be decrypted.
	 */
	public static Long findLatestAppDataVersionForJsonPath(InputStream inputStream) {
		try {
			String result = findValueForJsonPath(inputStream, "\"latestAppDataVersion\":");

			if (result != null) {
				return Long.parseLong(result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0L;
	}
}
