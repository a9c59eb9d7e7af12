package cc.catalysts.cp.authentication;

import java.io.Serializable;

/**
 * Username and password a client logs in or registers with.
 */
public class LoginCredentials implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String username;

	private final String password;

	public LoginCredentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

}
