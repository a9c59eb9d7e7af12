package cc.catalysts.cp.remoting;

/**
 * Interface for classes giving support for serialization and object aware boolean logic. Allows also filtering data
 * by any specification within the object transformation process.
 * One implementation of the {@link ISerializationManager} might be used on a server installation defining which
 * information are transfered and which are filtered out. Multiple other implementations might be used on clients.
 *
 */
public interface ISerializationManager {

	/**
	 * Given an object this method either creates a new clean instance with the same meta data or traverses this object
	 * analog to the manager configuration and creates a new instance containing only given properties.
	 *
	 * @param obj the source object
	 * @return a new created instance as it is defined as successor
	 */
	<T> T transformObject(T obj);

	/**
	 * Runs resolve magic object procedure for the given poco object instance.
	 * First resolves any magice property and then created the poco graph before applying further transformation.
	 *
	 * @param value the value which must be carried out on the client-side
	 */
	void initializeObject(Object value);

	/**
	 * Activates an assertion routine for a given object. Assertion might be an annotation for the
	 * serialization process or something different.
	 * No usage might lead to a useless default assertion and might be overwritten in extending code.
	 * @param value the target object for the given assertion
	 */
	void assertObject(Object value);
}
