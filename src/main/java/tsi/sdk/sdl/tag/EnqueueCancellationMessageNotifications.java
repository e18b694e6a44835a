/*
 * Queues one notification task per listed user about an erased calendar event for the scope's
 * current entry. The query string is built once from the entry's project, record number, traction
 * id and title, the due and allday attributes, and the request's userid parameter. Every task
 * shares that string and targets the notify_about_erased_calendar_event view on the blocking task
 * processor.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.FormUtil;

import core.traction.journal.atom.User_;
import core.traction.util.task.TaskProcessor;
import core.traction.util.task.ViewBasedTask;

import java.io.IOException;
import java.io.PrintWriter;

public class EnqueueCancellationMessageNotifications extends Tag
  {

  public EnqueueCancellationMessageNotifications(Configuration config) {
    super(config);
  }
  
  public void eval(Scope scope, PrintWriter out) throws IOException
    {
    Entry currentEntry = scope.getCurrentEntry();
    // Without a current entry there is nothing to describe, so no tasks are queued.
    if(currentEntry == null)
      {
      return;
      }
    
    // Project, title and userid are URL-encoded, but the due and allday values are inserted as
    // given.
    String params = "proj=" + FormUtil.encodeURL(currentEntry.getTractionId().getProject().getName()) +
                    "&rec=" + currentEntry.getTractionId().getEntry() + "&due=" + getAttributeValue("due", scope) +
                    "&allday=" + getAttributeValue("allday", scope) + "&skin=simple" +
                    "&tractionid=" + currentEntry.getTractionId() + "&userid=" + FormUtil.encodeURL(scope.getContext().getUrl().getParameter("userid")) + 
                    "&title=" + FormUtil.encodeURL(currentEntry.getTitleText());
    
    // If the userIds attribute is absent, it defaults to the empty string.
    String invitees = getAttributeValue("userIds", scope, "");

    for(User curUser : scope.getContext().getSdkFactory().createUsersFromIdsOrNames(invitees))
      {
      ViewBasedTask task = ViewBasedTask.createViewRequestTask("notify_about_erased_calendar_event",(User_)curUser);
      task.setParameters(params);
      TaskProcessor.blocking().enqueue(task);
      }
    }

  
  }
