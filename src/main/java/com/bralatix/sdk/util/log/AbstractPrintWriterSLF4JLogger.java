/*
 * Provides an SLF4J logger that sends warnings and errors to a `PrintWriter` supplied by a
 * subclass, and by default drops trace, debug and info. Each public level method checks its
 * `is*Enabled` flag first. Plain messages and messages with an explicit throwable go straight to
 * `log`. Parameterised calls go through `logWithPossibleException`, which pulls out a throwable
 * argument and fills `{}` placeholders through `format`. `log` then picks the `Debug.format*` call
 * for the level and passes it the shared writer. Markers are ignored, since the class extends
 * SLF4J's `MarkerIgnoringBase`.
 */
package com.bralatix.sdk.util.log;

import java.io.PrintWriter;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.event.Level;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

/**
 * The type parameter `P` lets a subclass keep typed access to its own `PrintWriter` subclass
 * through the `writer` field.
 */
public abstract class AbstractPrintWriterSLF4JLogger<P extends PrintWriter> extends MarkerIgnoringBase {
    private static final long serialVersionUID = 7062387598531700961L;
    /**
     * This is the single output target for every level; it is set once in the constructor and
     * passed to each `Debug.format*` call.
     */
    protected final P writer;

    protected AbstractPrintWriterSLF4JLogger(P writer) {
        this.writer = writer;
    }

    /**
     * Only warn and error are enabled by default. These flag methods are not final, so a subclass
     * can override them to change which levels reach the writer.
     */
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

    /**
     * The level methods are final and always consult the flag before doing any work, so a disabled
     * level skips formatting and argument scanning entirely.
     */
    @Override
    public final void trace(String msg) {
        if (isTraceEnabled()) {
            log(Level.TRACE, null, msg);
        }
    }

    @Override
    public final void trace(String format, Object arg1) {
        if (isTraceEnabled()) {
            logWithPossibleException(Level.TRACE, format, arg1);
        }
    }

    @Override
    public final void trace(String format, Object arg1, Object arg2)  {
        if (isTraceEnabled()) {
            logWithPossibleException(Level.TRACE, format, arg1, arg2);
        }
    }

    /**
     * The varargs form goes through the same throwable extraction as the one- and two-argument
     * forms.
     */
    @Override
    public final void trace(String format, Object... arguments) {
        if (isTraceEnabled()) {
            logWithPossibleException(Level.TRACE, format, arguments);
        }
    }

    /**
     * A message given with a throwable is not run through the formatter, so any `{}` in it is
     * printed literally.
     */
    @Override
    public final void trace(String msg, Throwable t) {
        if (isTraceEnabled()) {
            log(Level.TRACE, t, msg);
        }
    }

    @Override
    public final void debug(String msg) {
        if (isDebugEnabled()) {
            log(Level.DEBUG, null, msg);
        }
    }

    @Override
    public final void debug(String format, Object arg1) {
        if (isDebugEnabled()) {
            logWithPossibleException(Level.DEBUG, format, arg1);
        }
    }

    @Override
    public final void debug(String format, Object arg1, Object arg2) {
        if (isDebugEnabled()) {
            logWithPossibleException(Level.DEBUG, format, arg1, arg2);
        }
    }

    @Override
    public final void debug(String format, Object... arguments) {
        if (isDebugEnabled()) {
            logWithPossibleException(Level.DEBUG, format, arguments);
        }
    }

    @Override
    public final void debug(String msg, Throwable t) {
        if (isDebugEnabled()) {
            log(Level.DEBUG, t, msg);
        }
    }

    @Override
    public final void info(String msg) {
        if (isInfoEnabled()) {
            log(Level.INFO, null, msg);
        }
    }

    @Override
    public final void info(String format, Object arg) {
        if (isInfoEnabled()) {
            logWithPossibleException(Level.INFO, format, arg);
        }
    }

