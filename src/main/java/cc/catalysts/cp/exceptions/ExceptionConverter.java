package cc.catalysts.cp.exceptions;

import cc.catalysts.cp.util.ClassUtils;
import cc.catalysts.cp.util.GenericsUtils;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.validation.BindException;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;

/**
 * Diese Klasse konvertiert {@link Exception}s anhand registrierter Zuordnungen in {@link ClientException}s
 *
 */
public final class ExceptionConverter {

	/** Logger für diese Klasse */
	private static final Logger logger = LoggerFactory.getLogger(ExceptionConverter.class);

	/**
	 * Not ordered and not synchronized; when several registered types match, the one chosen
	 * depends on hash order, not on registration.
	 */
	private static final Map<Class<? extends Exception>, Class<? extends ClientException>> exceptionMappings = GenericsUtils.newMap();

	public static void registerClientException(final Class<? extends Exception> exception, final Class<? extends ClientException> clientException) {
		exceptionMappings.put(exception, clientException);
	}

	/**
	 * Lets callers map types that may be absent at runtime; an unknown name only logs a warning
	 * and registers nothing.
	 */
	public static void registerClientException(final String exception, final Class<? extends ClientException> clientException) {
		try {
			// The cast is unchecked, so a name of a non-Exception class is stored anyway.
			registerClientException((Class<? extends Exception>) Class.forName(exception), clientException);
		} catch (final ClassNotFoundException e) {
			logger.warn(e.getMessage(), e);
		}
	}

	/**
	 * Konvertiert die Exceptions, die hier her geroutet werden in die der Sprache des Clients
	 *
	 * @param ex
	 *            die gefangene Exception im Standard Exception Handling
	 * @return die konvertierte Exception, oder <code>ex</code>, wenn keine Konvertierung greift
	 */
	public static Throwable convert(Throwable ex) {
		// Validation types are converted before the mapping table and need no registration.
		if (ex instanceof BindException) {
			ex = convert((BindException) ex);
		} else if (ex instanceof ConstraintViolationException) {
			ex = convert((ConstraintViolationException) ex);
		} else {
			for (final Map.Entry<Class<? extends Exception>, Class<? extends ClientException>> entry : exceptionMappings.entrySet()) {
				// Matches subclasses too, so registering a base type covers all its descendants.
				if (entry.getKey().isAssignableFrom(ex.getClass())) {
					ex = convert(entry.getValue(), ex);
					break;
				}
			}
		}
		return ex;
	}

	/**
	 * Wandelt eine. {@link ConstraintViolationException} in eine {@link ValidationException} um
	 *
	 * @param ex
	 *            Exception
	 * @return ValidationException
	 */
	private static ValidationException convert(final ConstraintViolationException ex) {
		final Collection<ValidationError> errors = GenericsUtils.newList();
		for (final ConstraintViolation<?> violation : ex.getConstraintViolations()) {
			// Constraint violations carry the message template, not the interpolated text, and no
			// arguments.
			errors.add(new ValidationError(violation.getPropertyPath().toString(), violation.getMessageTemplate(), null));
		}
		return new ValidationException(ex.getMessage(), errors);
	}

	/**
	 * {@link BindException} in eine {@link ValidationException} konvertieren
	 *
	 * @param ex
	 *            Exception
	 * @return ValidationException
	 */
	private static ValidationException convert(final BindException ex) {
		final Collection<ValidationError> errors = GenericsUtils.newList();
		ObjectError error;
		Collection<Serializable> arguments;
		for (final Iterator<ObjectError> iter = ex.getAllErrors().iterator(); iter.hasNext();) {
			error = iter.next();
			arguments = convertArguments(error.getArguments());
			if (error instanceof FieldError) {
				final FieldError fieldError = (FieldError) error;
				errors.add(new ValidationError(fieldError.getField(), error.getCode(), arguments));
			} else {
				// Global (object) errors have no field, so property is null.
				errors.add(new ValidationError(null, error.getCode(), arguments));
			}
		}
		return new ValidationException(ex.getMessage(), errors);
	}

	/**
	 * @param arguments
	 *            die errorargumente
	 * @return Liste der primitiven Argumente
	 */
	private static Collection<Serializable> convertArguments(final Object[] arguments) {
		final Collection<Serializable> serializables = GenericsUtils.newList();
		if (arguments != null) {
			for (final Object argument : arguments) {
				// nur primitive Datentypen durchlassen
				if (ClassUtils.isPrimitive(argument)) {
					serializables.add((Serializable) argument);
				}
			}
		}
		return serializables;
	}

	/**
	 * Konvertiert <code>ex</code> in eine <code>targetException</code>, indem es sich über Reflection den
	 * String-Konstruktor von <code>targetException</code> beschafft. Ist dieser nicht vorhanden, wird die Exception
	 * nicht umgewandelt.
	 *
	 * @param targetException
	 *            Zielklasse
	 * @param ex
	 *            umzuwandelnde Exception
	 * @return konvertierte Exception
	 */
	private static Throwable convert(final Class<? extends ClientException> targetException, Throwable ex) {
		try {
			// The target must offer a public String constructor; otherwise the original exception
			// is returned unchanged.
			final Constructor<? extends ClientException> constructor = targetException.getConstructor(String.class);
			// Only the message is carried over; the cause and stack trace of ex are not kept.
			ex = constructor.newInstance(ex.getMessage());
		} catch (final Exception e) {
			// Konstruktor fehlt oder Instanziierung fehlgeschlagen
			logger.error(e.getMessage(), e);
		}
		return ex;
	}

	/**
	 * Entscheidet anhand der Klasse, ob die konkrete Exception behandelt wird
	 *
	 * @param ex
	 *            die zu prüfende Exception
	 * @return <code>true</code>, wenn die Exception konvertiert wird
	 */
	public static boolean isHandled(final Exception ex) {
		// Unlike convert, ConstraintViolationException is reported unhandled unless registered.
		boolean handled = true;
		if (!(ex instanceof BindException)) {
			handled = false;
			for (final Class<? extends Exception> key : exceptionMappings.keySet()) {
				if (key.isAssignableFrom(ex.getClass())) {
					handled = true;
					break;
				}
			}
		}
		return handled;
	}

	/**
	 * Utility-Klasse, keine Instanzen
	 */
	private ExceptionConverter() {
		// nichts
	}

}
