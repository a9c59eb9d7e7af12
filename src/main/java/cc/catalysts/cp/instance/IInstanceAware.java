package cc.catalysts.cp.instance;

/**
 * Used by connection based session implementations to inject instance uuids into the connection process.
 */
public interface IInstanceAware {
	String getInstanceUuid();
}
