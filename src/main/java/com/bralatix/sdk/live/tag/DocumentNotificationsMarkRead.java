/*
 * Marks read the current user's notifications for the entry or file in scope, chosen by the
 * scope's document type family. It supplies only document ids, which the inherited doOperation
 * passes to markReadByDocumentIds. Returning null makes doOperation do nothing.
 */
package com.bralatix.sdk.live.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.live.NotificationManagerUtil;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.DocumentType;

import java.util.Set;

/**
 * Mark read the notifications for the entry|file that is in the current scope.
 */
public final class DocumentNotificationsMarkRead extends NotificationsMarkRead {

    public DocumentNotificationsMarkRead(final Configuration config) {
        super(config);
    }

    @Override
    protected final Targets getTargets(final Scope scope) {
        // With no document type in scope there is nothing to mark, so null skips the whole
        // operation.
        final DocumentType type = Entries.getDocumentType(scope);
        if (type == null) {
            return null;
        }

        // Families are compared as exact strings. Any family other than "entry" or "file" returns
        // null.
        if (type.getFamily().equals("entry")) {
            // The Targets built here carry no guids, so only marking by document id takes place.
            return getDocumentIdsTargets(getDocumentIdsForEntry(scope, scope.getCurrentEntry()));
        }
        if (type.getFamily().equals("file")) {
            return getDocumentIdsTargets(getDocumentIdsForFile(scope, scope.getCurrentFile()));
        }
        return null;
    }

    private final Set<String> getDocumentIdsForEntry(final Scope scope, Entry currentEntry) {
        return NotificationManagerUtil.getDocumentIdsForEntry(scope.getContext(), currentEntry);
    }

    private final Set<String> getDocumentIdsForFile(final Scope scope, File currentFile) {
        return NotificationManagerUtil.getDocumentIdsForFile(scope.getContext(), currentFile);
    }
}
