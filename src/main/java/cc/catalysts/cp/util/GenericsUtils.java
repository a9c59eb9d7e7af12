package cc.catalysts.cp.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Factories for new, empty, mutable collections whose type parameters are inferred from the assignment.
 */
public final class GenericsUtils {

	public static <K, V> Map<K, V> newMap() {
		return new HashMap<K, V>();
	}

	/**
	 * @return a map that keeps the insertion order
	 */
	public static <K, V> Map<K, V> newLinkedMap() {
		return new LinkedHashMap<K, V>();
	}

	public static <T> List<T> newList() {
		return new ArrayList<T>();
	}

	public static <T> Set<T> newSet() {
		return new HashSet<T>();
	}

	private GenericsUtils() {
		// Prevents instantiation.
	}
}
