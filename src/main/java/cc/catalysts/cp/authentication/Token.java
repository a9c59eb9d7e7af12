/*
 * Immutable result of a login that pairs the instance uuid, exposed through IInstanceAware, with a
 * session uuid. It defines no equals or hashCode, so two tokens compare by identity.
 */
package cc.catalysts.cp.authentication;

import cc.catalysts.cp.instance.IInstanceAware;

import java.io.Serializable;

/**
 * A token which contains information that was generated at user login.
 *
 */
public class Token implements IInstanceAware, Serializable {

	private static final long serialVersionUID = 1L;

	private final String instanceUuid;

	private final String sessionUuid;

	public Token(String instanceUuid, String sessionUuid) {
		this.instanceUuid = instanceUuid;
		this.sessionUuid = sessionUuid;
	}

	@Override
	public String getInstanceUuid() {
		return instanceUuid;
	}

	public String getSessionUuid() {
		return sessionUuid;
	}

}
