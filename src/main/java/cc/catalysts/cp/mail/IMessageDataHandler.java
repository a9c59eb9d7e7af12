package cc.catalysts.cp.mail;

import java.util.Map;

import org.springframework.context.MessageSource;

/**
 * Used to ship mail sending data source with a {@link IMessageDataHandlerManager}
 */
public interface IMessageDataHandler {
	/**
	 * Retrieves message data. Implementation may contain arbitrary tasks to build up the given data
	 * @param mimeType Mime type of the message source
	 * @param marker An arbitrary string made accessible by the implementation in the process of retrieving the message source
	 * @param strings Additional parameters passed to implementation in the process of retrieving the message source
	 * @return Resolved message data
	 */
	MessageData getData(String mimeType, String marker, Map<String, String> strings);

	/**
	 * The instance of the spring message source which can be used in conjunction with the HtmlFileUtil
	 * @return The in HtmlText loader used message bundle instance
	 */
	MessageSource getMessageSource();

	/**
	 * List of mime types which can be retrieved by this handler
	 * @return String array with all supported mime types
	 */
	String[] getSupportedTemplates();

	/**
	 * Called if an error occurs during mail sending
	 * @param mimeType Mime type of the message source
	 * @param to Receiver of the message
	 * @param strings Additional parameters of the message
	 * @param e The error which occurred
	 */
	void messageError(String mimeType, String to, Map<String, String> strings, Exception e);

	/**
	 * Called if message was successfully sent
	 * @param mimeType Mime type of the message source
	 * @param to Receiver of the message
	 * @param strings Additional parameters of the message
	 */
	void messageSent(String mimeType, String to, Map<String, String> strings);
}
