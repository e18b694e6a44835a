/*
 * Answers a listener request by describing the event it received. generate picks a handler from
 * the event's source type, and each handler builds a one-line message from the URL or the default
 * journal request. printMessage then writes that message as plain text to the response and to the
 * Debug.event log. The entry, file, user and project handlers throw IllegalArgumentException when
 * their required object is missing or invalid, and nothing in this class catches it.
 */
package com.bralatix.view.listener;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;

import java.io.IOException;

public class DebugEventLogger extends TractionView {
  public void generate() throws IOException {
    // Any source type without its own case goes to receiveUnknownEvent, which reads nothing from
    // the URL except the event parameter.
    switch (context.getRequest().getEventContext().getSourceType()) {
      case Entry:   receiveEntryEvent();      break;
      case File:    receiveFileEvent();       break;
      case User:    receiveUserEvent();       break;
      case Project: receiveProjectEvent();    break;
      case System : receiveSystemEvent();     break;
      default:      receiveUnknownEvent();    break;
    }
  }

  /**
   * Sets the content type before any text is written, then copies the same text to Debug.event
   * with a class prefix. The flush at the end sends the buffered text out only after the log line
   * has been printed.
   */
  private final void printMessage(String msg) {
    context.getServletResponse().setContentType("text/plain");
    context.getWriter().print(msg);
    Debug.event.println("[DebugEventLogger] "+ msg);
    context.getWriter().flush();
  }

  private void receiveEntryEvent() throws IOException {
    printMessage(getEntryMessage(context));
  }

  private String getEntryMessage(Context context) {
    CTractionUrl url = context.getUrl();
    String event = url.getParameter("event");
    TractionId id = url.getEntry();

    // An id that is null or reports itself invalid is rejected, for example a URL that names no
    // entry through proj= or rec=.
    if (id != null && id.isValid())
    {
      // Entry event arrived for a journal entry.
      return "Received entry event "+ event +": id="+ id;
    }
    else throw new IllegalArgumentException("Event "+ event +" requires a valid entry from the URL (proj= and/or rec=).");
  }

  private void receiveFileEvent() throws IOException {
    printMessage(getFileMessage(context));
  }

  private String getFileMessage(Context context) {
    CTractionUrl url = context.getUrl();
    String event = url.getParameter("event");

    // Get the path of the file from the URL.
    String path = url.getParameter("path");
    // Only a missing path parameter is rejected, so an empty path= value still passes and prints
    // "path=".
    if (path != null)
    {
      return "Received file event "+ event + ": path="+ path;
    }
    else throw new IllegalArgumentException("Event "+ event +" requires a valid path from the URL (path=).");
  }

  private void receiveUserEvent() throws IOException {
    printMessage(getUserMessage(context));
  }

  private String getUserMessage(Context context) {
    // This is a user event.
    String event = context.getUrl().getParameter("event");
    // The user comes from the default journal request's target user, not from a URL parameter read
    // here, although the error text points at rec=.
    User user = context.getDefaultJournalRequest().getTargetUser();
    if (user != null && user.isValid())
    {
      // Print user data.
      return "Received user event "+ event +": user="+ user.getId() +"/"+ user.getName() +"/"+ user.getDisplayName();
    }
    else throw new IllegalArgumentException("Event "+ event +" requires a valid user from the URL (rec=).");
  }

  private void receiveProjectEvent() throws IOException {
    printMessage(getProjectMessage(context));
  }

  private String getProjectMessage(Context context) {
    // This is a project event.
    String event = context.getUrl().getParameter("event");
    // getOnlyProject is used, so the message names the single project of the default journal
    // request.
    Project project = context.getDefaultJournalRequest().getOnlyProject();
    if (project != null && project.isValid())
    {
      // Print Project data.
      return "Received project event "+ event +": project="+ project.getId() +"/"+ project.getName() +"/"+ project.getDisplayName();
    }
    else throw new IllegalArgumentException("Event "+ event +" requires a valid project from the URL (proj=).");
  }

  private void receiveSystemEvent() throws IOException {
    printMessage(getSystemMessage(context));
  }

  private String getSystemMessage(Context context) {
    // This is a system event.
    String event = context.getUrl().getParameter("event");

    // System events have no object to check, so this handler never throws and only echoes the
    // event name.
    return "Received system "+ event +" event.";
  }

  private void receiveUnknownEvent() throws IOException {
    printMessage(getUnknownMessage(context));
  }

  private String getUnknownMessage(Context context) {
    // The event generated by the platform was not recognized.
    String event = context.getUrl().getParameter("event");

    return "Received UNKOWN event "+ event +".";
  }

  public int getVolumeIndex() { return 0; }
}
