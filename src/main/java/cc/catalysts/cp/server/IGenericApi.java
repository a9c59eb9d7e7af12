package cc.catalysts.cp.server;

/**
 * Server side generic api entry
 */
public interface IGenericApi {
	/**
	 * Invokation of remote service and method
	 * @param serviceName name of the service to call
	 * @param methodName name of the method to call
	 * @param args arguments of the call
	 * @return Any type which must be ready for transportation
	 * @throws Throwable any error raised by the invoked method
	 */
	Object invoke(String serviceName, String methodName, Object[] args) throws Throwable;

	boolean isGenericApiCall();
}
