/*
 * Immutable login or logout event carrying a user id and an environment string, tied to an event
 * source. Equality and hashing use only those two fields, so two events for the same user and
 * environment are equal even when their sources differ.
 */
package cc.catalysts.cp.authentication;

import cc.catalysts.cp.events.ClientEvent;
import cc.catalysts.cp.events.EventSource;

/**
 * A user login/logout event
 *
 */
public class AuthenticationEvent extends ClientEvent {

	private static final long serialVersionUID = 1L;

	private final long userId;

	private final String environment;

	/**
	 * Leaves userId at 0 and environment null, so all events built this way are equal to each
	 * other.
	 */
	protected AuthenticationEvent() {
		this.userId = 0;
		this.environment = null;
	}

	public AuthenticationEvent(EventSource eventSource, long userId, String environment) {
		super(eventSource);
		this.userId = userId;
		this.environment = environment;
	}

	public String getEnvironment() {
		return environment;
	}

	public long getUserId() {
		return userId;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		AuthenticationEvent other = (AuthenticationEvent) obj;
		if (environment == null) {
			if (other.environment != null) {
				return false;
			}
		}
		else if (!environment.equals(other.environment)) {
			return false;
		}
		if (userId != other.userId) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((environment == null) ? 0 : environment.hashCode());
		// Folds the 64-bit id into 32 bits by XORing its halves, e.g. id 1L<<32 gives 1 ^ 0 = 1.
		result = prime * result + (int) (userId ^ (userId >>> 32));
		return result;
	}

}
