/*
 * Checks that ISO date-time strings in each offset form parse to the same instant, that formatting
 * writes UTC, and that a date-only value round-trips.
 */
package cc.catalysts.cp.util;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

public class ISODateFormatUtilsTest {

	private static final Date NOON_UTC = new Date(1341316800000L); // 2012-07-03T12:00:00Z

	@Test
	public void formatsInUtcAndParsesEveryZoneForm() throws Exception {
		// UTC is written as +00:00, not as Z.
		assertEquals("2012-07-03T12:00:00+00:00", ISODateFormatUtils.formatISODateTime(NOON_UTC));
		assertEquals(NOON_UTC, ISODateFormatUtils.parseISODateTime("2012-07-03T12:00:00Z"));
		// 14:00 at +02:00 and 07:00 at -0500 are both 12:00 UTC, so each must equal NOON_UTC; the
		// second also checks an offset without a colon.
		assertEquals(NOON_UTC, ISODateFormatUtils.parseISODateTime("2012-07-03T14:00:00+02:00"));
		assertEquals(NOON_UTC, ISODateFormatUtils.parseISODateTime("2012-07-03T07:00:00-0500"));

		Date day = ISODateFormatUtils.parseISODate("2012-07-03");
		// Only round-tripping is checked, so the time zone of the parsed midnight is not pinned
		// down.
		assertEquals("2012-07-03", ISODateFormatUtils.formatISODate(day));
	}
}
