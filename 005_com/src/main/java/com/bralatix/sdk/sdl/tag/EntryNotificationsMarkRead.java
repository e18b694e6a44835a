/*
 * Mark-read tag whose targets are the notification document ids that NotificationManagerUtil finds
 * for the current entry.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.live.NotificationManagerUtil;
import com.bralatix.sdk.sdl.Scope;

public final class EntryNotificationsMarkRead extends NotificationsMarkRead {
    public EntryNotificationsMarkRead(Configuration config) {
        super(config);
    }


    protected final NotificationsMarkRead.Targets getTargets(Scope scope) {
        Entry currentEntry = scope.getCurrentEntry();
        // With no current entry, getTargets returns null instead of an empty target set.
        if (currentEntry == null)
            return null;
        return getDocumentIdsTargets(NotificationManagerUtil.getDocumentIdsForEntry(scope.getContext(), currentEntry));
    }

}
