/*
 * Subclass of EntityMissingException whose id constructors fix the entity word to "issuer", so id
 * 7 gives "issuer with id 7 does not exist".
 */
package cc.catalysts.eeuro.shared.exceptions;

public class IssuerMissingException extends EntityMissingException {

	private static final long serialVersionUID = 1L;

	protected IssuerMissingException() {
	}

	public IssuerMissingException(long id) {
		super("issuer", id);
	}

	public IssuerMissingException(long id, Throwable t) {
		super("issuer", id, t);
	}

}
