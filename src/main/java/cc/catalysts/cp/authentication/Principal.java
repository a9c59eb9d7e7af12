/*
 * Root of the persisted principals: SINGLE_TABLE stores every subclass in one table, and the
 * deleted flag, identifier, name and source are shared by all of them. isContainer and getChildren
 * are Transient, so they are computed, not stored; here they report no children, and a subclass
 * can override both.
 */
package cc.catalysts.cp.authentication;

import cc.catalysts.cp.entities.EntityObject;

import java.util.Collections;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Transient;

/**
 * A user or a group of users; a plain principal contains no others.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public abstract class Principal extends EntityObject {

	private static final long serialVersionUID = 1L;

	private boolean deleted;

	private String identifier;

	private String name;

	private String source;

	@Transient
	public boolean isContainer() {
		return false;
	}

	@Transient
	public Set<Principal> getChildren() {
		// The returned empty set is immutable, so children cannot be added through it.
		return Collections.emptySet();
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

}
