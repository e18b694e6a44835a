package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

/**
 * A Tag that provides configuration information. The Boolean part is in the
 * containing tag (e.g if, unless or case tags) to decide what to do depending
 * on the result (a bool) of this tag.
 * 
 * @see ConfigValue
 * @see ConfigProvider
 */
public class ConfigBoolean extends BooleanTag {
	public ConfigBoolean(Configuration config) {
		super(config);
	}

	public static final String ATTR_NAME = "name"; // name of property to
													// retrieve, since this tag
													// is meant to be nested
													// within !if etc, it's not
													// embodying a
													// value.ConfigValue is a
													// peer to this class.
	public static final String ATTR_DEFAULT = "default";

	// Name of the provider property
	public static final String PROP_CONFIGPROVIDER = "configprovider";

	/**
	 * Looks up the named property as a boolean from the provided
	 * configuration, falling back to the 'default' attribute. Returns false
	 * if there is no configuration.
	 */
	@Override
	public boolean isTrue(Scope scope) {
		// The name attribute overrides the tag's "name" configuration property.
		String name;
		boolean def;
		// configprovider() is called twice; the first call caches the provider, so both see the
		// same instance.
		GetProperty get = configprovider() != null ? configprovider().getConfig(
				this, scope) : null;

		if (get != null) {
			// Allow overriding 'name' as tag attribute:
			name = getAttributeValue(ATTR_NAME, scope, SimpleProperties
					.loadString(getConfiguration(), "name", null));
			// A missing or unparseable default attribute gives false.
			def = NativeTypeConversion.stringToBoolean( getAttributeValue(ATTR_DEFAULT, scope, null), false );
			
			// With no name at all the default is returned without any lookup.
			return name != null ? SimpleProperties.loadBoolean(get, name, def) : def;
		}

		// No provider or no configuration yields false, ignoring the default attribute.
		return false;
	}

	protected ConfigProvider configprovider_ = null;

	/**
	 * Caches the found config provider or return the cached copy
	 */
	protected ConfigProvider configprovider() {
		// A failed lookup stays null and is retried on the next call.
		if (configprovider_ == null) {
			configprovider_ = ConfigTag.getProvider(getConfiguration()
					.getProperty(PROP_CONFIGPROVIDER));
		}
		return configprovider_;
	}

	@Override
	public boolean validateConfiguration(Configuration config,
			PrintWriter errorStream) {
		// Returns true on failure and false when the configuration is valid.
		boolean ret = false;

		// you must have a valid configprovider prop
		if (ConfigTag.getProvider(config.getProperty(PROP_CONFIGPROVIDER)) == null) {
			errorStream
					.println("Required configprovider property is missing or invalid!");
			ret = true; // a failure
		}

		return ret;
	}
}
