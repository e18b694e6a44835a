/*
 * Abstract base for failures in digest processing, so callers can catch one digest-specific
 * TractionException; its four constructors only pass message and cause up.
 */
package core.traction.digest;

import com.bralatix.sdk.TractionException;

public abstract class DigestProcessingException extends TractionException {

    private static final long serialVersionUID = 7545356138155913024L;

    public DigestProcessingException() {
        super();
    }

    public DigestProcessingException(String message) {
        super(message);
    }

    public DigestProcessingException(Throwable cause) {
        super(cause);
    }

    public DigestProcessingException(String message, Throwable cause) {
        super(message, cause);
    }

}
