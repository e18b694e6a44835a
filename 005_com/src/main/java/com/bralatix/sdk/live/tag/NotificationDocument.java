package com.bralatix.sdk.live.tag;

import com.bralatix.sdk.live.Notification;
import com.bralatix.sdk.query.tag.AbstractEntryTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Provides the document of the current notification.
 */
public final class NotificationDocument extends AbstractEntryTag {

    /**
     * Supplies the single entry for the document named by the current notification.
     */
    private final class NotificationDocumentSingleEntries extends SingleEntries {

        private NotificationDocumentSingleEntries() {
            super();
        }

        @Override
        protected final String getType(Scope scope) {
            return "document";
        }

        /**
         * Null when no notification is in scope, which leaves no document to show.
         */
        @Override
        protected final String getDocumentId(Scope scope) {
            final Notification notification = Notifications.getCurrentNotification(scope);
            if (notification == null) {
                return null;
            }

            return notification.getDocumentId();
        }

    }

    @Override
    protected final SingleEntries createSingleEntries() {
        return new NotificationDocumentSingleEntries();
    }

}
