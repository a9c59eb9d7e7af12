package cc.catalysts.cp.util;

import java.util.Date;

/**
 * Utility methods related to the metadata of classes.
 * 
 */
public final class ClassUtils {

    /**
     * Checks if the instance is a primitive, a simple value (boolean, char
     * sequence, number or date) or an enum.
     * 
     * 
     * @param instance
     *            The object to check.
     * @return <code>true</code> if the instance is a primitive, a simple value
     *         or an enum. <code>false</code> otherwise.
     */
    public static <T> boolean isPrimitive(final T instance) {
        return instance.getClass().isEnum() || instance.getClass().isPrimitive() || instance instanceof Boolean
                || instance instanceof CharSequence || instance instanceof Number || instance instanceof Date;
    }

    /**
     * <p>
     * Constructs a new {@link ClassUtils} and prevents instantiation of this
     * utility class.
     * </p>
     */
    private ClassUtils() {
        // Prevents instantiation.
    }

}
