package cc.catalysts.cp.entities;

import javax.persistence.MappedSuperclass;

/**
 * Base class of the platform's entities.
 */
@MappedSuperclass
public abstract class EntityObject extends Identifiable {

	private static final long serialVersionUID = 1L;

}
