/*
 * Variant of ConfigValue that returns the property as a normalized number string, parsed as a long
 * by default or as a double, and falls back to the default attribute parsed the same way.
 */
package com.bralatix.sdk.props.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.UrlUtil;

import org.apache.commons.lang3.StringUtils;

public final class ConfigNumber extends ConfigValue {

	public static final String ATTR_TYPE = "type";

	public static final String TYPE_DOUBLE = "double";
	public static final String TYPE_LONG = "long";

	private static final String valueAsDoubleAsString(final String value) {
		final double d = NativeTypeConversion.stringToDouble(value, Double.NaN);
		if (Double.isNaN(d)) {
			return null;
		}
		// The parsed value is rendered again by String.valueOf, so a value of 3 comes back as
		// "3.0".
		return String.valueOf(d);
	}

	@Override
	protected String getValue(final Scope s, final GetProperty get, final String name) {
		String value;
		if (name == null) {
			value = null;
		} else {
			value = SimpleProperties.loadString(get, name);
			if (shouldApplyUrlDecoding(s)) {
				value = UrlUtil.getUrlDecoded(value);
			}
		}
		// Any type other than double, including unknown text, takes the long branch, and an
		// unparseable default gives null rather than the raw default text.
		switch (getAttributeValueOrConfigurationProperty(s, ATTR_TYPE, "type", TYPE_LONG).toLowerCase()) {
			case TYPE_DOUBLE:
				final String doubleStr = valueAsDoubleAsString(value);
				if (doubleStr != null) {
					return doubleStr;
				}
				return valueAsDoubleAsString(getDefaultValue(s, get));
			case TYPE_LONG:
			default:
				final String longStr = valueAsLongAsString(s, value);
				if (longStr != null) {
					return longStr;
				}
				return valueAsLongAsString(s, getDefaultValue(s, get));
		}
	}

	private final String valueAsLongAsString(final Scope s, final String value) {
		if (StringUtils.isBlank(value)) {
			return null;
		}
		try {
			// Parsing is strict: "42" yields "42", while "4.2" or " 42" logs a warning, after
			// which the default is tried.
			return String.valueOf(Long.parseLong(value));
		} catch (final NumberFormatException e) {
			logWarning(s, e, "Failed to parse '" + value + "' as a long");
			return null;
		}
	}
}
