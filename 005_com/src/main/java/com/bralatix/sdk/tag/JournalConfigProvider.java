/*
 * Supplies journal-wide settings to property tags: reads come straight from the journal
 * properties, while writes go through a new journal settings change whose property store is
 * returned.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.tag.ConfigProvider;
import com.bralatix.sdk.props.tag.PropStoreProvider;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

public final class JournalConfigProvider implements ConfigProvider, PropStoreProvider {

	@Override
	public final GetProperty getConfig(Tag requester, Scope scope) {
		return scope.getContext().getJournal().getJournalProperties();
	}

	@Override
	public final PropStore getPropertyStore(Tag requester, Scope scope) throws AuthenticationException {
		Context context = scope.getContext();
		// Creating the settings change may throw AuthenticationException, which propagates to the
		// caller.
		return context.getSdkFactory().createJournalSettingsChange(context).getPropStore();
	}
}
