package core.traction.sdk.live;

import com.bralatix.sdk.User;
import com.bralatix.sdk.live.Notification;

import core.traction.Engine;

import java.util.Date;

/**
 * The SDK view of a stored {@link NotificationRecord}; the author is looked up among the current
 * journal's users.
 */
public final class Notification_ implements Notification {
    private final NotificationRecord record;

    public Notification_(NotificationRecord record) {
        this.record = record;
    }

    @Override
    public final String getGuid() {
        return record.getGuid();
    }

    @Override
    public final User getAuthor() {
        return Engine.atoms.getUser(record.getAuthorId());
    }

    @Override
    public final String getEvent() {
        return record.getEventType();
    }

    @Override
    public final Date getDate() {
        return record.getDate();
    }

    @Override
    public final boolean hasBeenRead() {
        return record.hasBeenRead();
    }

    @Override
    public final boolean hasBeenFlagged() {
        return record.hasBeenFlagged();
    }

    @Override
    public final String getDocumentId() {
        return record.getDocumentId();
    }
}
