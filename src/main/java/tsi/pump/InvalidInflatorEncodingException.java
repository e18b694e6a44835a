package tsi.pump;

import com.bralatix.sdk.TractionRuntimeException;

/**
 * Thrown to indicate that an inflator encoding could not be parsed.
 *
 */
public final class InvalidInflatorEncodingException extends TractionRuntimeException {

	/**
	 * Fixed so that serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 8178459605408984919L;

	/**
     * Constructs an InvalidInflatorEncodingException with the specified detail message.
     * @param msg the detail message
     */
    public InvalidInflatorEncodingException(String msg) {
        // Used when there is no underlying cause to chain.
        super(msg);
    }

    /**
     * Constructs an InvalidInflatorEncodingException with the specified Throwable (which is saved for later
     * retrieval by the <code>Throwable.getCause()</code> method).
     * @param cause the Throwable
     * @see Throwable#getCause()
     */
    public InvalidInflatorEncodingException(final Throwable cause) {
        super(cause);
    }

    /**
     * Constructs an InvalidInflatorEncodingException with the specified detail message and Throwable (which is saved 
     * for later retrieval by the <code>Throwable.getCause()</code> method).
     * @param msg the detail message
     * @param cause the Throwable
     * @see Throwable#getCause()
     */
    public InvalidInflatorEncodingException(final String msg, final Throwable cause) {
        // Keeps the parse failure, such as a NumberFormatException, as the cause.
        super(msg, cause);
    }

}
