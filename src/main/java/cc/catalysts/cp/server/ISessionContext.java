package cc.catalysts.cp.server;

/**
 * Interface hiding api methods outside of interface package to access identity and context management.
 */
public interface ISessionContext {
	/**
	 * Resets any assigned identity and session data and activates an anonymous user for further API calls
	 */
	void activateAnonymousUser();

	/**
	 * Marks the current session as being bound to a plugin
	 */
	void activateMonitor();

	/**
	 * Activates a user for further API calls. Reests thread binding of current user.
	 * @param userId id of the user to activate
	 */
	void activateUser(long userId);

	/**
	 * Resets any afore bound user on the thread but don't activates an anonymous user behind.
	 */
	void deactivateUser();

	/**
	 * Returns if current call runs within the context of a plugin
	 * @return True if API call comes from plugin, false otherwise
	 */
	boolean isPluginSession();
}
