package core.traction.sdk.live;

import com.bralatix.sdk.CannotInitializeException;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Stores the notifications of the journal's users. The maps given to the bulk operations hold, per
 * user id, the notification guids (or document ids) of that user to change.
 */
public interface NotificationRecordManager {
    void init() throws CannotInitializeException;

    /**
     * Stores the notification for each recipient, unread and unflagged.
     * @return the new records by recipient user id
     */
    Map<Integer, NotificationRecord> add(NewNotificationRecord record);

    /**
     * The user's unread notifications, newest first.
     */
    Iterator<NotificationRecord> getUnreadNotifications(int userId);

    /**
     * All of the user's notifications, newest first.
     */
    Iterator<NotificationRecord> getAllNotifications(int userId);

    int getUnreadCount(int userId);

    void markReadByNotificationGuids(Map<Integer, Set<String>> guidsByUser);

    void markUnreadByNotificationGuids(Map<Integer, Set<String>> guidsByUser);

    void flagByNotificationGuids(Map<Integer, Set<String>> guidsByUser);

    void unflagByNotificationGuids(Map<Integer, Set<String>> guidsByUser);

    void markReadByDocumentIds(Map<Integer, Set<String>> docIdsByUser);

    void markAllRead(Set<Integer> userIds);

    void deleteByNotificationGuids(Map<Integer, Set<String>> guidsByUser);

    /**
     * Deletes the users' notifications that are read and not flagged.
     */
    void deleteRead(Set<Integer> userIds);

    /**
     * Deletes the unflagged notifications of all users dated before the given date.
     */
    void deleteOlderThan(Date date);
}
