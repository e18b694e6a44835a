/*
 * Chooses the notification document ids to mark read from the document type that Entries resolves
 * for the scope. getTargets groups entry, comment and email types under the current entry, file
 * and project share types under the current file, and attachments under the current attachment,
 * each resolved through NotificationManagerUtil. Any other or missing type returns null.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.live.NotificationManagerUtil;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.DocumentType;

import java.util.Set;

/**
 * Mark read based on document type.
 * 
 * @see Entries#getDocumentType(Scope)
 */
public final class DocumentNotificationsMarkRead extends NotificationsMarkRead {
    public DocumentNotificationsMarkRead(Configuration config) {
        super(config);
    }


    @Override
    protected final Targets getTargets(Scope scope) {
        
        DocumentType t = Entries.getDocumentType(scope);
        // When no type can be resolved, null is returned, matching the fallback for unhandled
        // types at the end.
        if(t == null) {
            return null;
        }
        
        if (DocumentType.ENTRY.equals(t)
                || DocumentType.COMMENT.equals(t)
                || DocumentType.EMAIL.equals(t)) {
            // Every branch passes null as the first SimpleTargets argument and supplies only the
            // document id set.
            return new SimpleTargets(null, getDocumentIdsForEntry(scope, scope.getCurrentEntry()));
        }
        
        if (DocumentType.FILE.equals(t)
                || DocumentType.PROJECT_SHARE.equals(t)) {
            return new SimpleTargets(null, getDocumentIdsForFile(scope, FileTag.getCurrentFile(scope)));
        }

        if (DocumentType.ATTACHMENT.equals(t)) {
            return new SimpleTargets(null, getDocumentIdsForAttachment(scope, scope.getCurrentAttachment()));
        }

        return null;
    }
    
    /**
     * protection wrapper.
     */
    private final Set<String> getDocumentIdsForEntry(Scope scope, Entry currentEntry) {
        return NotificationManagerUtil.getDocumentIdsForEntry(scope.getContext(), currentEntry);
    }
    
    /**
     * protection wrapper.
     */
    private final Set<String> getDocumentIdsForFile(Scope scope, File currentFile) {
        return NotificationManagerUtil.getDocumentIdsForFile(scope.getContext(), currentFile);
    }
    
    /**
     * protection wrapper.
     */
    private final Set<String> getDocumentIdsForAttachment(Scope scope, Attachment currentAttachment) {
        // Attachments go through the same file id lookup as files, with the attachment as the
        // argument.
        return NotificationManagerUtil.getDocumentIdsForFile(scope.getContext(), currentAttachment);
    }
}
