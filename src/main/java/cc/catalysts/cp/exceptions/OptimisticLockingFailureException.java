package cc.catalysts.cp.exceptions;

/**
 * Diese Exception signalisiert dem Client einen Fehler beim optimistischen Locking.
 */
public class OptimisticLockingFailureException extends ClientException {

    /**
     * Carries only a message; unlike the Spring exception of the same simple name, it is a
     * ClientException.
     */
    private static final long serialVersionUID = 1L;

    public OptimisticLockingFailureException(final String message) {
        super(message);
    }

}
