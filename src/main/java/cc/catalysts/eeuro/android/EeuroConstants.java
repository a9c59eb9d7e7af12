package cc.catalysts.eeuro.android;

/**
 * Constants of the app: the key of the issuer data and the categories of the partner filters.
 */
public class EeuroConstants {
   /**
    * DES key (8 bytes) that data.json of each issuer export is encrypted with.
    */
   public static final byte[] DATA_KEY = { 0x65, 0x45, 0x75, 0x72, 0x6f, 0x44, 0x61, 0x74 };

   /**
    * Category ids shown by the "single" filter; sorted ascending, they are binary-searched.
    */
   public static final long[] FILTER_SINGLE_CATEGORIES = { 1, 2 };

   /**
    * Category ids shown by the "multi" filter; sorted ascending, they are binary-searched.
    */
   public static final long[] FILTER_MULTI_CATEGORIES = { 3, 4 };
}
