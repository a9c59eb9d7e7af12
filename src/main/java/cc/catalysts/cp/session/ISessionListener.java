package cc.catalysts.cp.session;

import cc.catalysts.cp.events.listeners.IEventListener;

/**
 * A parent interface definition for listeners which are bound to specified SessionEvents.
 */
public interface ISessionListener extends IEventListener {
	/**
	 * An event which is fired on session expiring
	 * @param event SessionEvent holding the uuids of the expired sessions
	 */
	void sessionExpired(SessionEvent event);
}
