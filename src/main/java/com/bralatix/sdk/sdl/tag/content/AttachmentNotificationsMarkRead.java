/*
 * Marks notifications as read for the current attachment. getTargets looks up the document ids
 * linked to that file through the context and hands them to the base tag as targets.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.live.NotificationManagerUtil;
import com.bralatix.sdk.live.tag.NotificationsMarkRead;
import com.bralatix.sdk.sdl.Scope;

public final class AttachmentNotificationsMarkRead extends NotificationsMarkRead {

    public AttachmentNotificationsMarkRead(Configuration config) {
        super(config);
    }

    @Override
    protected final Targets getTargets(Scope scope) {
        Attachment currentAttachment = scope.getCurrentAttachment();

        // Without a current attachment, null is returned instead of looking up any document ids.
        if (currentAttachment == null) {
            return null;
        }

        return getDocumentIdsTargets(NotificationManagerUtil.getDocumentIdsForFile(scope.getContext(),
                currentAttachment));
    }

}
