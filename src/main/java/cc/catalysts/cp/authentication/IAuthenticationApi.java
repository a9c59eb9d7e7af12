package cc.catalysts.cp.authentication;

import cc.catalysts.cp.events.IEventDispatcher;
import cc.catalysts.cp.exceptions.AuthenticationException;
import cc.catalysts.cp.remoting.Argument;

import java.util.Collection;

import org.springframework.validation.BindException;

/**
 * Dispatches AuthenticationEvent to IAuthenticationListener, with AuthenticationEvents naming the
 * event kinds.
 */
public interface IAuthenticationApi extends
		IEventDispatcher<IAuthenticationListener, AuthenticationEvent, AuthenticationEvents> {

	/**
	 * Authenticates the current client. Pass on username and password.
	 * @param credentials Login credentials
	 * @param instanceUuid Instance that should be authenticated
	 * @param appSecurityKey Application specific key for security reasons
	 * @return Token containing the instance id that should be used from now on
	 * @throws AuthenticationException Failed login
	 */
	public Token authenticateUser(LoginCredentials credentials, String instanceUuid, String appSecurityKey)
			throws AuthenticationException;

	/**
	 * Create an impersonated user session
	 * @param user User object that should be impersonated
	 * @param instanceUuid Instance uuid
	 * @param securityKey Security key
	 * @return Token for the impersonated session
	 * @throws AuthenticationException If not allowed
	 */
	public Token createImpersonatedUserSession(AbstractUser user, String instanceUuid, String securityKey)
			throws AuthenticationException;

	/**
	 * Create a plugin session
	 * @param securityKey Security key
	 * @throws AuthenticationException If not allowed
	 */
	public void createPluginSession(String securityKey) throws AuthenticationException;

	/**
	 * Creates a new user session for the given user independent of any password
	 * check.
	 * @param username Username the new session should be created for
	 * @param instanceUuid Instance uuid
	 * @param appSecurityKey Application specific key for security reasons
	 * @return User the session was created for
	 * @throws AuthenticationException If not allowed
	 */
	public AbstractUser createUserSession(String username, String instanceUuid, String appSecurityKey)
			throws AuthenticationException;

	/**
	 * ends an active plugin session
	 */
	public void endPluginSession();

	/**
	 * Identifier of this authentication service instance.
	 */
	public String getUuid();

	/**
	 * impersonates another user without authentication.
	 * @param caller to impersonate
	 * @throws AuthenticationException will be thrown when the caller has no
	 *         permission to impersonate.
	 */
	public void impersonateSession(AbstractUser caller) throws AuthenticationException;

	/**
	 * Logs out the current client
	 */
	public void logout();

	/**
	 * performs a ping on the server.
	 */
	public void ping();

	/**
	 * Registers a new user
	 * @param credentials LoginCredentials
	 * @param additionalData additional data (optionally)
	 * @param instanceUuid Instance uuid
	 * @param appSecurityKey Application specific key for security reasons
	 * @return Token with instance id
	 * @throws AuthenticationException Failed registration
	 * @throws BindException Data is not valid
	 */
	public Token registerUser(LoginCredentials credentials, Collection<Argument> additionalData, String instanceUuid,
			String appSecurityKey) throws AuthenticationException, BindException;

}
