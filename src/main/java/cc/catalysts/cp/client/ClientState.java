package cc.catalysts.cp.client;

import java.io.Serializable;

/**
 * Session state of one client, identified by the session uuid.
 */
public class ClientState implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String uuid;

	public ClientState(String uuid) {
		this.uuid = uuid;
	}

	public String getUuid() {
		return uuid;
	}

}
