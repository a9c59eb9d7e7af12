package cc.catalysts.cp.remoting;

/**
 * The interface used by any services using a serialization manager.
 *
 */
public interface ISerializationManagerAware {

	void setSerializationManager(ISerializationManager serializationManager);
}
