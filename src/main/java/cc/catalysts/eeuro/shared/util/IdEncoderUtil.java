package cc.catalysts.eeuro.shared.util;

import java.io.PrintStream;
import java.security.SecureRandom;
import java.util.Random;

/**
 * Utility for encoding IDs
 */
public class IdEncoderUtil {

	/** Upper bound for key indexes, exclusive */
	public static final int MAX_INDEX = 100;

	private static Random rand;

	/**
	 * Masks an ID by XOR-ing it with the key selected by keyIndex, reduced modulo 2 to the power of
	 * the ID's bit length. A marker bit is set above the masked bits so that decodeId can recover
	 * the mask size.
	 * 
	 * @param id
	 *            - the ID to encode, must not be negative.
	 * @param keyIndex
	 *            - index of a key, must be 0 to MAX_INDEX - 1.
	 * @return the encoded ID
	 * @throws ArrayIndexOutOfBoundsException
	 * @throws IllegalArgumentException
	 */
	public static long encodeId(long id, int keyIndex) {
		// minDigits = 0, so no minimum padding of id string required.
		return encodeId(id, keyIndex, 0);
	}

	/**
	 * Masks an ID by XOR-ing it with the key selected by keyIndex, reduced modulo 2 to the power of
	 * the ID's bit length. A marker bit is set above the masked bits so that decodeId can recover
	 * the mask size.
	 * 
	 * @param id
	 *            - the ID to encode, must not be negative.
	 * @param keyIndex
	 *            - index of a key, must be 0 to MAX_INDEX - 1.
	 * @param minDigits
	 *            - ensure that the length of the mask has at least minDigits number of digits. if
	 *            bit length is not big enough we pad the bit length to at least this specified
	 *            length.
	 * @return the encoded ID
	 * @throws ArrayIndexOutOfBoundsException
	 * @throws IllegalArgumentException
	 */
	public static long encodeId(long id, int keyIndex, int minDigits) {

		if (keyIndex < 0 || keyIndex >= MAX_INDEX) {
			throw new ArrayIndexOutOfBoundsException(
					"encodeId(): keyIndex was out of range, must be >= 0 and < MAX_INDEX");
		}

		if (id < 0) {
			throw new IllegalArgumentException("encodeId(): IDs can't be < 0, encoding not possible");
		}

		if (minDigits < 0) {
			throw new IllegalArgumentException("encodeId(): minDigits can't be < 0, encoding not possible");
		}

		// select secret key to use based on masking index.
		long key = keys[keyIndex];
		// determine size of string, un-padded.
		int bits = 0;
		// ensure initial value 1 (0 sets bit length to 1). Then increase by power(s) of 2 per
		// while-iteration.
		long max = 1;
		// don't modify original id value.
		long shifted = id;
		// pad out the size of the encoding mask so we can't deduce hidden info from min form size.
		while (shifted > 0 || ("" + max).length() < minDigits) {
			// shift right until all bits of the id are consumed
			shifted >>= 1;
			bits++;
			max <<= 1;
		}

		// use key modulo mask size to generate XOR mask without resorting to slow BigInt
		long keyVal = key % max;
		// jam a 1 to the mask bit length so encoded ID contains an encoded-1-bit.
		return (1L << bits) | (id ^ keyVal);
	}

	/**
	 * Reverses encodeId: removes the marker bit and XOR-s the remaining bits with the key
	 * selected by keyIndex, reduced modulo the mask size.
	 * 
	 * @param encodedId
	 *            - encoded version of the ID, must not be negative.
	 * @param keyIndex
	 *            - index of a key, must be 0 to MAX_INDEX - 1.
	 * @return the decoded ID
	 * @throws ArrayIndexOutOfBoundsException
	 * @throws IllegalArgumentException
	 */
	public static long decodeId(long encodedId, int keyIndex) {

		if (keyIndex < 0 || keyIndex >= MAX_INDEX) {
			throw new ArrayIndexOutOfBoundsException(
					"decodeId(): keyIndex was out of range, must be >= 0 and < MAX_INDEX");
		}

		if (encodedId < 0) {
			throw new IllegalArgumentException("decodeId(): Encoded IDs can't be < 0, decoding not possible");
		}

		// select secret key to use based on masking index.
		long key = keys[keyIndex];
		// determine the encoding mask size for the passed in encoded ID
		int bits = 0;
		// ensure initial value 1. Then increase by power(s) of 2 per while-iteration.
		long max = 1;
		// don't modify original id value.
		long shifted = encodedId;

		// find the position of the marker bit; max ends up as 2^bits
		while ((shifted >>= 1) > 0) {
			bits++;
			max <<= 1;
		}

		// use key modulo mask size to generate XOR mask without resorting to slow BigInt
		long keyVal = key % max;
		// un-jam encoded-1-bit from encodedID so it can be XOR-ed properly.
		return (~(1L << bits) & encodedId) ^ keyVal;
	}

