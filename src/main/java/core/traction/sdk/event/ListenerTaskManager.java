package core.traction.sdk.event;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.event.NotifyUsers;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ThreadsUtil;

import core.traction.journal.atom.User_;
import core.traction.util.task.TaskProcessor;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import tsi.config.ListenerConfig;

/**
 * Runs a listener's tasks, one per recipient user, and tracks their completion with a latch sized
 * to the number of recipients.
 */
public class ListenerTaskManager {

  private final ListenerConfig listener;
  
  private final String finalUrl;

  protected final EventData eventData;

  /**
   * Volatile so another thread calling waitForAllToFinish sees the latch set by enqueue; it stays
   * null until enqueue finds at least one recipient.
   */
  private volatile CountDownLatch countDownOnCompletion = null;

  public ListenerTaskManager(
      ListenerConfig listener,
      EventData eventData) {
    this.listener = listener;
    this.finalUrl = EventListenerUtil.getBaseUrlWithSkin(listener, eventData.getListenerTaskRequestBaseUrl());
    this.eventData = eventData;
  }
  
  /**
   * True for before_erase events and for any listener configured to skip the queue, whatever the
   * event type, init included.
   */
  public final boolean shouldSkipQueue() {
    String eventType = eventData.getEventContext().getEvent();
    // skip queue for erases always
    if ("before_erase".equals(eventType))
      return true;
    // listeners configured to skip the queue always skip it, init events included
    if (listener.skipQueue()) {
      if (!"init".equals(eventType)) {
        return true;
      }
      return true;
    }
    return false;
  }

  /**
   * Runs the listener tasks in separate threads and waits up to 15 minutes for them to finish.
   * 
   * @param context
   * @throws ListenerTaskManagerException
   */
  @SuppressWarnings("deprecation")
  public final void runNow(Context context) throws ListenerTaskManagerException {
    // Each task runs on its own thread, so the 15-minute wait covers all of them running side by
    // side.
    enqueue(context, NEW_THREAD_ENQUEUER);
    waitForAllToFinish(15, TimeUnit.MINUTES);
  }
  
  private static final Enqueuer NEW_THREAD_ENQUEUER = new Enqueuer() {
    /* (non-Javadoc)
     * @see core.traction.sdk.event.ListenerTaskManager.Enqueuer#enqueue(core.traction.sdk.event.EventListenerTask)
     */
    @Override
    public final void enqueue(EventListenerTask task) {
      ThreadsUtil.runInSeparateThreadWaitingForCompletion(task);
    }
  };
  
  /**
   * Used by enqueue(Context), which does not wait; the caller may wait later through
   * waitForAllToFinish.
   */
  private static final Enqueuer BLOCKING_TASK_PROCESSOR_ENQUEUER = new Enqueuer() {
    /* (non-Javadoc)
     * @see core.traction.sdk.event.ListenerTaskManager.Enqueuer#enqueue(core.traction.sdk.event.EventListenerTask)
     */
    @Override
    public void enqueue(EventListenerTask task) {
      TaskProcessor.blocking().enqueue(task);
    }
  };
  
  public final void enqueue(Context context) {
    enqueue(context, BLOCKING_TASK_PROCESSOR_ENQUEUER);
  }

