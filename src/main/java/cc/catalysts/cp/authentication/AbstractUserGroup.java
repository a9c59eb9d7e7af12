/*
 * Base entity for principals that contain other principals: it always reports itself as a
 * container and leaves the child set to subclasses, all stored in one table with Principal.
 */
package cc.catalysts.cp.authentication;

import cc.catalysts.cp.annotations.DontSerialize;
import cc.catalysts.cp.annotations.SerializeCollectionByIds;

import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Transient;

/**
 * Base class for principals that contain other principals
 *
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public abstract class AbstractUserGroup extends Principal {

	private static final long serialVersionUID = 1L;

	@DontSerialize
	@Override
	@Transient
	public boolean isContainer() {
		return true;
	}

	/**
	 * The child set is not a mapped column; subclasses compute it, and it serializes as ids rather
	 * than whole objects.
	 */
	@SerializeCollectionByIds
	@Override
	@Transient
	public abstract Set<Principal> getChildren();

}
