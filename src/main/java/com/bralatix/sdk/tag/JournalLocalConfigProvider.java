/*
 * ConfigProvider that ignores the requesting tag and hands back the local properties of the scope
 * context's journal.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.tag.ConfigProvider;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

public final class JournalLocalConfigProvider implements ConfigProvider {

	@Override
	public final GetProperty getConfig(Tag requester, Scope scope) {
		return scope.getContext().getJournal().getJournalProperties().getLocals();
	}
}
