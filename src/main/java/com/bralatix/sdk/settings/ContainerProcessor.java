/*
 * Declares the per-container view used by setting code. It offers lookups by target name for
 * settings, editors, controls and collections, and a property store whose access may throw
 * AuthenticationException. It also registers actions to run when changes are applied.
 */
package com.bralatix.sdk.settings;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.props.PropStore;

import java.util.List;

/**
 * Gives access to the settings, controls and collections of one setting container.
 */
public interface ContainerProcessor
{
	SettingContainer getContainer();
	String getName();
	
	PropStore getPropertyStore() throws AuthenticationException;

	List<? extends Setting> getSettings();
	Setting getSetting(String targetName);
	SettingEditor getEditor(String targetName);
	
	List<? extends AdminControl> getControls();
	AdminControl getControl(String targetName);

	List<? extends AdminObjectCollection> getCollections();
	AdminObjectCollection getCollection(String targetName);
	
	public void registerApplyChangesAction(Runnable action);
}
