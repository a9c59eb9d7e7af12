package cc.catalysts.cp.dao;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Hook for component customization of the persistence settings.
 */
public interface IEntityManagerInitializer {

	/**
	 * Called with a JDBC template so a component can adjust persistence settings; it may throw any
	 * exception.
	 */
	void initialize(JdbcTemplate template) throws Exception;

}
