/*
 * Tests how ExceptionConverter turns exceptions into the ones it hands to clients. Validation
 * failures from Spring binding and from Bean Validation become a ValidationException, summarised
 * by describe. Other exceptions are mapped by class or class name through registerClientException,
 * keeping the message, or come back unchanged when unmapped or when the target class cannot be
 * built with a message. isHandled is expected true for bind errors and registered types, false for
 * constraint violations and unmapped ones.
 */
package cc.catalysts.cp.exceptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;

import org.junit.Test;
import org.springframework.validation.BindException;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;

public class ExceptionConverterTest {

	/**
	 * A bean with a name property for the BindException to wrap.
	 */
	public static class Form {
		public String getName() {
			return null;
		}
	}

	/** A validation API object answering the named methods (and hashCode). */
	private static <T> T answering(Class<T> type, Map<String, Object> answers) {
		// Each call is answered from the map by method name, any other method gets null; hashCode
		// answers 1 because a null for its int result would throw when unboxed.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> method.getName().equals("hashCode") ? 1 : answers.get(method.getName())));
	}

	private static List<String> describe(Throwable converted) {
		List<String> result = new ArrayList<String>();
		for (ValidationError error : ((ValidationException) converted).getValidationErrors()) {
			// Arguments print in list form, e.g. [name, 3, SECONDS].
			result.add(error.getProperty() + " " + error.getMessage() + " " + error.getArguments());
		}
		return result;
	}

	@Test
	public void validationErrorsBecomeAValidationException() {
		BindException bind = new BindException(new Form(), "form");
		bind.addError(new FieldError("form", "name", null, false, new String[] { "required" },
				new Object[] { "name", 3, new Object(), TimeUnit.SECONDS }, null));
		// An object error has no field, so its property is expected as null and its arguments as
		// [].
		bind.addError(new ObjectError("form", new String[] { "form.invalid" }, null, null));
		assertEquals(Arrays.asList("name required [name, 3, SECONDS]", "null form.invalid []"), describe(ExceptionConverter.convert(bind)));
		assertTrue(ExceptionConverter.isHandled(bind));

		// Only the path's text and the message template are answered; every other call returns
		// null.
		javax.validation.Path path = answering(javax.validation.Path.class, Map.of("toString", "address.city"));
		ConstraintViolation<?> violation = answering(ConstraintViolation.class,
				Map.of("getPropertyPath", path, "getMessageTemplate", "{javax.validation.constraints.NotNull.message}"));
		ConstraintViolationException constraint = new ConstraintViolationException("invalid", Collections.<ConstraintViolation<?>> singleton(violation));
		assertEquals(Arrays.asList("address.city {javax.validation.constraints.NotNull.message} null"), describe(ExceptionConverter.convert(constraint)));
		// Converted, yet not counted as handled, unlike the BindException.
		assertFalse(ExceptionConverter.isHandled(constraint));
	}

	@Test
	public void registeredExceptionsBecomeTheirClientException() {
		ExceptionConverter.registerClientException(IOException.class, DuplicateInvocationException.class);
		// Registration also works by class name, and a name matching no class is accepted without
		// error.
		ExceptionConverter.registerClientException("java.lang.IllegalMonitorStateException", OptimisticLockingFailureException.class);
		ExceptionConverter.registerClientException("no.such.Exception", AuthenticationException.class);

		// FileNotFoundException is a subclass of IOException, so the IOException registration
		// covers it; the message is kept and no cause is attached.
		Throwable converted = ExceptionConverter.convert(new FileNotFoundException("gone"));
		assertEquals(DuplicateInvocationException.class, converted.getClass());
		assertEquals("gone", converted.getMessage());
		assertNull(converted.getCause());
		assertEquals(OptimisticLockingFailureException.class, ExceptionConverter.convert(new IllegalMonitorStateException("locked")).getClass());
		assertTrue(ExceptionConverter.isHandled(new IOException()));

		IllegalStateException unmapped = new IllegalStateException();
		// Unmapped exceptions come back as the same instance.
		assertSame(unmapped, ExceptionConverter.convert(unmapped));
		assertFalse(ExceptionConverter.isHandled(unmapped));
	}

	@Test
	public void aClientExceptionWithoutMessageConstructorLeavesTheExceptionAsItIs() {
		// ValidationException is registered as target, yet conversion is expected to give back the
		// original exception.
		ExceptionConverter.registerClientException(ArrayStoreException.class, ValidationException.class);
		ArrayStoreException ex = new ArrayStoreException("x");
		assertSame(ex, ExceptionConverter.convert(ex));
	}
}
