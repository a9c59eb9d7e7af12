/*
 * Abstract schema update step run against a JdbcTemplate; it may throw any exception.
 */
package cc.catalysts.cp.dao;

import org.springframework.jdbc.core.JdbcTemplate;

public abstract class SchemaUpdater {

	public abstract void run(JdbcTemplate template) throws Exception;

}
