package core.traction.sdk.live;

import java.util.Date;
import java.util.Iterator;
import java.util.Set;

/**
 * A notification to be stored for each of a set of recipients: one event of one author on one
 * document. {@link NotificationRecordManager#add(NewNotificationRecord)} makes a
 * {@link NotificationRecord} of it per recipient.
 */
public final class NewNotificationRecord {
    private final Set<Integer> recipientIds;
    private final String documentId;
    private final int authorId;
    private final String eventType;
    private final Date date;

    public NewNotificationRecord(Set<Integer> recipientIds, String documentId, int authorId, String eventType,
            Date date) {
        this.recipientIds = recipientIds;
        this.documentId = documentId;
        this.authorId = authorId;
        this.eventType = eventType;
        this.date = date;
    }

    /**
     * A new iterator over the recipients' user ids on each call.
     */
    public final Iterator<Integer> getRecipientIds() {
        return recipientIds.iterator();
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
}
