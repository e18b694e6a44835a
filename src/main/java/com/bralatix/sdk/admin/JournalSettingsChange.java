package com.bralatix.sdk.admin;

import com.bralatix.sdk.props.PropStore;

/**
 * An admin operation whose submit result is a Boolean and whose failures are
 * SettingsChangeException.
 */
public interface JournalSettingsChange extends AdminOperation<Boolean, SettingsChangeException> {

	/**
	 * Gets the prop store.
	 *
	 * @return The prop store
	 */
	public abstract PropStore getPropStore();
}
