/*
 * Abstract base for runtime failures during SDL evaluation, such as MissingObjectException. Each
 * constructor forwards its arguments unchanged to TractionRuntimeException, including the
 * overloads carrying a generateContext value.
 */
package com.bralatix.sdk.sdl;

import com.bralatix.sdk.TractionRuntimeException;

public abstract class SdlEvaluationException
    extends TractionRuntimeException {

    private static final long serialVersionUID = -2278365989708839688L;

    public SdlEvaluationException() {
        super();
    }

    public SdlEvaluationException(String message) {
        super(message);
    }

    public SdlEvaluationException(Throwable cause) {
        super(cause);
    }

    public SdlEvaluationException(String message, Throwable cause) {
        super(message, cause);
    }

    public SdlEvaluationException(String message, int generateContext) {
        super(message, generateContext);
    }

    public SdlEvaluationException(String message,
                                  Throwable cause,
                                  int generateContext) {
        super(message, cause, generateContext);
    }

}
