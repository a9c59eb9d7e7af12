/*
 * Base for data access classes, giving subclasses the gateway passed at construction.
 */
package cc.catalysts.cp.dao;

public class AbstractDao {

	protected final IDataAccessGateway dao;

	public AbstractDao(IDataAccessGateway dao) {
		this.dao = dao;
	}

}
