/*
 * An immutable, serializable record of one validation failure: the property, a message or code,
 * and optional arguments.
 */
package cc.catalysts.cp.exceptions;

import java.io.Serializable;
import java.util.Collection;

public class ValidationError implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String property;
	
	private final String message;
	
	/**
	 * ExceptionConverter passes null here for constraint violations and primitive-only values for
	 * bind errors; property is null for non-field bind errors.
	 */
	private final Collection<? extends Serializable> arguments;

	public ValidationError(final String property, final String message, final Collection<? extends Serializable> arguments) {
		this.property = property;
		this.message = message;
		this.arguments = arguments;
	}

	public Collection<? extends Serializable> getArguments() {
		return arguments;
	}

	public String getMessage() {
		return message;
	}

	public String getProperty() {
		return property;
	}
	
}
