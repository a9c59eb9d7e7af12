/*
 * Event kinds whose names match the listener's login and logout callbacks.
 */
package cc.catalysts.cp.authentication;

public enum AuthenticationEvents {

	userLoggedIn,

	userLoggedOut
}
