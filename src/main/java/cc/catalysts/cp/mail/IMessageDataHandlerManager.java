package cc.catalysts.cp.mail;

/**
 * Manages a list of {@link IMessageDataHandler} and provides access by supported mime type lookup
 */
public interface IMessageDataHandlerManager {
	/**
	 * Returns the registered message data handler for the given mime type
	 * @param template Requested mime type
	 * @return The handler used to retrieve data source for requested mime type
	 */
	IMessageDataHandler getHandler(String template);
}
