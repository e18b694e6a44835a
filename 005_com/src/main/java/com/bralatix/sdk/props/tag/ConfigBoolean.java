/*
 * Boolean tag that reads a named property from the configured provider's property store and parses
 * it as a boolean, yielding false when no store is available.
 */
package com.bralatix.sdk.props.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

import java.io.PrintWriter;

public class ConfigBoolean extends BooleanTag {

	public static final String ATTR_NAME = "name";
	public static final String ATTR_DEFAULT = "default";

	@Override
	public boolean validateConfiguration(final Configuration config, final PrintWriter errorMessages) {
		// Reuses ConfigTag's check of the configprovider property through a throwaway ConfigValue,
		// because this class extends BooleanTag rather than ConfigTag.
		return new ConfigValue().validateConfiguration(config, errorMessages);
	}

	@Override
	public boolean isTrue(final Scope s) {
		final GetProperty get = get(s);
		if (get != null) {
			// The name attribute wins, and the configuration's name property is the fallback; the
			// default attribute falls back to false when it is absent or cannot be read as a
			// boolean.
			final String name = getAttributeValue(ATTR_NAME, s, SimpleProperties.loadString(getConfiguration(), "name"));
			final boolean def = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_DEFAULT, s), false);
			return SimpleProperties.loadBoolean(get, name, def);
		}
		return false;
	}

	private final ConfigProvider configProvider() {
		return ConfigTag.getOrLoadProvider(getConfiguration().getProperty(ConfigTag.PROP_CONFIGPROVIDER), null);
	}

	protected final GetProperty get(final Scope s) {
		return configProvider().getConfig(this, s);
	}

}
