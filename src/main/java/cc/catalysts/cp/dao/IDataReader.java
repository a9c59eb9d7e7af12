package cc.catalysts.cp.dao;

import java.util.List;
import java.util.Map;

/**
 * Generic read access; the result type T is inferred at the call site and is not checked against
 * the query.
 */
public interface IDataReader {

	<T> List<T> find(String query, Object... values);

	<T> T find(Class<T> type, Object pk);

	<T> List<T> find(int firstResult, int maxResults, String query, Map<String, ?> params);
	<T> List<T> find(int maxResults, String query, Map<String, ?> params);

	/**
	 * Get a single entity with a named query and named query parameters.
	 * @param namedQuery query name
	 * @param params query parameters
	 */
	<T> T findEntityByNamedQueryAndNamedParams(String namedQuery, Map<String, ?> params);

	<T> T findEntity(String sql, Object... params);

	<T> T findEntity(String sql, Map<String, ?> params);

	/**
	 * Get a list of entities with a named query and named query parameters.
	 * @param namedQuery query name
	 * @param params query parameters
	 */
	<T> List<T> findByNamedQueryAndNamedParams(final String namedQuery, final Map<String, ?> params);

	/**
	 * Get a list of entities with a named query and named query parameters and specific first and max results range
	 * @param namedQuery query name
	 * @param params query parameters
	 */
	<T> List<T> findByNamedQueryAndNamedParams(int firstResult, int maxResults, String namedQuery, Map<String, ?> params);

	/**
	 * Get a list of entities with a named query and named query parameters limiting to only the first result.
	 * @param namedQuery query name
	 * @param params query parameters
	 */
	<T> T findFirstEntityByNamedQueryAndNamedParams(String namedQuery, Map<String, ?> params);

}
