/*
 * Passes every SettingProvider call unchanged to the provider from delegate(), building on Guava's
 * ForwardingObject. Subclasses override only the calls they want to alter.
 */
package com.bralatix.sdk.settings;

import com.google.common.collect.ForwardingObject;

import java.util.List;

import javax.annotation.Nonnull;

public abstract class ForwardingSettingProvider extends ForwardingObject implements SettingProvider
{
	/**
	 * Must not return null, since each forwarding method calls through it directly.
	 */
	@Override
	@Nonnull
	protected abstract SettingProvider delegate();
	
	public List<? extends Setting> getSettings(SettingContainer container)
	{
		return delegate().getSettings(container);
	}

	public List<? extends AdminControl> getControls(SettingContainer container)
	{
		return delegate().getControls(container);
	}

	public List<? extends AdminObjectCollection> getCollections(SettingContainer container)
	{
		return delegate().getCollections(container);
	}
}
