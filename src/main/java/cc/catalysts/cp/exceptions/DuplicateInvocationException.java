/*
 * A ClientException with no state of its own, offering the four usual constructor forms: empty,
 * message, cause, and message with cause.
 */
package cc.catalysts.cp.exceptions;

public class DuplicateInvocationException extends ClientException {

	private static final long serialVersionUID = 1L;

	public DuplicateInvocationException() {
		super();
	}

	public DuplicateInvocationException(final String message) {
		super(message);
	}

	public DuplicateInvocationException(final Throwable cause) {
		super(cause);
	}

	public DuplicateInvocationException(final String message, final Throwable cause) {
		super(message, cause);
	}

}
