/*
 * A ClientException carrying the ValidationErrors found while validating input; ExceptionConverter
 * builds it from bind errors and constraint violations.
 */
package cc.catalysts.cp.exceptions;

import java.util.Collection;

/**
 * Resembles errors that occurred while validating input
 *
 */
public class ValidationException extends ClientException {

	private static final long serialVersionUID = 1L;

	private final Collection<ValidationError> validationErrors;

	/**
	 * This form leaves validationErrors null, so callers of getValidationErrors must handle null
	 * as well as an empty collection.
	 */
	public ValidationException() {
		this.validationErrors = null;
	}

	public ValidationException(final Collection<ValidationError> validationErrors) {
		this.validationErrors = validationErrors;
	}

	public ValidationException(final String message, final Collection<ValidationError> validationErrors) {
		super(message);
		this.validationErrors = validationErrors;
	}

	/**
	 * @return the validationErrors
	 */
	public Collection<ValidationError> getValidationErrors() {
		return this.validationErrors;
	}

}