  /**
   * With no recipients this returns before the latch is created, so a later wait returns at once
   * if no earlier enqueue set one.
   */
  private final void enqueue(Context context, Enqueuer enqueuer) {
    Set<User> recipients = getNotifyUsers(context);
    
    if (recipients.isEmpty()) {
      return;
    }
    
    // A failure in the hook is only logged so that the listener tasks are still enqueued.
    try {
      onBeforeEnqueue(context, recipients);
    } catch (RuntimeException re) {
      Debug.logWarning(Debug.event, re, "There was an unexpected error before enqueuing event listener tasks for " + listener + " [" + eventData + "]");
    }

    // set this up so it gets counted down when all tasks are completed and the count is zero in this 
    // latch (another thread can wait for this when it's no longer null).
    int scheduledTaskCountExpected = recipients.size();
    int scheduledTaskCountSoFar = 0;
    // One count per recipient; each task counts down when it finishes, so the latch reaches zero
    // once every task is done.
    this.countDownOnCompletion = new CountDownLatch(scheduledTaskCountExpected);
    try {
      for (User recipient: recipients) {
        enqueueListenerTask((User_)recipient, countDownOnCompletion, enqueuer);
        scheduledTaskCountSoFar++;
      }
    } finally {
      // there is the potential for nobody to ever count down the latch if all tasks haven't been successfully scheduled
      // and they are never going to be so we gotta trigger a countdown for what isn't getting assigned to a thread to run.
      countDownCompletionOfNeverScheduledTasks(this.countDownOnCompletion, scheduledTaskCountExpected, scheduledTaskCountSoFar);
    }
  }
  
  /**
   * @param timeoutTime
   * @param timeoutTimeUnits
   * @throws ListenerTaskManagerException
   */
  public final void waitForAllToFinish(final int timeoutTime, final TimeUnit timeoutTimeUnits) throws ListenerTaskManagerException {
    // Read once into a local so the wait uses a single latch even if enqueue replaces the field
    // meanwhile.
    CountDownLatch checkWait = this.countDownOnCompletion;
    if (checkWait != null) {
      try {
        // A false result means some tasks are still running after the timeout; they are not
        // cancelled.
        if (!checkWait.await(timeoutTime, timeoutTimeUnits)) {
          throw new ListenerTasksWaitTimeoutException("Timed out waiting for these tasks to finish.");
        }
      } catch (InterruptedException ie) {
        throw new ListenerTasksWaitInterruptedException("Interrupted while waiting for these tasks to finish.", ie);
      }
    }
  }
  
  @Override
  public final String toString() {
    return getClass().getSimpleName() + ":{" + listener + " for " + eventData.getEventContext() + "}";
  }

  private final Set<User> getNotifyUsers(Context context) {
    // A new set each call; duplicate users added by the notify-users strategy collapse into one
    // task.
    Set<User> recipients = new HashSet<User>();
    NotifyUsers notifyUsers = this.listener.getNotifyUsers();
    notifyUsers.addUsersToNotify(context, this.eventData.getEventContext(), recipients);
    return recipients;
  }

  private final EventListenerTask getListenerTask(User_ recipient) {
    return new EventListenerTask(this.listener, recipient, this.finalUrl, this.eventData.getConfirmationCheck(),
        this.eventData.getListenerTaskRequestHeaders(), this.eventData.getEventContext());
  }

  private final void enqueueListenerTask(User_ recipient, CountDownLatch countDownOnCompletion, Enqueuer enqueuer) {
    EventListenerTask task = getListenerTask(recipient);
    task.setCountDownLatch(countDownOnCompletion);
    String event = this.eventData.getEventContext().getEvent();
    Debug.event.println("Enqueuing listener task: ", listener, " running as ", recipient.getName(), " (", recipient.getId(), ") ",
        "for notification of ", event, " event.");
    enqueuer.enqueue(task);
  }

  private static final void countDownCompletionOfNeverScheduledTasks(CountDownLatch countDownOnCompletion, int latchSize, int latchSizeAccountedFor) {
    int manualCountDownCalls = latchSize - latchSizeAccountedFor;
    while (manualCountDownCalls > 0) {
      countDownOnCompletion.countDown();
      manualCountDownCalls--;
    }
  }

  /**
   * Hook run once per enqueue, before any task is enqueued and only when there are recipients; the
   * default does nothing.
   */
  protected void onBeforeEnqueue(Context context, Set<User> recipients) {
  }

  private static interface Enqueuer {
    
    void enqueue(EventListenerTask task);

  }

}
