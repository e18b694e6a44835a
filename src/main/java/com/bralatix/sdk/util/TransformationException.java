package com.bralatix.sdk.util;

import com.bralatix.sdk.TractionRuntimeException;

/** A failure to transform content (parse, transform or serialize), passed on unchecked. */
public class TransformationException extends TractionRuntimeException {

    private static final long serialVersionUID = 1L;

    public TransformationException(final Throwable cause) {
        super(cause);
    }

    public TransformationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
