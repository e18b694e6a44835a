package com.bralatix.sdk;

/**
 * Thrown if a {@link DocumentId} makes no sense.
 * For example, if the document handler is unregistered,
 * no namespace handler is registered for the namespace part of the id,
 * or if the id token part of the id is malformed to the
 * namespace handler.
 * <p>
 * This is an application-defined exception.
 */
public final class UnrecognizedDocumentIdException extends DocumentLoadFailedException {

    /**
     * Keep this value fixed so that serialized instances stay compatible.
     */
    private static final long serialVersionUID = 6520641368630355648L;

    public UnrecognizedDocumentIdException() {
    }


    public UnrecognizedDocumentIdException(String message) {
        super(message);
    }


    public UnrecognizedDocumentIdException(Throwable cause) {
        super(cause);
    }


    public UnrecognizedDocumentIdException(String message, Throwable cause) {
        super(message, cause);
    }


    /**
     * The flags are passed through to DocumentLoadFailedException unchanged. This class gives them
     * no meaning of its own.
     */
    public UnrecognizedDocumentIdException(String message, int flags) {
        super(message, flags);
    }


    /**
     * Combines a cause with the same pass-through flags as the constructor above.
     */
    public UnrecognizedDocumentIdException(String message, Throwable cause,
            int flags) {
        super(message, cause, flags);
    }


}
