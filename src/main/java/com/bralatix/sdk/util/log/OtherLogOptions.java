/*
 * Log options for an OtherLogType, adding the type and a prefix flag to the basic options handled
 * by LogOptions. The static factory writes filename and enabled entries into a fresh in-memory
 * property map and loads them with loadInstance, which is the same call OtherLogType.createOptions
 * makes with real configuration. copy uses the private copy constructor to carry over the basic
 * options, the type and the flag.
 */
package com.bralatix.sdk.util.log;

import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;

import java.io.File;
import java.util.HashMap;
import java.util.Objects;

/**
 * options for #OtherLogType
 */
public final class OtherLogOptions extends LogOptions {

    /**
     * factory for use with other classes
     *
     * @param name    the friendly name
     * @param file    the log file
     * @param enabled true/false
     *
     * @return new instance
     */
    public static final OtherLogOptions createInstanceForCustomLogFile(String name,
                                                                       File file,
                                                                       boolean enabled) {
        OtherLogOptions custom = new OtherLogOptions(new OtherLogType(name));
        // The options are loaded from a new HashMap-backed property set, which is wrapped as
        // read-only before loadInstance consumes it.
        GetPutProperty props = SimpleProperties.asGetPutProperty(new HashMap<>());
        SimpleProperties.saveSystemFile(props,
                                        "filename",
                                        file);
        SimpleProperties.saveBoolean(props,
                                     "enabled",
                                     enabled);
        custom.loadInstance(props.toReadOnly());
        return custom;
    }

    /** the log type */
    private final OtherLogType type;
    /** toggle for prepending the log's name to each output line */
    private volatile boolean printPrefix;

    /**
     * constructor
     *
     * @param type the type
     */
    public OtherLogOptions(OtherLogType type) {
        this.type = type;
    }

    /**
     * copy constructor
     */
    private OtherLogOptions(OtherLogOptions source) {
        super(source);
        this.type = source.type;
        this.printPrefix = source.printPrefix;
    }

    @Override
    public final boolean equals(final Object other) {
        if (!(other instanceof OtherLogOptions)) {
            return false;
        }
        OtherLogOptions otherOptions = (OtherLogOptions) other;
        // Equality needs the same basic options, an equal type and the same prefix flag. Two null
        // types count as equal under Objects.equals.
        if (!hasSameBasicOptions(otherOptions)
                || !Objects.equals(type,
                                   otherOptions.type)
                || printPrefix != otherOptions.printPrefix) {
            return false;
        }
        return true;

    }

    @Override
    public final int hashCode() {
        // Only the basic options feed the hash. Because equals is stricter, equal instances still
        // produce the same hash.
        return basicHashCode();
    }

    @Override
    public final LogType getType() {
        return type;
    }

    @Override
    public final OtherLogOptions copy() {
        return new OtherLogOptions(this);
    }

    /**
     * The field is volatile, so a change made here is visible to other threads reading printPrefix
     * without locking.
     */
    public final void setPrintPrefix(boolean val) {
        printPrefix = val;
    }

    @Override
    public final boolean printPrefix() {
        return this.printPrefix;
    }

    @Override
    protected final void appendOtherProps(final StringBuilder ret) {
        ret.append("type:");
        // A null type prints as '?'. For example, type T with the prefix on appends
        // "type:T;printPrefix:true;".
        if (type == null) {
            ret.append('?');
        }
        else {
            ret.append(type);
        }
        ret.append(";printPrefix:");
        ret.append(printPrefix);
        ret.append(';');
    }
}