	private static long[] keys = { 1583167538945796739L, 3674207176423179236L, 4276361995652238612L,
			8132911823431740735L, 6325462964877362857L, 2431562486397283833L, 905150152501525550L, 6519475747579075967L,
			3785206580867050932L, 9211715050633522965L, 8823035091886989470L, 988536820190858050L, 2777414019526032050L,
			754866240713337276L, 5951235395503734853L, 3232388899607534051L, 6015121144697476056L, 581173692838286402L,
			5210803411366403044L, 7205118003725776569L, 6682716573054884788L, 7247023246619080868L, 4389963132626641630L,
			6224131055251692761L, 4050972772503036389L, 4060198282179513646L, 6239148231373052994L, 4079096191736065997L,
			2943413422465042519L, 3205049590127416885L, 7515619127299159230L, 8629297149643621981L, 4485494277524327577L,
			5000640410836223927L, 2981903443309906033L, 4447891385605074380L, 3761506638597298339L, 5381228186777441477L,
			1032557784979168918L, 6140275299229978765L, 8578487942332635800L, 2483910602121548238L, 6556656666562698579L,
			7632472215077872960L, 136578013267933157L, 5689453268617489298L, 4734872925790102752L, 1654579275882165762L,
			2118022791610722276L, 7159597060513060018L, 2066385447322145208L, 7046623624663476521L, 9094259300168413997L,
			8784376561875019895L, 388902683094654873L, 4799292276270431762L, 8916368995583823531L, 8366495045115124318L,
			7157419416135046860L, 3813903770207901270L, 2893819081033041100L, 2441434826803835813L, 3875632983132258005L,
			6357944099744250796L, 8531522622509143773L, 2575914960911659799L, 5634206308409945202L, 203711338629881932L,
			5101999557765162706L, 8755908485919551432L, 4139028676348293679L, 9120772075171867128L, 6245771064388188597L,
			2158362043796697697L, 7779566257688025449L, 5343605432309424702L, 7616426139696386357L, 8547167715977449591L,
			4715186822846986349L, 4316535230936589771L, 6576553068445578050L, 3312455977972344281L, 3312742263190393671L,
			7586963463911562362L, 8729129613260853895L, 7002347525497336454L, 8358904601781186191L, 8108617572202108789L,
			1832116314736117039L, 8832928434653342760L, 9192282109477160703L, 4634316198834712000L, 5776524398899632250L,
			4299737679950120661L, 1807697755154648657L, 237944885768989825L, 7904621688929737426L, 8666334019902343218L,
			1270913570230440363L, 8476248717985594833L };

	// helper method that generates an array of random positive keys and prints it to standard out
	// as a Java array literal. keyValsLen determines how many numbers are printed.
	public static void printRandomKeysArray(int keyValsLen) {
		printRandomKeysArray(keyValsLen, System.out);
	}

	public static void printRandomKeysArray(int keyValsLen, PrintStream out) {
		rand = new SecureRandom();
		out.print("{");
		for (int i = 0; i < keyValsLen; i++) {
			// accept positive values only.
			long rand64;
			do {
				rand64 = rand.nextLong();
			} while (rand64 <= 0);
			// we use commas here, so we can simply copy/paste into Java code
			if (i != 0) {
				out.print(", ");
			}
			out.print(rand64 + "l");
		}
		out.println("}");
	}

}
