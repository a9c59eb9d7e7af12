package cc.catalysts.cp.exceptions;

/**
 * Base class of the exceptions that may be shipped to the client.
 */
public class ClientException extends Exception {

	private static final long serialVersionUID = 1L;

	public ClientException() {
		super();
	}

	public ClientException(final String message) {
		super(message);
	}

	public ClientException(final Throwable cause) {
		super(cause);
	}

	public ClientException(final String message, final Throwable cause) {
		super(message, cause);
	}

}
