package cc.catalysts.cp.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a published implementation.
 * Takes the published interface as a parameter.
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Api {

	/**
	 * The published interface that the annotated class implements; read at runtime because retention
	 * is RUNTIME.
	 */
	Class<?> publishedInterface();

}
