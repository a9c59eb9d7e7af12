/*
 * Adds the login data of a password user to what Principal already persists; since Principal maps
 * its hierarchy to a single table, these columns share that table with every other principal. The
 * class only holds values: no rule ties the counter, the dates, the disabled flag and the password
 * together.
 */
package cc.catalysts.cp.authentication;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Base class for users that log in with a password.
 */
@Entity
public abstract class AbstractUser extends Principal {

	private static final long serialVersionUID = 1L;

	private String authority;

	private boolean disabled;

	/**
	 * An Integer, so it can be null as well as a count.
	 */
	private Integer failedLoginCounter;

	private Date lastLogin;

	private Date lastLoginAttempt;

	private String password;

	public String getAuthority() {
		return authority;
	}

	public void setAuthority(String authority) {
		this.authority = authority;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public Integer getFailedLoginCounter() {
		return failedLoginCounter;
	}

	public void setFailedLoginCounter(Integer failedLoginCounter) {
		this.failedLoginCounter = failedLoginCounter;
	}

	/**
	 * TIMESTAMP keeps the time of day as well as the date.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	public Date getLastLogin() {
		return lastLogin;
	}

	public void setLastLogin(Date lastLogin) {
		this.lastLogin = lastLogin;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getLastLoginAttempt() {
		return lastLoginAttempt;
	}

	public void setLastLoginAttempt(Date lastLoginAttempt) {
		this.lastLoginAttempt = lastLoginAttempt;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
