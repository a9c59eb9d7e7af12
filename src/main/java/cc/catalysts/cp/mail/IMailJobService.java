package cc.catalysts.cp.mail;

import java.util.Map;

/**
 * Service for mail sending.
 */
public interface IMailJobService {
	/**
	 * Schedules sending of a mail being drawn from the given mime type.
	 * @param mimeType Mime type of the message source
	 * @param to Receiver of the message
	 * @param marker An arbitrary string made accessible to the IMessageDataHandler retrieving the message source
	 * @param strings Additional parameters passed to IMessageDataHandler in the process of retrieving the message source
	 */
	void scheduleMail(String mimeType, String to, String marker, Map<String, String> strings);

	/**
	 * Sends a mail being drawn from the given mime type. The method waits until sending is complete or failure occurs.
	 * @param mimeType Mime type of the message source
	 * @param to Receiver of the message
	 * @param strings Additional parameters passed to IMessageDataHandler in the process of retrieving the message source
	 */
	void sendMailNow(String mimeType, String to, Map<String, String> strings) throws Exception;

	/**
	 * Sends a mail being drawn from the given mime type. The method waits until sending is complete or failure occurs.
	 * @param mimeType Mime type of the message source
	 * @param to Receiver of the message
	 * @param strings Additional parameters passed to IMessageDataHandler in the process of retrieving the message source
	 * @param attachments Resource to be added as attachments
	 */
	void sendMailNow(String mimeType, String to, Map<String, String> strings, Map<String, Object> attachments) throws Exception;
}
