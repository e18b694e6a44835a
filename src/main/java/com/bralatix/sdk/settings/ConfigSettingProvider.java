/*
 * Reads the settings, controls and collections list specs as string properties of the container's
 * own configuration, under the keys "settings", "controls" and "collections". Parsing them into
 * objects is left to ListSpecSettingProvider.
 */
package com.bralatix.sdk.settings;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;

public final class ConfigSettingProvider extends ListSpecSettingProvider
{
	private static final String getContainerProperty(SettingContainer container, String propName)
	{
		GetProperty config = container.getConfiguration();
		return SimpleProperties.loadString(config, propName);
	}

	protected final String getSettingsListSpec(SettingContainer container)
	{
		return getContainerProperty(container, "settings");
	}

	protected final String getControlsListSpec(SettingContainer container)
	{
		return getContainerProperty(container, "controls");
	}

	protected final String getCollectionsListSpec(SettingContainer container)
	{
		return getContainerProperty(container, "collections");
	}
}
