package com.bralatix.sdk.util;

import java.io.IOException;
import java.io.UncheckedIOException;

/** Base of the checked exceptions that wrap the failures of JAXP (parsing, transforming). */
public abstract class JaxpException extends Exception {

    private static final long serialVersionUID = 1L;

    protected JaxpException(final Throwable cause) {
        super(cause);
    }

    /**
     * Sorts a failure: handleCustom turns the causes the subclass knows into its exception; an IOException (also one
     * wrapped in an UncheckedIOException), a RuntimeException or an Error is rethrown as it is; anything else is
     * wrapped in an IllegalStateException.
     */
    public abstract static class Handler<E extends JaxpException> {

        protected abstract void handleCustom(Throwable cause) throws E;

        public final void handle(final Throwable cause) throws IOException, E {
            handleCustom(cause);
            if (cause instanceof IOException e) throw e;
            if (cause instanceof UncheckedIOException e) throw e.getCause();
            if (cause instanceof RuntimeException e) throw e;
            if (cause instanceof Error e) throw e;
            throw new IllegalStateException("Unexpected JAXP failure", cause);
        }
    }
}
