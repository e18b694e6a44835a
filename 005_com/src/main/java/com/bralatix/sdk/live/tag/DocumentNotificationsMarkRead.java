package com.bralatix.sdk.live.tag;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.live.NotificationManagerUtil;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.DocumentType;

import java.util.Set;

/**
 * Marks read the notifications for the document ids of the current entry or file.
 */
public final class DocumentNotificationsMarkRead extends NotificationsMarkRead {

    /**
     * Picks entry or file ids by the document type's family; a null type or any other family
     * returns null, which makes the operation a no-op.
     */
    @Override
    protected final Targets getTargets(Scope scope) {
        final DocumentType type = Entries.getDocumentType(scope);
        if (type == null) {
            return null;
        }
        else if (type.getFamily().equals("entry")) {
            // Only document ids are filled; notification guid attributes are ignored by this tag.
            return getDocumentIdsTargets(getDocumentIdsForEntry(scope, scope.getCurrentEntry()));
        }
        else if (type.getFamily().equals("file")) {
            return getDocumentIdsTargets(getDocumentIdsForFile(scope, scope.getCurrentFile()));
        }
        else {
            return null;
        }
    }

    private final Set<String> getDocumentIdsForEntry(Scope scope, Entry currentEntry) {
        return NotificationManagerUtil.getDocumentIdsForEntry(scope.getContext(), currentEntry);
    }

    private final Set<String> getDocumentIdsForFile(Scope scope, File currentFile) {
        return NotificationManagerUtil.getDocumentIdsForFile(scope.getContext(), currentFile);
    }
}
