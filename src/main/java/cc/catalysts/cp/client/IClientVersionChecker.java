/*
 * Decides whether another version string, given extra detail, is compatible.
 */
package cc.catalysts.cp.client;

public interface IClientVersionChecker {
	boolean isCompatible(String otherVersion, String detail);
}
