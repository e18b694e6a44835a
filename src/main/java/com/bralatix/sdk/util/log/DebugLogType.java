/*
 * A singleton descriptor for the debug log that reads `DebugLogOptions` from the server settings
 * and writes through `Debug.debugWriter`. Besides toggling the log, it also pushes the debug modes
 * from its options into `Debug`.
 */
package com.bralatix.sdk.util.log;

/**
 * The debug log. Quite special, as it has it's own options as well.
 *
 */
public final class DebugLogType extends BuiltInLogType<DebugLogOptions> {
    private static final DebugLogType instance = new DebugLogType();

    public static DebugLogType getInstance() {
        return instance;
    }

    private DebugLogType() {
        super("debug");
    }

    @Override
    public final void setEnabled(boolean enabled) {
        Debug.setLogDebugStatus(enabled);
    }

    @Override
    public final DebugLogOptions getOptions() {
        return serverSettings().getDebugLogOptions();
    }

    @Override
    protected final DebugLogOptions createEmptyOptions() {
        return new DebugLogOptions();
    }

    @Override
    protected final LogWriter getLogWriter() {
        return Debug.debugWriter;
    }

    /**
     * The debug modes from the options are applied first, and then the base class sets the enabled
     * state.
     */
    @Override
    protected void onUpdateOptions(DebugLogOptions options) {
        Debug.setLogDebugModes(options);
        super.onUpdateOptions(options);
    }

}
