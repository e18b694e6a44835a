/*
 * Reads notifications and unread counts, and changes read, flagged and deleted status in bulk, by
 * notification guid or by document id.
 */
package com.bralatix.sdk.live;

import com.bralatix.sdk.iter.NotificationIterator;

import java.util.Set;

public interface NotificationManager {

  int getUnreadCount();

  NotificationIterator getAll();

  NotificationIterator getUnread();

  void markReadByNotificationGuids(Set<String> readGuids);

  void markReadByDocumentIds(Set<String> readIds);

  void markUnreadByNotificationGuids(Set<String> readGuids);

  void flagByNotificationGuids(Set<String> readFlaggedGuids);

  void unflagByNotificationGuids(Set<String> unflaggedGuids);

  void deleteByNotificationGuids(Set<String> deleteGuids);

}
