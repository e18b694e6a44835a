/*
 * Exposes one notification's author, event, date, linked document and its read and flagged marks.
 */
package com.bralatix.sdk.live;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.SDL;

import java.util.Date;

@SDL(tag = "notification")
public interface Notification {

  String getGuid();

  User getAuthor();

  String getEvent();

  Date getDate();

  @SDL(tag = "read")
  boolean hasBeenRead();

  @SDL(tag = "flagged")
  boolean hasBeenFlagged();

  String getDocumentId();

}
