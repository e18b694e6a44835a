package com.bralatix.sdk;

/**
 * Thrown when the journal cannot carry out a request, for example when an entry cannot be read.
 */
public class JournalException extends DocumentLoadFailedException {

    private static final long serialVersionUID = 2751806347119012375L;

    public JournalException() {
        super();
    }

    public JournalException(String message) {
        super(message);
    }

    public JournalException(Throwable cause) {
        super(cause);
    }

    public JournalException(String message, Throwable cause) {
        super(message, cause);
    }

    public JournalException(String message, int flags) {
        super(message, flags);
    }

    public JournalException(String message, Throwable cause, int flags) {
        super(message, cause, flags);
    }
}
