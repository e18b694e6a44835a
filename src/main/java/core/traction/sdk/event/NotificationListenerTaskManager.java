/*
 * Adds a step that runs before the per-recipient listener tasks are queued. For entry or file
 * events, it collects the ids of recipients who pass the event's confirmation check. It then
 * queues one background request that persists notifications for those ids and sends server
 * messages. That request runs apart from the listener tasks, and its errors are only logged.
 */
package core.traction.sdk.event;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.event.EventContext;
import com.bralatix.sdk.util.RequestTask;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.User_;
import core.traction.sdk.live.NotificationMessageService;
import core.traction.util.task.StandardRequestTask;
import core.traction.util.task.TaskProcessor;

import java.util.HashSet;
import java.util.Set;

import tsi.config.ListenerConfig;

public final class NotificationListenerTaskManager extends ListenerTaskManager {

  private static final RequestTask getRequestTask(Set<Integer> notifyUsers,  final EventData eventData) {
    return new RequestTask() {
      /* (non-Javadoc)
       * @see com.bralatix.sdk.util.RequestTask#execute(com.bralatix.sdk.Context)
       */
      @Override
      public final void execute(Context context) {
        NotificationMessageService.getInstance().persistNotificationsAndSendServerMessages(notifyUsers, eventData);
        Debug.event.println("Updated notifications database for ", eventData);
      }

      /* (non-Javadoc)
       * @see com.bralatix.sdk.util.RequestTask#onError(java.lang.Exception)
       */
      @Override
      public final void onError(Exception e) {
        Debug.logError(e, "Persisting notifications to the notification database failed unexpectedly");
      }

      /* (non-Javadoc)
       * @see com.bralatix.sdk.util.RequestTask#getId()
       */
      @Override
      public final String getId() {
        // The id joins the event name with a fixed suffix, so an "init" event gives
        // "init-update-ndb".
        return eventData.getEventContext().getEvent() + "-update-ndb";
      }
    };
  }

  public NotificationListenerTaskManager(ListenerConfig listener, EventData eventData) {
    super(listener, eventData);
  }
  
  /* (non-Javadoc)
   * @see core.traction.sdk.event.ListenerTaskManager#onBeforeEnqueue(com.bralatix.sdk.Context, java.util.Set)
   */
  @Override
  protected final void onBeforeEnqueue(Context context, Set<User> recipients) {
    EventContext.SourceType sourceType = this.eventData.getEventContext().getSourceType();
    // Other source types queue no notification request; the listener tasks are still queued by the
    // superclass afterwards.
    if (sourceType == EventContext.SourceType.ENTRY || sourceType == EventContext.SourceType.FILE) {
      Set<Integer> notifyUsers = new HashSet<Integer>();
      for (User user: recipients) {
        // A recipient who fails the check is left out of the persisted ids. The recipients set
        // itself is not changed here, so that recipient still gets a listener task.
        if (this.eventData.getConfirmationCheck().checkRunListenerAsUser((User_) user)) {
          notifyUsers.add(user.getId());
        }
      }
      TaskProcessor.blocking().enqueue(new StandardRequestTask(getRequestTask(notifyUsers, this.eventData), -126));
    }
  }
}
