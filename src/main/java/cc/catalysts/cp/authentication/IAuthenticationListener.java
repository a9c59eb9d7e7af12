package cc.catalysts.cp.authentication;

import cc.catalysts.cp.events.listeners.IEventListener;

/**
 * Listener interface that can be registered at the Server
 * ({@link IAuthenticationApi}) so that the listeners receive event objects
 *
 */
public interface IAuthenticationListener extends IEventListener {

	/**
	 * Called when a user logged into the system
	 * @param event Login event
	 */
	public void userLoggedIn(AuthenticationEvent event);

	/**
	 * Called when a user logged out of the system
	 * @param event Logout event
	 */
	public void userLoggedOut(AuthenticationEvent event);
}
