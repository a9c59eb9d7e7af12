/*
 * Generates short random codes from a restricted alphabet and redraws the whole string until it
 * contains none of the listed English or German words. Every generateString call ends in the
 * three-argument form, which repeats createStringInternal until stringContainsBadWord is false.
 * The unseeded versions share one SecureRandom. The seeded version builds a fresh Random, so the
 * same seed always yields the same code, retries included.
 */
package cc.catalysts.eeuro.shared.util;

import java.security.SecureRandom;
import java.util.Random;

public class CodeGeneratorUtil {
	private static final Random RANDOM = new SecureRandom();
	/**
	 * There are 32 symbols: digits 1 to 9 and uppercase letters without I, O and Q.
	 */
	private static final String CHARACTERS = "123456789ABCDEFGHJKLMNPRSTUVWXYZ";
	private static final int CODE_LENGTH = 6;

	public static String generateCode(final long seed) {
		return generateString(CHARACTERS, CODE_LENGTH, new Random(seed));
	}

	public static String generateCode() {
		return generateString(CHARACTERS, CODE_LENGTH);
	}

	public static String generateString(final String characters, final int length) {
		return generateString(characters, length, RANDOM);
	}

	public static String generateString(final String characters, final int length, final Random random) {
		String result;
		// The whole candidate is checked, so a code such as 7ASS2K is thrown away and a new one
		// drawn. The loop ends only when a candidate passes.
		do {
			result = createStringInternal(characters, length, random);
		} while (stringContainsBadWord(result));
		return result;
	}

	private static String createStringInternal(final String characters, final int length, final Random random) {
		final char[] text = new char[length];
		for (int i = 0; i < length; i++) {
			// nextInt(n) returns 0 to n-1, so every index is valid, and an empty characters string
			// makes nextInt throw IllegalArgumentException.
			text[i] = characters.charAt(random.nextInt(characters.length()));
		}
		return new String(text);
	}

	private static final String[] LIST_OF_BAD_WORDS_EN = new String[] { "ANAL", "ANUS", "ASS", "ASSMUNCH", "BABELAND",
			"BAREBACK", "BARENAKED", "BBW", "BDSM", "BUKKAKE", "BULLDYKE", "BUSTY", "BUTT", "CAMSLUT", "CLUSTERFUCK",
			"CUM", "CUNT", "DATERAPE", "EUNUCH", "FECAL", "FELCH", "FELTCH", "FUCK", "FUDGEPACKER", "JUGGS",
			"MASTURBATE", "NAMBLA", "NUDE", "PANTY", "PTHC", "PUBES", "PUSSY", "RAGHEAD", "RAPE", "RECTUM", "SCAT",
			"SEMEN", "SEX", "SEXY", "SHEMALE", "SLANTEYE", "SLUT", "SMUT", "SNATCH", "SUCK", "SUCKS", "TRANNY", "TUSHY",
			"TWAT", "VULVA", "WANK", "WETBACK", "XX", "XXX" };
	private static final String[] LIST_OF_BAD_WORDS_DE = new String[] { "NACKT", "HURE", "ARSCH", "ARSCHLECKER",
			"BUMSEN", "BRATZE", "FRATZE", "MUCKE", "HACKFRESSE", "LATTE", "KAMPFLESBE", "KACKBRATZE", "KACKE",
			"KNACKWURST", "HUPEN", "KACKEN", "SCHABRACKE", "SCHNACKELN", "TITTEN" };

	static boolean stringContainsBadWord(final String test) {
		return listContainsWord(test, LIST_OF_BAD_WORDS_EN) || listContainsWord(test, LIST_OF_BAD_WORDS_DE);
	}

	private static boolean listContainsWord(final String test, final String[] listOfWords) {
		boolean found = false;
		for (final String badWord : listOfWords) {
			// Words longer than the candidate are skipped, and matching is a case-insensitive
			// substring search, so "XX" anywhere rejects the code.
			if ((test.length() >= badWord.length() && test.toUpperCase().indexOf(badWord.toUpperCase()) != -1)) {
				found = true;
				break;
			}
		}
		return found;
	}

}
