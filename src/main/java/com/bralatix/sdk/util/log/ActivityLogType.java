/*
 * A singleton descriptor that ties the activity log to its `ActivityLogOptions` in the server
 * settings, to the `Debug` activity-log status switch and to `Debug.logWriter`.
 */
package com.bralatix.sdk.util.log;

/**
 * Manage the activity log
 *
 */
public final class ActivityLogType extends BuiltInLogType<ActivityLogOptions> {
    private static final ActivityLogType instance = new ActivityLogType();

    public static final ActivityLogType getInstance() {
        return instance;
    }

    private ActivityLogType() {
        // The name `"log"` is also a mnemonic that `BuiltInLogType.fromMnemonic` maps back to this
        // instance.
        super("log");
    }

    @Override
    public final void setEnabled(boolean enabled) {
        Debug.setActivityLogStatus(enabled);
    }

    @Override
    public final ActivityLogOptions getOptions() {
        return serverSettings().getActivityLogOptions();
    }

    @Override
    protected final ActivityLogOptions createEmptyOptions() {
        return new ActivityLogOptions();
    }

    @Override
    protected final LogWriter getLogWriter() {
        return Debug.logWriter;
    }
}
