/*
 * Limits the notifications to be marked read to those tied to the document ids that belong to the
 * current file.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.File;
import com.bralatix.sdk.live.NotificationManagerUtil;
import com.bralatix.sdk.sdl.Scope;

/**
 * Mark notification(s) related to the current file as read.
 */
public final class FileNotificationsMarkRead extends NotificationsMarkRead {
    public FileNotificationsMarkRead(Configuration config) {
        super(config);
    }


  @Override
  protected final Targets getTargets(Scope scope) {
    File currentFile = FileTag.getCurrentFile(scope);
    if (currentFile == null) {
      // With no current file the targets are null, and how that is handled is up to
      // NotificationsMarkRead.
      return null;
    }
    return getDocumentIdsTargets(NotificationManagerUtil.getDocumentIdsForFile(scope.getContext(), currentFile));
  }
  
}
