/*
 * Tag that prints one property from the provider's store. The name comes from the name attribute
 * or the configuration, the default attribute is used when the name or value is missing, and a
 * found value can be URL-decoded. Subclasses and wrapping tags reuse this lookup through the
 * getValue methods.
 */
package com.bralatix.sdk.props.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.UrlUtil;

import java.io.IOException;
import java.io.PrintWriter;

public class ConfigValue extends ConfigTag {

	public static final String ATTR_NAME = "name";
	public static final String ATTR_DEFAULT = "default";
	public static final String ATTR_DECODE = "urldecode";

	@Override
	public void eval(final Scope s, final PrintWriter out) throws IOException {
		final GetProperty get = get(s);
		if (get == null) {
			// With no store, a warning is logged and nothing is printed.
			logMissingObjectWarning(s, GetProperty.class);
			return;
		}
		printIfNotEmpty(out, getValue(s, get, getName(s)));
	}

	/**
	 * Returns null when no store is available, and unlike eval it logs nothing.
	 */
	protected final String getValue(final Scope s) {
		final GetProperty get = get(s);
		if (get != null) {
			return getValue(s, get, getName(s));
		}
		return null;
	}

	protected String getName(final Scope s) {
		final String name = getAttributeValue(ATTR_NAME, s, null);
		if (name != null) {
			return name;
		}
		return SimpleProperties.loadString(getConfiguration(), "name", null);
	}

	protected String getValue(final Scope s, final GetProperty get, final String name) {
		return getValueOrDefault(s, get, name);
	}

	protected final String getValueOrDefault(final Scope s, final GetProperty get, final String name) {
		if (name == null) {
			return getDefaultValue(s, get);
		}
		final String value = SimpleProperties.loadString(get, name);
		if (value == null) {
			return getDefaultValue(s, get);
		}
		// Only a value found in the store is decoded; the default attribute is returned as
		// written.
		if (shouldApplyUrlDecoding(s)) {
			return UrlUtil.getUrlDecoded(value);
		}
		return value;
	}

	protected String getDefaultValue(final Scope s, final GetProperty get) {
		return getAttributeValue(ATTR_DEFAULT, s, null);
	}

	protected boolean shouldApplyUrlDecoding(final Scope s) {
		if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_DECODE, s), false)) {
			return true;
		}
		return false;
	}

}
