package com.bralatix.sdk;

/**
 * Thrown when a label is not recognized.
 * <p>
 * This is an application-defined exception.
 */
public class UnrecognizedLabelException extends TractionException {

    private static final long serialVersionUID = 6502839846857497405L;

    public UnrecognizedLabelException(String msg) {
        // The message is always paired with the fixed flag value 3 when passed to
        // TractionException.
        super(msg, 3);
    }
}
