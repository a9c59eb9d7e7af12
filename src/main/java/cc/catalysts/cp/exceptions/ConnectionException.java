/*
 * A checked exception with no fields or constructors of its own.
 */
package cc.catalysts.cp.exceptions;

public class ConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

}
