/*
 * A named log writer for debug output whose on or off state and tee targets come from two flags.
 * One flag requests file logging and the other requests dash, or console, debugging.
 * `setLogDebugStatus` combines those flags with a caller flag to decide whether to add or remove
 * `Debug.systemOutWrapper` and `Debug.debugWriter` in the tee.
 */
package com.bralatix.sdk.util.log;

import com.bralatix.sdk.i18n;

public final class DebugWriter extends NamedLogWriter {

    /**
     * These are `volatile` so that flag changes made on one thread are seen by threads that later
     * call `setLogDebugStatus` or read the getters.
     */
    private volatile boolean logDebug_ = false;
    private volatile boolean dashDebug_ = false;

    public static final DebugWriter create(String name, String desc) {
        return new DebugWriter(new TeeLogWriter(name), name, desc);
    }

    public DebugWriter(TeeLogWriter tee, String name, String desc) {
        super(tee, name, desc);
    }

    @Override
    public final String getDescription() {
        final String name = getName();
        return i18n.core(
                "ssetup_serverfiles_debug_" + name + "_toggle_description", name);
    }

    public final boolean getLogDebug() {
        return logDebug_;
    }

    public final void setLogDebug(boolean on)  {
        logDebug_ = on;
    }

    public final boolean getDashDebug()  {
        return dashDebug_;
    }

    final void setDashDebug(boolean on) {
        dashDebug_ = on;
    }

    /**
     * Dash debug wins: it enables the writer and adds both standard output and the debug writer.
     * Otherwise standard output is removed, and the debug writer is kept only if both `logDebug_`
     * and `logdebug` are true. For example, with dash off, `logDebug_` on and `logdebug` false,
     * the writer is disabled and `debugWriter` is removed.
     */
    public final void setLogDebugStatus(boolean logdebug)
    {
        setEnabled(dashDebug_ || (logDebug_ && logdebug));
        TeeLogWriter teeW = getTeeWriter();
        if (dashDebug_)
        {
            teeW.add(Debug.systemOutWrapper);
            teeW.add(Debug.debugWriter);
        }
        else
        {
            teeW.remove(Debug.systemOutWrapper);

            if (logDebug_ && logdebug)
            {
                teeW.add(Debug.debugWriter);
            } else {
                teeW.remove(Debug.debugWriter);
            }
        }
    }

    @Override
    public final boolean enabled() {
        if (!super.enabled()) {
            return false;
        }
        return true;
    }

}
