/*
 * Formats a distance given in kilometres as text, switching to metres below one kilometre.
 */
package cc.catalysts.eeuro.android.util;

public class StringFormat {
    private static final String metresFormat = "%.0f m";
    /**
     * The escaped percent yields a second format string: with 1 decimal it becomes %.1f km.
     */
    private static final String kilometresFormat = "%%.%df km";

    public static String formatDistance(double kilometers) {
        return formatDistance(kilometers, 1);
    }

    public static String formatDistance(double kilometers, int kilometresCommas) {
        String distanceString = "-";
        // Exactly zero gives a dash; 0.25 gives 250 m, and 3.14159 with one decimal gives 3.1 km.
        if (kilometers != 0) {
            String kmFormatString = String.format(kilometresFormat, kilometresCommas);
            if (kilometers >= 1) {
                distanceString = String.format(kmFormatString, kilometers);
            } else {
                distanceString = String.format(metresFormat, kilometers * 1000);
            }
        }
        return distanceString;
    }
}
