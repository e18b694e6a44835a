/*
 * Resolves the document that the current Notification points to, as a single-entry tag. The inner
 * SingleEntries always reports type "document" and reads the document id from the notification in
 * scope.
 */
package com.bralatix.sdk.live.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.live.Notification;
import com.bralatix.sdk.query.tag.AbstractEntryTag;
import com.bralatix.sdk.sdl.Scope;

public final class NotificationDocument extends AbstractEntryTag {

  /**
   * resolves the document of the current notification
   */
  private final class NotificationDocumentSingleEntries extends SingleEntries {

      private NotificationDocumentSingleEntries(final Configuration config) {
          super(config);
      }

      @Override
      protected final String getType(final Scope scope) {
          return "document";
      }

      @Override
      protected final String getDocumentId(final Scope scope) {
          // With no current notification, the id is null, so no document is resolved.
          final Notification notification = scope.getCurrent(Notification.class);
          if (notification == null) {
              return null;
          }

          return notification.getDocumentId();
      }
  }

  public NotificationDocument(Configuration config) {
      super(config);
  }

  @Override
  protected final SingleEntries createSingleEntries(final Configuration config) {
      // AbstractEntryTag calls this to get its resolver, and that is where the notification-based
      // lookup is plugged in.
      return new NotificationDocumentSingleEntries(config);
  }
}
