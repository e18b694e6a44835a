package core.traction.sdk.live;

import java.util.Date;

/**
 * One stored notification of one recipient: which document it concerns, who caused it with what
 * event and when, and whether the recipient has read or flagged it. The read and flag status can
 * change (see {@link CachingNotificationRecordManager}); the rest is fixed.
 */
public final class NotificationRecord {
    private final String guid;
    private final int recipientId;
    private final String documentId;
    private final int authorId;
    private final String eventType;
    private final Date date;
    private volatile boolean read;
    private volatile boolean flagged;

    public static final NotificationRecord createInstance(String guid, int recipientId, String documentId,
            int authorId, String eventType, Date date, boolean read, boolean flagged) {
        return new NotificationRecord(guid, recipientId, documentId, authorId, eventType, date, read, flagged);
    }

    private NotificationRecord(String guid, int recipientId, String documentId, int authorId, String eventType,
            Date date, boolean read, boolean flagged) {
        this.guid = guid;
        this.recipientId = recipientId;
        this.documentId = documentId;
        this.authorId = authorId;
        this.eventType = eventType;
        this.date = date;
        this.read = read;
        this.flagged = flagged;
    }

    public final String getGuid() {
        return guid;
    }

    public final String getDocumentId() {
        return documentId;
    }

    public final int getAuthorId() {
        return authorId;
    }

    public final String getEventType() {
        return eventType;
    }

    public final Date getDate() {
        return date;
    }

    public final boolean hasBeenRead() {
        return read;
    }

    public final boolean hasBeenFlagged() {
        return flagged;
    }

    public final void markRead() {
        read = true;
    }

    public final void markUnread() {
        read = false;
    }

    public final void markFlagged() {
        flagged = true;
    }

    public final void markUnflagged() {
        flagged = false;
    }

    @Override
    public final String toString() {
        return "notification " + guid + " for " + recipientId + ": " + eventType + " " + documentId;
    }
}
