/*
 * Mark-read tag whose targets are the notification document ids tied to the current entry.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.live.NotificationManagerUtil;
import com.bralatix.sdk.live.tag.NotificationsMarkRead;
import com.bralatix.sdk.sdl.Scope;

public final class EntryNotificationsMarkRead extends NotificationsMarkRead {

	public EntryNotificationsMarkRead(Configuration configuration) {
		super(configuration);
	}

	@Override
	protected final NotificationsMarkRead.Targets getTargets(Scope scope) {
		final Entry entry = scope.getCurrentEntry();
		if (entry == null) {
			logMissingObjectWarning(scope, Entry.class);
			return null;
		}
		// The ids come from NotificationManagerUtil using the scope's context; with no entry, null
		// is returned after a warning and before this lookup.
		return getDocumentIdsTargets(NotificationManagerUtil.getDocumentIdsForEntry(scope.getContext(), entry));
	}

}
