/*
 * Holds application-wide constant values as static final fields.
 */
package cc.catalysts.eeuro.android;

public class AppConstants {
   public static final String Sparkasse = "spark";
}
