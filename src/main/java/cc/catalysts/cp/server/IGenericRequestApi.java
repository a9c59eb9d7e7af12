package cc.catalysts.cp.server;

/**
 * Same api as {@link IGenericApi} but with specific user and session id to run a method.
 */
public interface IGenericRequestApi {
	Object invoke(String uuid, long userId, String serviceName, String methodName, Object[] args) throws Throwable;

	boolean isGenericApiCall();
}
