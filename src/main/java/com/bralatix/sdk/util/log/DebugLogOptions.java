/*
 * Holds debug logging options: the basic options from LogOptions plus an insertion-ordered set of
 * enabled debug mode names. loadInstance fills the set from the modes property, parsed by
 * Debug.string2debugNames, or falls back to per-writer enabled flags. saveInstance writes the set
 * back as one list property. equals, hashCode and the string form all include the set, and copy
 * gives the new instance its own set.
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
 * settings for debugging in a specific LoggingAdapter
 *
 */
public final class DebugLogOptions extends LogOptions {
	//------------------------------------------
	//STATIC-DATA
	public static final String PROP_NAME_MODES = "modes";
	
//------------------------------------------
	//DATA
	private final Set<String> enabledModes = new LinkedHashSet<>();

	//------------------------------------------
	//CONSTRUCTION
	
	public DebugLogOptions() {
		super();
	}
	/**
	 * internal constructor for copy()
	 */
	private DebugLogOptions(final DebugLogOptions source) {
		super(source);
		// Only the elements are copied into this instance's own set, so later changes to either
		// object's modes do not reach the other.
		this.enabledModes.addAll(source.enabledModes);
	}

//------------------------------------------
	//OVERRIDES: LogOptions
	
	@Override
	public final LogType getType() {
		return DebugLogType.getInstance();
	}
	
	@Override
	public final boolean equals(final Object other) {
		// instanceof also rejects null; both the basic options and the mode sets must match.
		if (!(other instanceof DebugLogOptions)) return false;
		
		final DebugLogOptions otherOptions = (DebugLogOptions) other;
		if (!hasSameBasicOptions(otherOptions)) return false;
		if (!Objects.equals(enabledModes, otherOptions.enabledModes)) return false;
		return true;
	}
	
	@Override
	public final int hashCode() {
		// Hashes the same two parts that equals compares, keeping equal options at equal hashes.
		return ObjectsUtil.getCombinedHash(super.basicHashCode(), enabledModes);
	}

	//------------------------------------------
	//GETTERS

	public final Set<String> getEnabledModes() {
		// Callers get a fresh copy they may change freely; with no modes they get the immutable
		// empty set instead.
		if (CollectionsUtil.isNullOrEmpty(enabledModes)) return Collections.emptySet();
		return new LinkedHashSet<>(this.enabledModes);
	}
	
//------------------------------------------
	//OVERRIDES: LogOptions
	
	@Override
	public final boolean loadInstance(final GetProperty config) {
		final boolean ret = super.loadInstance(config);
		final String enabledModesListSpec = config.getProperty(PROP_NAME_MODES);
		// A present modes property replaces the whole set with its parsed names; only an absent
		// property uses the per-writer fallback below.
		if (enabledModesListSpec != null) {
			CollectionsUtil.clearAndCopy(Debug.string2debugNames(enabledModesListSpec), this.enabledModes);
		} else {
			this.enabledModes.clear();
			//fallback: per-writer "enabled" flags
			for (final DebugWriter debugWriter: Debug.getWriters().values()) {
				final String writerName = debugWriter.getName();
				// Each registered writer whose namespaced enabled flag is true is added by its
				// writer name; a missing flag counts as false.
				if (SimpleProperties.loadBoolean(config, SimplePropertyNameMapper.ns(writerName, "enabled"), false)) {
					this.enabledModes.add(writerName);
				}
			}
		}
		// The result comes only from the basic options load; reading the modes does not change it.
		return ret;
	}
	
	@Override
	public final void saveInstance(GetPutProperty store) {
		super.saveInstance(store);
		//for saving, serialize as simple comma separated list
		SimpleProperties.saveListSingleProperty(store, PROP_NAME_MODES, getEnabledModes(), true, false);
	}
	

	@Override
	protected final void appendOtherProps(final StringBuilder ret) {
		ret.append("debugModes:[");
		// Joins the modes with commas and no trailing comma, e.g. modes a and b give
		// debugModes:[a,b]; and no modes give debugModes:[];.
		final Iterator<String> iter = this.enabledModes.iterator();
		if (iter.hasNext()) {
			ret.append(iter.next());
			while (iter.hasNext()) {
				ret.append(',');
				ret.append(iter.next());
			}
		}
		ret.append("];");
	}

	@Override
	public final DebugLogOptions copy() {
		return new DebugLogOptions(this);
	}

}
