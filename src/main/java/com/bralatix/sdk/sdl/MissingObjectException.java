/*
 * Defines an evaluation exception raised for a call on a null object. Every constructor passes its
 * arguments unchanged to SdlEvaluationException, so this class adds only a distinct type for catch
 * clauses to match.
 */
package com.bralatix.sdk.sdl;

import com.google.common.annotations.Beta;

/**
 * An exception that indicates that a regular method call was
 * attempted on a null object.
 */
@Beta
public final class MissingObjectException extends SdlEvaluationException {
    private static final long serialVersionUID = -4596336479307069944L;

    public MissingObjectException() {
        super();
    }

    public MissingObjectException(String message) {
        super(message);
    }

    public MissingObjectException(Throwable cause) {
        super(cause);
    }

    public MissingObjectException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * generateContext is forwarded as is; its meaning comes from the superclass chain.
     */
    public MissingObjectException(String message, int generateContext) {
        super(message, generateContext);
    }

    public MissingObjectException(String message,
                                  Throwable cause,
                                  int generateContext) {
        super(message, cause, generateContext);
    }
}
