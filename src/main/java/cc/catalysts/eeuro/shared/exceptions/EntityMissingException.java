/*
 * Checked exception for an entity that could not be found; the (entity, id) constructors build the
 * message themselves, so ("user", 5) gives "user with id 5 does not exist", with or without a
 * cause.
 */
package cc.catalysts.eeuro.shared.exceptions;

public class EntityMissingException extends Exception {

	private static final long serialVersionUID = 1L;

	public EntityMissingException() {
		super();
	}

	public EntityMissingException(String message) {
		super(message);
	}

	public EntityMissingException(String message, Throwable t) {
		super(message, t);
	}

	public EntityMissingException(String entity, long id) {
		super(entity + " with id " + id + " does not exist");
	}

	public EntityMissingException(String entity, long id, Throwable t) {
		super(entity + " with id " + id + " does not exist", t);
	}

}
