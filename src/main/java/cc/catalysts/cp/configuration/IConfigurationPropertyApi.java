/*
 * String key-value parameter store with lookup by key and put.
 */
package cc.catalysts.cp.configuration;

public interface IConfigurationPropertyApi {

	String getParameter(String key);

	void putParameter(String key, String value);

}
