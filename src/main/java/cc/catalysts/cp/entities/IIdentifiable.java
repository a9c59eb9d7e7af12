/*
 * Serializable entity identity with a long id, a creation date and a nullable Long version.
 */
package cc.catalysts.cp.entities;

import java.io.Serializable;
import java.util.Date;

public interface IIdentifiable extends Serializable {

	long getId();

	void setId(long id);

	Date getCreated();

	Long getVersion();

	void setVersion(Long version);
}
