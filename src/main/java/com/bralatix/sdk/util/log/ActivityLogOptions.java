/*
 * Holds the activity log's options, which are just the basic options of `LogOptions`, and gives
 * them value equality and copying.
 */
package com.bralatix.sdk.util.log;

/**
 * Contains the consolidated options for the Activity Log.
 *
 */
public final class ActivityLogOptions extends LogOptions {

    public ActivityLogOptions() {
    }

    private ActivityLogOptions(ActivityLogOptions source) {
        super(source);
    }

    /**
     * Two instances are equal only when both are `ActivityLogOptions` with the same basic options.
     * `hashCode` uses `basicHashCode`, so equal instances hash alike.
     */
    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof ActivityLogOptions)) {
            return false;
        }
        ActivityLogOptions s = (ActivityLogOptions)other;

        if (!this.hasSameBasicOptions(s)) {
            return false;
        }

        return true;
    }

    @Override
    public final int hashCode() {
        return basicHashCode();
    }

    @Override
    public final LogType getType() {
       return ActivityLogType.getInstance();
    }

    /**
     * Uses the private copy constructor, which delegates copying of the basic options to
     * `LogOptions`.
     */
    @Override
    public final ActivityLogOptions copy() {
        return new ActivityLogOptions(this);
    }
}
