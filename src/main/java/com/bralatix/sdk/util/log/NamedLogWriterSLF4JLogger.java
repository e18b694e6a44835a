/*
 * Bridges SLF4J logging levels onto a NamedLogWriter. The log(level, throwable, msg) override
 * sends each level to the matching Debug method together with the writer. Info is enabled whenever
 * the writer is enabled, and warn and error are always enabled. Debug and trace also need detailed
 * diagnostic logging switched on in the server configuration.
 */
package com.bralatix.sdk.util.log;

import com.bralatix.sdk.config.ServerConfiguration;

import org.slf4j.event.Level;

public final class NamedLogWriterSLF4JLogger extends AbstractPrintWriterSLF4JLogger<NamedLogWriter> {
    private static final long serialVersionUID = -5912341466519732574L;

    NamedLogWriterSLF4JLogger(NamedLogWriter writer) {
        super(writer);
    }

    public final String getName() {
        return writer.getName();
    }

    @Override
    public final boolean isInfoEnabled() {
        return writer.enabled();
    }

    @Override
    public final boolean isWarnEnabled() {
        return true;
    }

    @Override
    public final boolean isErrorEnabled() {
        return true;
    }

    @Override
    public final boolean isTraceEnabled() {
        // The writer check comes first and short-circuits, so the configuration is looked up only
        // when the writer is enabled. It is read again on every call, so a changed setting is seen
        // without building a new logger.
        return writer.enabled() && isDetailedDiagnosticEnabled();
    }

    @Override
    public final boolean isDebugEnabled() {
        return writer.enabled() && isDetailedDiagnosticEnabled();
    }

    @Override
    protected final void log(final Level level,
                             final Throwable t,
                             final String msg) {
        switch (level) {
        case ERROR:
            Debug.logError(writer,
                           t,
                           msg);
            break;
        case WARN:
            Debug.logWarning(writer,
                             t,
                             msg);
            break;
        case INFO:
            Debug.logInfo(writer,
                          t,
                          msg);
            break;
        case DEBUG:
            Debug.logDebug(writer,
                           t,
                           msg);
            break;
        case TRACE:
            Debug.logTrace(writer,
                           t,
                           msg);
            break;
        default:
            break;
        }
    }

    private final boolean isDetailedDiagnosticEnabled() {
        // The setting is read from the ServerConfiguration singleton on each call; nothing is
        // cached here.
        return ServerConfiguration.getInstance().getServer().isDetailedDiagnosticLoggingEnabled();
    }
}
