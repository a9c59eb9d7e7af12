package cc.catalysts.eeuro.android.util.exception;

/**
 * Represents a failed login attempt.
 */
public class FailedLoginException extends Exception {

	/**
	 * Carries no message or cause; only the type tells callers that login failed.
	 */
	private static final long serialVersionUID = 1L;

}
