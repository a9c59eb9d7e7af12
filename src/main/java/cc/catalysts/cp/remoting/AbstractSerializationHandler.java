package cc.catalysts.cp.remoting;

import java.beans.PropertyDescriptor;

/**
 * Base class for classes which handle serialization and object aware boolean logic for a specific magic object type.
 * Magic objects are objects which are mapped serialized against an id instead of serializing and transmitting the whole
 * state and recreate the object in this state on the client side.
 */
public abstract class AbstractSerializationHandler<T> implements ISerializationHandler<T> {
	private final Class<T> objectType;

	protected AbstractSerializationHandler(Class<T> objectType) {
		this.objectType = objectType;
	}

	public Class<T> getObjectType() {
		return objectType;
	}

	@Override
	public boolean filterPostTransform(T object) {
		return false;
	}

	@Override
	public boolean filterPreTransform(T object) {
		return false;
	}

	/**
	 * Returns a recreated property value for the specified schema and magic object instance if the property
	 * is magic and needs to be mapped. Returns null otherwise.
	 *
	 * @param propertyDescriptor the metadata descriptor for this property
	 * @param object the magic object instance on which to resolve the property
	 * @return property value if magic and null otherwise.
	 */
	@Override
	public Object getValue(PropertyDescriptor propertyDescriptor, T object) {
		return null;
	}

}
