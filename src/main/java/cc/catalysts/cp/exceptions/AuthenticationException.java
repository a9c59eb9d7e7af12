/*
 * A ClientException for failed authentication, with one string key per failure reason, each
 * prefixed authentication.failed; a key can be passed to the single-String constructor.
 */
package cc.catalysts.cp.exceptions;

public class AuthenticationException extends ClientException {

	public static final String ALREADY_LOGGED_IN = "authentication.failed.already.loggedin";
	public static final String CLIENT_ID_NULL = "authentication.failed.clientid.null";
	public static final String COULD_NOT_CREATE_SESSION_FOR_ID = "authentication.failed.could.not.create.session";
	public static final String INCOMPATIBLE_VERSION = "authentication.failed.incompatible.version";
	public static final String SESSION_EXPIRED = "authentication.failed.session.expired";
	public static final String USER_DELETED = "authentication.failed.user.deleted";
	public static final String USER_DISABLED = "authentication.failed.user.disabled";
	public static final String USER_LOCKED = "authentication.failed.user.locked";
	public static final String USER_UNKNOWN = "authentication.failed.user.unknown";
	public static final String WRONG_PASSWORD = "authentication.failed.wrong.password";

	private static final long serialVersionUID = 1L;

	public AuthenticationException() {
		super();
	}

	/**
	 * This public String constructor lets ExceptionConverter map other exceptions onto this class,
	 * because it builds targets through getConstructor(String.class) and keeps the original
	 * exception when none exists.
	 */
	public AuthenticationException(final String message) {
		super(message);
	}

}
