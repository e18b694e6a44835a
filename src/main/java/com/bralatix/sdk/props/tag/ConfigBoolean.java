package com.bralatix.sdk.props.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * This will return a boolean value based on the {@code GetProperty} instance configured for the server.<br>
 * <p>
 * Attributes:<br>
 *     name - (optional) the name of the property to look up. If this attribute is not supplied
 *            the property name will come from the <code>name</code> property
 *     default - (optional, defaults to false) the default value to return when the property is not set.
 *               When no {@code GetProperty} instance is available the tag is false
 * <p>
 * Configuration:<br>
 *     * name - (optional) property name to look up
 *
 */
public class ConfigBoolean extends BooleanTag {

	public static final String ATTR_NAME = "name";
	public static final String ATTR_DEFAULT = "default";

	public ConfigBoolean(Configuration config) {
		super(config);
		//Load the provider eagerly
		configProvider();
	}

	@Override
	public boolean isTrue(Scope scope) {
		GetProperty get = get(scope);
		if (get != null) {
			// The name attribute takes precedence; the configured name property is used only when
			// the attribute is absent.
			String name = getAttributeValue(ATTR_NAME, scope, SimpleProperties.loadString(getConfiguration(), ATTR_NAME));
			// The default attribute applies only when the property is unset; with no GetProperty
			// the tag is false whatever the default.
			return SimpleProperties.loadBoolean(get, name, getBooleanAttributeValue(ATTR_DEFAULT, scope, false));
		}
		return false;
	}

	protected final GetProperty get(Scope scope) {
		return configProvider().getConfig(this, scope);
	}

	protected final ConfigProvider configProvider() {
		return ConfigTag.getOrLoadProvider(getConfiguration());
	}
}
