/*
 * Supplies the parent mark-read tag with targets built from the notification document IDs that
 * belong to the scope's current attachment.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.live.NotificationManagerUtil;
import com.bralatix.sdk.sdl.Scope;

public final class AttachmentNotificationsMarkRead extends NotificationsMarkRead
{
    public AttachmentNotificationsMarkRead(Configuration config)
    {
        super(config);
    }

    /*
     * Returns the targets for marking the current attachment's notifications
     * as read.
     */
    @Override
    protected final Targets getTargets(Scope scope)
    {
        Attachment currentAttachment = scope.getCurrentAttachment();
        // Returns null, building no targets, when no attachment is current.
        if (currentAttachment == null)
            return null;
        
        return getDocumentIdsTargets(NotificationManagerUtil.getDocumentIdsForAttachment(scope.getContext(), currentAttachment));
    }
}
