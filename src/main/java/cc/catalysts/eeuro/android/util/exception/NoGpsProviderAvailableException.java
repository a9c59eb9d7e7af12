package cc.catalysts.eeuro.android.util.exception;

/**
 * <tt>NoGpsProviderAvailableException</tt> is an exception
 * class to handling the specific GPS and location provider.
 */
public class NoGpsProviderAvailableException extends Exception
{
	/** The serial version uid. */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Instantiates a new no gps provider available exception.
	 */
	public NoGpsProviderAvailableException(String message)
	{
		// The message is passed through unchanged and is the only detail this exception carries.
		super(message);
	}
}
