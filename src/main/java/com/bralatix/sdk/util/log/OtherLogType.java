package com.bralatix.sdk.util.log;

import com.bralatix.sdk.props.GetProperty;

/**
 * A Type that allows additional log streams representing files, whether they are enabled, and their
 * location
 */
public class OtherLogType implements LogType {
    /**
     * factory for use with other classes
     *
     * @param name the friendly name
     *
     * @return new instance
     */
    public static OtherLogType createInstance(final String name) {
        return new OtherLogType(name);
    }

    /** The name of this log type */
    private final String name;

    /**
     * constructor
     *
     * @param name the name
     */
    public OtherLogType(final String name) {
        this.name = name;
    }

    @Override
    public final String getName() {
        return name;
    }

    /**
     * Intentionally empty: whether this log is enabled is held in its OtherLogOptions, not in the
     * type.
     */
    @Override
    public void setEnabled(boolean enabled) {
        // do nothing
    }

    @Override
    public OtherLogOptions createOptions(GetProperty config) {
        // Each call builds new options from config, bound to this type.
        OtherLogOptions options = new OtherLogOptions(this);
        options.loadInstance(config);
        return options;
    }
}
