/*
 * Self-typed tree node for identifiable entities, with a parent, a child set, a container flag and
 * a unique-parent flag.
 */
package cc.catalysts.cp.entities;

import java.util.Set;

public interface INestedObject<T extends INestedObject<T>> extends IIdentifiable {

	T getParent();

	Set<T> getChildren();

	void setParent(T parent);

	void setChildren(Set<T> children);

	boolean isContainer();

	boolean isUniqueParentAvailable();
}
