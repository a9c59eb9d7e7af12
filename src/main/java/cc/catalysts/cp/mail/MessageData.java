package cc.catalysts.cp.mail;

/**
 * The content of a mail as an {@link IMessageDataHandler} resolves it: subject and (HTML or text) body.
 */
public class MessageData {

	private final String subject;

	private final String content;

	public MessageData(String subject, String content) {
		this.subject = subject;
		this.content = content;
	}

	public String getSubject() {
		return subject;
	}

	public String getContent() {
		return content;
	}

}
