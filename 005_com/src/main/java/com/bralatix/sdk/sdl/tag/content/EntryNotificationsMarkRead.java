/*
 * Targets the current Entry for the mark-read base tag by turning it into the document ids linked
 * to that entry, so notifications on them are marked read; returns null with no Entry.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.live.NotificationManagerUtil;
import com.bralatix.sdk.live.tag.NotificationsMarkRead;
import com.bralatix.sdk.sdl.Scope;

/**
 * Marks read any notification on the current {@link Entry}.
 *
 * @see NotificationsMarkRead
 */
public final class EntryNotificationsMarkRead extends NotificationsMarkRead
{
	@Override
	protected final NotificationsMarkRead.Targets getTargets(Scope scope)
	{
		Entry targetEntry = scope.getCurrentEntry();
		if (targetEntry == null)
		{
			logMissingObjectWarning(scope, Entry.class);
			return null;
		}

		return getDocumentIdsTargets(NotificationManagerUtil.getDocumentIdsForEntry(scope.getContext(), targetEntry));
	}
}
