/*
 * Adapts a NamedLogWriter to the logging interface inherited from PrintWriterCommonsLog. Info is
 * reported as enabled only while the writer is enabled, and the warn, error and fatal calls that
 * take a throwable are handed to the matching Debug method.
 */
package com.bralatix.sdk.util.log;

import java.util.Objects;

/**
 * implementations of an apache logging
 */
public final class NamedLogWriterCommonsLog extends PrintWriterCommonsLog<NamedLogWriter> {

    protected NamedLogWriterCommonsLog(NamedLogWriter writer) {
        super(writer);
    }

    @Override
    public final boolean isInfoEnabled() {
        return writer.enabled();
    }

    @Override
    public final void warn(final Object message,
            final Throwable t) {
        // A null message becomes the empty string through Objects.toString, so Debug receives text
        // rather than null.
        Debug.logWarning(writer,
                         t,
                         Objects.toString(message,
                                 ""));
    }

    @Override
    public void error(final Object message,
            final Throwable t) {
        Debug.logError(writer,
                       t,
                       Objects.toString(message,
                               ""));
    }

    @Override
    public final void fatal(final Object message,
            final Throwable t) {
        Debug.logFatal(t,
                       Objects.toString(message,
                               ""));
    }
}
