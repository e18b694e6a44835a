/*
 * Marks as read the notifications tied to the current file. getTargets looks up that file's
 * document ids through NotificationManagerUtil and wraps them as targets for the inherited
 * mark-read logic.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.File;
import com.bralatix.sdk.live.NotificationManagerUtil;
import com.bralatix.sdk.live.tag.NotificationsMarkRead;
import com.bralatix.sdk.sdl.Scope;

/**
 * Mark notifications "read"
 * @see UrlNotificationsMarkRead
 * @see Notifications
 * 
 * @attr.seealso Notifications
 * @attr.seealso UrlNotificationsMarkRead
 * @attr.related FileNotificationSubjects
 */
public final class FileNotificationsMarkRead extends NotificationsMarkRead
{
  /**
   * @see NotificationsMarkRead#getTargets(Scope)
   */
  @Override
  protected final Targets getTargets(Scope scope)
  {
    File currentFile = scope.getCurrentFile();
    // With no current file, a warning is logged and null is returned, so no targets are given.
    if (currentFile == null)
    {
      logMissingObjectWarning(scope, File.class);
      return null;
    }
    
    return getDocumentIdsTargets(NotificationManagerUtil.getDocumentIdsForFile(scope.getContext(), currentFile));
  }
}
