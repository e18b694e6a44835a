/*
 * Log options for the debug log. They add an ordered set of enabled debug mode names to the basic
 * LogOptions, and that set takes part in equality, hashing, copying and toString. Modes are loaded
 * either from a single "modes" list property or, when that property is missing, from a boolean
 * "enabled" property per known debug stream. Saving always writes the single list form, so options
 * that are saved and loaded again take the list path.
 */
package com.bralatix.sdk.util.log;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Contains the consolidated options for the Debug Log.
 */
public final class DebugLogOptions extends LogOptions {

    public static final String PROP_NAME_MODES = "modes";

    /**
     * LinkedHashSet keeps the configured order and drops duplicate mode names.
     */
    private final Set<String> enabledModes = new LinkedHashSet<>();

    public DebugLogOptions() {
    }

    private DebugLogOptions(DebugLogOptions source) {
        super(source);
        // The set is copied, so changing the copy's modes does not affect the source.
        this.enabledModes.addAll(source.enabledModes);
    }

    @Override
    public final LogType getType() {
        return DebugLogType.getInstance();
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof DebugLogOptions)) {
            return false;
        }
        DebugLogOptions s = (DebugLogOptions)other;

        if (!this.hasSameBasicOptions(s)) {
            return false;
        }

        if (!Objects.equals(this.enabledModes, s.enabledModes)) {
            return false;
        }

        return true;
    }

    @Override
    public final int hashCode() {
        return ObjectsUtil.getCombinedHash(
                basicHashCode(), enabledModes);
    }

    public final Set<String> getEnabledModes() {
        // Callers always get a separate set or the empty set, never the internal one, so they
        // cannot change these options through the returned value.
        if (CollectionsUtil.isNullOrEmpty(this.enabledModes)) {
            return Collections.emptySet();
        } else {
            return new LinkedHashSet<>(this.enabledModes);
        }
    }

    @Override
    public final boolean loadInstance(GetProperty config) {
        // The basic options are loaded first; the result of that load is returned unchanged.
        boolean ret = super.loadInstance(config);

        // load enabled modes
        final String enabledModesListSpec =
                config.getProperty(PROP_NAME_MODES);
        String modeName;
        // A present "modes" property replaces the whole set with the parsed list. The per-mode
        // properties are then ignored.
        if (enabledModesListSpec != null) {
            // load from a list (overwrites everything)
            CollectionsUtil.clearAndCopy(Debug.string2debugNames(enabledModesListSpec), this.enabledModes);
        } else {
            // load from a single "enabled" property per mode
            this.enabledModes.clear();
            // Only streams registered with Debug are considered, and each one counts as disabled
            // unless its "enabled" property says otherwise.
            for (DebugWriter nw : Debug.getStreams().values()) {
                modeName = nw.getName();
                if (SimpleProperties.loadBoolean(config,
                        SimplePropertyNameMapper.ns(modeName, "enabled"), false)) {
                    this.enabledModes.add(modeName);
                }
            }
        }

        return ret;
    }

    @Override
    public final void saveInstance(GetPutProperty store) {
        super.saveInstance(store);
        // The modes are stored as one list property, taken from the defensive copy.
        SimpleProperties.saveListSingleProperty(store,
                PROP_NAME_MODES, getEnabledModes(), true, false);
    }

    @Override
    public final DebugLogOptions copy() {
        return new DebugLogOptions(this);
    }

    @Override
    protected final void appendOtherProps(final StringBuilder ret) {
        // Writes the modes comma-separated, with no trailing comma. Modes {http, sql} give
        // "debugModes:[http,sql];", and an empty set gives "debugModes:[];".
        ret.append("debugModes:[");
        Iterator<String> iter = this.enabledModes.iterator();
        if (iter.hasNext()) {
            ret.append(iter.next());
            while (iter.hasNext()) {
                ret.append(',');
                ret.append(iter.next());
            }
        }
        ret.append("];");
    }
}
