package com.bralatix.sdk.props.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.UrlUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides the ability to return a number from the configured {@code GetProperty} instance
 * by the name provided to the tag. The type of numbers that this supports is defined by
 * the type attribute.  Supported types include: double, long; long is the default.
 *
 */
public final class ConfigNumber extends ConfigValue {

	public static final String TYPE_DOUBLE = "double";
	public static final String TYPE_LONG = "long";

	public static final String ATTR_TYPE = "type";

	public ConfigNumber(Configuration config) {
		super(config);
	}

	@Override
	protected String getValue(Scope scope, GetProperty get, String name) {
		String value;
		if (name == null) {
			// With no name the number comes from the default value alone.
			value = null;
		}
		else {
			value = SimpleProperties.loadString(get, name);
			if (shouldApplyUrlDecoding(scope)) {
				// URL decoding happens before parsing, so an encoded number such as "%2D5" parses
				// as -5.
				value = UrlUtil.getUrlDecoded(value);
			}
		}
		// The type may come from the attribute or from configuration, defaults to long, and an
		// unknown type is treated as long.
		switch (getAttributeValueOrConfigurationProperty(scope, ATTR_TYPE, ATTR_TYPE, TYPE_LONG).toLowerCase()) {
		case TYPE_DOUBLE:
			//set value to formatted as double if possible
			String doubleStr = valueAsDoubleAsString(value);
			if (doubleStr != null) {
				return doubleStr;
			}
			//fall back to the default value formatted as double
			return valueAsDoubleAsString(getDefaultValue(scope, get));
		case TYPE_LONG:
		default:
			//set value to formatted as long if possible
			String longStr = valueAsLongAsString(scope, value);
			if (longStr != null) {
				return longStr;
			}
			//fall back to the default value formatted as long
			return valueAsLongAsString(scope, getDefaultValue(scope, get));
		}
	}

	private final String valueAsLongAsString(Scope scope, String value) {
		if (StringUtils.isBlank(value)) {
			return null;
		}
		try {
			// The value round-trips through Long, so "007" becomes "7". Decimals and overflow
			// throw, are logged, and give null.
			return String.valueOf(Long.parseLong(value));
		}
		catch(NumberFormatException e) {
			logWarning(scope, e, "Failed to parse '" + value + "' as a long");
		}
		return null;
	}

	private static final String valueAsDoubleAsString(String value) {
		// NaN is the failure marker, so a stored "NaN" is treated as unparseable. Output uses Java
		// formatting, for example 1 becomes "1.0".
		double doubleVal = NativeTypeConversion.stringToDouble(value, Double.NaN);
		if(Double.isNaN(doubleVal)) {
			return null;
		}
		return String.valueOf(doubleVal);
	}
}
