package cc.catalysts.cp.entities;

public interface IPersistable {

	/**
	 * @return <tt>true</tt> if the entity is (or has been) persistent
	 */
	boolean isPersisted();

	/**
	 * Identifier as a plain object, so key types other than long also fit.
	 */
	Object getIdObject();

}
