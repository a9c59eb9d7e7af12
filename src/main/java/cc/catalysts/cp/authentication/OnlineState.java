package cc.catalysts.cp.authentication;

import java.io.Serializable;
import java.util.Date;

/**
 * Contains informations about an online state of a user on a client
 *
 */
public class OnlineState implements Serializable {

	/**
	 * Holds client and since as given; the Date is not copied, so a caller mutating it changes
	 * this state.
	 */
	private static final long serialVersionUID = 1L;

	private final String client;

	private final Date since;

	public OnlineState(String client, Date since) {
		this.client = client;
		this.since = since;
	}

	public Date getSince() {
		return since;
	}

	public String getClient() {
		return client;
	}

}
