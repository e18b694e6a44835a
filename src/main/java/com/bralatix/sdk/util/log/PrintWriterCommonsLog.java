package com.bralatix.sdk.util.log;

import java.io.PrintWriter;
import java.util.Objects;

import org.apache.commons.logging.Log;

/**
 * An Apache Commons Logging Log that writes to a PrintWriter through the Debug formatting (the same as
 * AbstractPrintWriterSLF4JLogger does for SLF4J): warnings, errors and fatal errors are enabled, the lower levels not.
 */
public class PrintWriterCommonsLog<P extends PrintWriter> implements Log {

    protected final P writer;

    protected PrintWriterCommonsLog(final P writer) {
        this.writer = writer;
    }

    private static final String text(final Object message) {
        return Objects.toString(message, "");
    }

    @Override
    public boolean isTraceEnabled() {
        return false;
    }

    @Override
    public boolean isDebugEnabled() {
        return false;
    }

    @Override
    public boolean isInfoEnabled() {
        return false;
    }

    @Override
    public boolean isWarnEnabled() {
        return true;
    }

    @Override
    public boolean isErrorEnabled() {
        return true;
    }

    @Override
    public boolean isFatalEnabled() {
        return true;
    }

    @Override
    public final void trace(final Object message) {
        trace(message, null);
    }

    @Override
    public void trace(final Object message, final Throwable t) {
        if (isTraceEnabled()) Debug.formatTrace(writer, t, text(message));
    }

    @Override
    public final void debug(final Object message) {
        debug(message, null);
    }

    @Override
    public void debug(final Object message, final Throwable t) {
        if (isDebugEnabled()) Debug.formatDebug(writer, t, text(message));
    }

    @Override
    public final void info(final Object message) {
        info(message, null);
    }

    @Override
    public void info(final Object message, final Throwable t) {
        if (isInfoEnabled()) Debug.formatInfo(writer, t, text(message));
    }

    @Override
    public final void warn(final Object message) {
        warn(message, null);
    }

    @Override
    public void warn(final Object message, final Throwable t) {
        if (isWarnEnabled()) Debug.formatWarning(writer, t, text(message));
    }

    @Override
    public final void error(final Object message) {
        error(message, null);
    }

    @Override
    public void error(final Object message, final Throwable t) {
        if (isErrorEnabled()) Debug.formatError(writer, t, text(message));
    }

    @Override
    public final void fatal(final Object message) {
        fatal(message, null);
    }

    @Override
    public void fatal(final Object message, final Throwable t) {
        if (isFatalEnabled()) Debug.formatFatal(writer, t, text(message));
    }
}
