package cc.catalysts.cp.plugin.http;

/**
 * Exception instance indicating that access to given http resource was refused.
 */
public class AccessDeniedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * The request was refused by the server
	 */
	public AccessDeniedException() {
	}

	/**
	 * Access was denied due to the given cause
	 * @param cause Security exception which was thrown
	 */
	public AccessDeniedException(final Exception cause) {
		super(cause);
	}
}
