package cc.catalysts.cp.plugin.http;

/**
 * Indicates that a given response from http server could not be parsed and thrown. The containing text of that reponse
 * is contained in the exception object.
 */
public class ResponseParseException extends Exception {
	private static final long serialVersionUID = 1L;
	private final String response;

	public ResponseParseException(String response, Exception cause){
		super("Error at parsing response", cause);
		this.response = response;
	}

	public String getResponse() {
		return response;
	}
}
