/*
 * Subtype of SubmitException that adds no state; each constructor forwards to a SubmitException
 * constructor, so callers can catch it apart from other submit failures.
 */
package com.bralatix.sdk.edit;

public class IgnoreMailMessageException extends SubmitException {

    private static final long serialVersionUID = -8402436435676021975L;

    public IgnoreMailMessageException() {
        super();
    }

    public IgnoreMailMessageException(String message) {
        super(message);
    }

    public IgnoreMailMessageException(Throwable cause) {
        super(cause);
    }

    public IgnoreMailMessageException(String message, Throwable cause) {
        super(message, cause);
    }

    public IgnoreMailMessageException(String message, int subcode) {
        super(message, subcode);
    }

    public IgnoreMailMessageException(String message, Throwable cause,
            int subcode) {
        // Only the cause is passed on; the message and subcode given here are not kept.
        super(cause);
    }

}
