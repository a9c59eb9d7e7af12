/*
 * Checked exception whose message is always "No network connection available", optionally wrapping
 * the exception that caused it.
 */
package cc.catalysts.cp.shared.client.android.exception;

public class NoNetworkConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoNetworkConnectionException(final Exception e) {
		super("No network connection available", e);
	}

	public NoNetworkConnectionException() {
		super("No network connection available");
	}

}
