/*
 * Converts dates to and from ISO-8601 text, either as UTC date-times with a colon-separated offset
 * or as plain dates. Each call builds a new SimpleDateFormat through a private factory, so no
 * formatter is shared between calls. Parsing first rewrites a trailing "Z" or "+hh:mm" into the
 * "+hhmm" form that the pattern's Z letter reads, then hands the text to the formatter.
 */
package cc.catalysts.cp.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang.time.DateUtils;

public final class ISODateFormatUtils {

    private ISODateFormatUtils() {

    }

    public static String formatISODateTime(final Date dateTime) {
        Validate.notNull(dateTime);
        // calculate and add string format UTC time zone like "+01:00"
        DateFormat dateTimeFormat = ISODateFormatUtils.getISODateTimeFormat();
        String formattedValue = dateTimeFormat.format(dateTime);
        // The Z letter yields "+0000"; inserting a colon before the last two characters gives
        // "+00:00", so output ends like "...T12:00:00+00:00".
        return formattedValue.substring(0, formattedValue.length() - 2) + ":"
                + formattedValue.substring(formattedValue.length() - 2);
    }

    public static Date parseISODateTime(final String formattedValue) throws ParseException {
        Validate.notEmpty(formattedValue);
        // Convert +01:00 to UTC +0100 and parse
        String converted;
        if (formattedValue.endsWith("Z") || formattedValue.endsWith("z")) {
            converted = formattedValue.substring(0, formattedValue.length() - 1) + "+0000";
        } else if (formattedValue.matches("(.+?)(\\+|\\-)(\\d{2}):(\\d{2})")) {
            converted = formattedValue.substring(0, formattedValue.length() - 3)
                    + formattedValue.substring(formattedValue.length() - 2);
        } else {
            converted = formattedValue;
        }
        DateFormat dateTimeFormat = ISODateFormatUtils.getISODateTimeFormat();
        return dateTimeFormat.parse(converted);
    }

    private static DateFormat getISODateTimeFormat() {
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        dateTimeFormat.setTimeZone(DateUtils.UTC_TIME_ZONE);
        return dateTimeFormat;
    }

    public static String formatISODate(final Date date) {
        Validate.notNull(date);
        // TODO: Does the DateFormat cache the input and does not compile the
        // pattern every time ?
        DateFormat dateFormat = ISODateFormatUtils.getISODateFormat();
        return dateFormat.format(date);
    }

    public static Date parseISODate(final String formattedValue) throws ParseException {
        Validate.notEmpty(formattedValue);
        DateFormat dateFormat = ISODateFormatUtils.getISODateFormat();
        return dateFormat.parse(formattedValue);
    }

    /**
     * No time zone is set here, so plain dates use the JVM default zone, unlike the UTC date-time
     * format.
     */
    private static DateFormat getISODateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }

}
