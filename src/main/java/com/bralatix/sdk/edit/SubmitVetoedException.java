/*
 * A distinct SubmitException type with the same constructor set. It keeps the inherited 400
 * status, and callers can tell it apart only by its class.
 */
package com.bralatix.sdk.edit;

public class SubmitVetoedException extends SubmitException {
    
    private static final long serialVersionUID = 7178608506452254693L;
    
    /**
     * Relies on the implicit no-argument super constructor.
     */
    public SubmitVetoedException() {
    }
    
    public SubmitVetoedException(String message) {
        super(message);
    }
    
    public SubmitVetoedException(Throwable cause) {
        super(cause);
    }
    
    public SubmitVetoedException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public SubmitVetoedException(String message,
            int flags) {
        super(message, flags);
    }
    
    public SubmitVetoedException(String message, Throwable cause,
            int flags) {
        super(message, cause, flags);
    }
    
}
