/*
 * Write side of data access: store, remove, a validated store that may throw Spring's
 * BindException, a bulk update with named criteria, and flush.
 */
package cc.catalysts.cp.dao;

import cc.catalysts.cp.entities.IPersistable;

import java.util.Map;

import org.springframework.validation.BindException;

public interface IDataWriter {

	<T extends IPersistable> T store(T entity);

	<T extends IPersistable> void remove(T entity);

	<T extends IPersistable> T validateAndStore(T entity) throws BindException;

	int executeUpdate(String query, Map<String, Object> criterias);

	void flush();

}
