/*
 * Builds a container's settings, controls and collections by fetching a spec string from a
 * subclass hook. It then turns that string into objects through the matching SettingContainer
 * parser.
 */
package com.bralatix.sdk.settings;

import java.util.List;

public abstract class ListSpecSettingProvider implements SettingProvider
{
	/**
	 * These methods are final, so subclasses change only where a spec comes from, not how it is
	 * parsed.
	 */
	public final List<? extends Setting> getSettings(SettingContainer container)
	{
		String spec = getSettingsListSpec(container);
		return SettingContainer.string2settings(container, spec);
	}

	public final List<? extends AdminControl> getControls(SettingContainer container)
	{
		String spec = getControlsListSpec(container);
		return SettingContainer.string2controls(container, spec);
	}

	public final List<? extends AdminObjectCollection> getCollections(SettingContainer container)
	{
		String spec = getCollectionsListSpec(container);
		return SettingContainer.string2collections(container, spec);
	}

	protected abstract String getSettingsListSpec(SettingContainer container);
	protected abstract String getControlsListSpec(SettingContainer container);
	protected abstract String getCollectionsListSpec(SettingContainer container);
}
