/*
 * Final, concrete subclass of the abstract DigestProcessingException, so it can be thrown
 * directly; each constructor only forwards message and cause.
 */
package core.traction.digest;

public final class DigestSendFailedException extends DigestProcessingException {

    private static final long serialVersionUID = 4817922868832321510L;

    public DigestSendFailedException() {
        super();
    }

    public DigestSendFailedException(String message) {
        super(message);
    }

    public DigestSendFailedException(Throwable cause) {
        super(cause);
    }

    public DigestSendFailedException(String message, Throwable cause) {
        super(message, cause);
    }

}
