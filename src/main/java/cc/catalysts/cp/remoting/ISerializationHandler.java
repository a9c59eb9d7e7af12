package cc.catalysts.cp.remoting;

import java.beans.PropertyDescriptor;

/**
 * Interface for classes which handle serialization and object aware boolean logic for a specific magic object type.
 * Magic objects are objects which are mapped serialized against an id instead of serializing and transmitting the whole
 * state and recreate the object in this state on the client side.
 */
public interface ISerializationHandler<T> {

	/**
	 * Get magic object type which is handled by this instance.
	 *
	 * @return the magic object handler type
	 */
	Class<T> getObjectType();

	/**
	 * A generic filter method for purposes like extendet object validation. Returning true for the given object
	 * will be ignored in the transfer process.
	 *
	 * @param obj the given object for the filter method
	 * @return true if the object should be filtered and false otherwise
	 */
	boolean filterPostTransform(T obj);

	/**
	 * A generic filter method for purposes like extendet object validation. Returning true for the given object
	 * will be ignored in the transfer process.
	 *
	 * @param obj the given object for the filter method
	 * @return true if the object should be filtered and false otherwise
	 */
	boolean filterPreTransform(T obj);

	/**
	 * Returns a recreated property value for the specified schema and magic object instance if the property
	 * is magic and needs to be mapped. Returns null otherwise.
	 *
	 * @param propertyDescriptor the metadata descriptor for this property
	 * @param obj the magic object instance on which to resolve the property
	 * @return property value if magic and null otherwise.
	 */
	Object getValue(PropertyDescriptor propertyDescriptor, T obj);
}