    @Override
    public final void info(String format, Object arg1, Object arg2) {
        if (isInfoEnabled()) {
            logWithPossibleException(Level.INFO, format, arg1, arg2);
        }
    }

    @Override
    public final void info(String format, Object... arguments) {
        if (isInfoEnabled()) {
            logWithPossibleException(Level.INFO, format, arguments);
        }
    }

    @Override
    public final void info(String msg, Throwable t) {
        if (isInfoEnabled()) {
            log(Level.INFO, t, msg);
        }
    }

    @Override
    public final void warn(String msg) {
        if (isWarnEnabled()) {
            log(Level.WARN, null, msg);
        }
    }

    @Override
    public final void warn(String format, Object arg) {
        if (isWarnEnabled()) {
            logWithPossibleException(Level.WARN, format, arg);
        }
    }

    @Override
    public final void warn(String format, Object arg1, Object arg2)  {
        if (isWarnEnabled()) {
            logWithPossibleException(Level.WARN, format, arg1, arg2);
        }
    }

    @Override
    public final void warn(String format, Object... arguments) {
        if (isWarnEnabled()) {
            logWithPossibleException(Level.WARN, format, arguments);
        }
    }

    @Override
    public final void warn(String msg, Throwable t) {
        if (isWarnEnabled()) {
            log(Level.WARN, t, msg);
        }
    }

    @Override
    public final void error(String msg) {
        if (isErrorEnabled()) {
            log(Level.ERROR, null, msg);
        }
    }

    @Override
    public final void error(String format, Object arg) {
        if (isErrorEnabled()) {
            logWithPossibleException(Level.ERROR, format, arg);
        }
    }

    @Override
    public final void error(String format, Object arg1, Object arg2) {
        if (isErrorEnabled()) {
            logWithPossibleException(Level.ERROR, format, arg1, arg2);
        }
    }

    @Override
    public final void error(String format, Object... arguments) {
        if (isErrorEnabled()) {
            logWithPossibleException(Level.ERROR, format, arguments);
        }
    }

    @Override
    public final void error(String msg, Throwable t) {
        if (isErrorEnabled()) {
            log(Level.ERROR, t, msg);
        }
    }

    /**
     * This maps the SLF4J level onto the matching `Debug` formatter; `t` may be null when no
     * throwable was given. Every `Level` constant has a case, so no call falls through silently.
     */
    protected void log(Level level, Throwable t, String msg) {
        switch (level) {
            case ERROR:
                Debug.formatError(writer, t, msg);
                break;
            case WARN:
                Debug.formatWarning(writer, t, msg);
                break;
            case INFO:
                Debug.formatInfo(writer, t, msg);
                break;
            case DEBUG:
                Debug.formatDebug(writer, t, msg);
                break;
            case TRACE:
                Debug.formatTrace(writer, t, msg);
                break;
        }
    }

    /**
     * The first argument that is a `Throwable` is logged as the exception and removed before
     * formatting. For example, `warn("x={}", 5, ex)` scans `[5, ex]`, finds `ex` at index 1,
     * formats `"x={}"` with `[5]` into `"x=5"`, and logs that with `ex`. The throwable may sit at
     * any position, not only at the end. Any later `Throwable` arguments stay in the array as
     * ordinary arguments.
     */
    protected final void logWithPossibleException(Level level, String format, Object... arguments) {
        final int sz = arguments.length;
        for (int i = 0; i < sz; i++) {
            if (arguments[i] instanceof Throwable) {
                // `ArrayUtils.remove` returns a new, shorter array, so the caller's arguments are
                // left untouched.
                log(level, (Throwable)arguments[i], format(format, ArrayUtils.remove(arguments, i)));
                return;
            }
        }

        log(level, null, format(format, arguments));
    }

    /**
     * SLF4J's `MessageFormatter` replaces each `{}` with the next argument in order, and
     * `getMessage` returns the finished string.
     */
    protected String format(String format, Object... arguments) {
        return MessageFormatter.arrayFormat(format, arguments).getMessage();
    }

}
