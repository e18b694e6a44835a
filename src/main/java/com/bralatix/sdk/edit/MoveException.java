package com.bralatix.sdk.edit;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class MoveException extends SubmitException {

    private static final long serialVersionUID = -8547022366625717060L;

    /**
     * Converts any throwable to a MoveException. An existing MoveException is returned as it is.
     * Otherwise only the deepest cause decides: if the root is a MoveException it is returned, so
     * a MoveException in the middle of the chain is skipped; if not, the root cause is wrapped. A
     * throwable with no cause is wrapped directly.
     */
    public static final MoveException moveExceptionFromException(Throwable e) {
        if (e instanceof MoveException) {
            return (MoveException) e;
        } else {
            Throwable rootCause = ExceptionUtils.getRootCause(e);
            if (rootCause != null && rootCause != e) {
                return moveExceptionFromException(rootCause);
            } else {
                return new MoveException(e);
            }
        }
    }
    
    /**
     * Constructs a Throwable.
     */
    public MoveException() {
        super();
    }
    
    /**
     * Constructs a Throwable with a message.
     *
     * @param message <code>String</code> containing a message describing the
     *                Throwable.
     */
    public MoveException(final String message) {
        super(message);
    }

    /**
     * Constructs a MoveException with another exception.
     *
     * @param cause the exception causing this service exception
     */
    public MoveException(final Throwable cause) {
        super(cause);
    }

    /**
     * Constructs a MoveException with a message and a
     * <code>Throwable</code> cause.
     *
     * @param message <code>String</code> containing a message describing the
     * Throwable.
     * @param cause the exception causing this service exception
     */
    public MoveException(final String message, final Throwable cause) {
        super(message, cause);
    }
    
    /**
     * Constructs a MoveException with a message and a subcode.
     *
     * @param message the exception message
     * @param subcode an application specific subcode describing the exception
     *                in more detail
     */
    public MoveException(final String message, final int subcode) {
        super(message, subcode);
    }

    /**
     * Constructs a MoveException with a <code>Throwable</code> cause; the
     * message and subcode are not used.
     *
     * @param message the exception message
     * @param cause the exception causing this service exception
     * @param subcode an application specific subcode describing the exception
     *                in more detail
     */
    public MoveException(final String message, final Throwable cause, 
                         final int subcode) 
    {
        // As its javadoc says, the message and the subcode are dropped; only the cause is kept.
        super(cause);
    }


}
