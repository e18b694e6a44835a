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

/**
 * An instance of {@link ListenerTaskManager} that, before the listener tasks are
 * scheduled, computes notification confirmations and then enqueues a request to
 * update the notification database accordingly.
 * <ul>
 * <li>Pre-processing is only applied for events against entries and files.
 * </ul>
 */
public final class NotificationListenerTaskManager extends ListenerTaskManager {
	
	/**
	 * Request task that runs
	 * {@link NotificationMessageService#persistNotificationsAndSendServerMessages}
	 * as a request task
	 * @param notifyUsers The notify user IDs for the notification database update
	 * @param eventData Data about the event to persist the notifications for
	 * @return See above
	 */
	private static final RequestTask getRequestTask(
			final Set<Integer> notifyUsers,
			final EventData eventData) {
		
		// The task captures the ID set and the event data, and runs later in the task processor.
		return new RequestTask() {
			
			/*
			 * (non-Javadoc)
			 * @see com.bralatix.sdk.util.RequestTask#execute(com.bralatix.sdk.Context)
			 */
			@Override
			public final void execute(Context ctx) {
				NotificationMessageService.getInstance()
						.persistNotificationsAndSendServerMessages(
								notifyUsers, 
								eventData);
				Debug.event.println(
						"Updated notifications database for ", eventData);
			}
			
			/*
			 * (non-Javadoc)
			 * @see com.bralatix.sdk.util.RequestTask#onError(java.lang.Exception)
			 */
			@Override
			public final void onError(Exception e) {
				Debug.logError(
						e, 
						"Persisting notifications to the notification database failed unexpectedly");
			}
			
			/*
			 * (non-Javadoc)
			 * @see com.bralatix.sdk.util.RequestTask#getId()
			 */
			@Override
			public final String getId() {
				// The ID depends only on the event type, so every update for the same event type
				// shares this ID.
				return eventData.getEventContext().getEvent() + "-update-ndb";
			}
		};
	}
	
	/**
	 * Constructs a new task manager for the given listener configuration and event data
	 * @param listener The listener configuration
	 * @param eventData Event data
	 * @throws NullPointerException If either are <code>null</code>
	 */
	public NotificationListenerTaskManager(
			ListenerConfig listener,
			EventData eventData) {
		super(listener, eventData);
	}
	
	/*
	 * (non-Javadoc)
	 * @see core.traction.sdk.event.ListenerTaskManager#onBeforeEnqueue(com.bralatix.sdk.Context, java.util.Set)
	 */
	@Override
	protected final void onBeforeEnqueue(Context context, Set<User> notifyUsers) {
		// Notification persistence is limited to entry and file events; other source types
		// schedule nothing extra.
		final EventContext.SourceType sourceType = eventData.getEventContext().getSourceType();
		if (sourceType != EventContext.SourceType.ENTRY &&
			sourceType != EventContext.SourceType.FILE) {
			
			return;
		}
		
		//
		// Figure out the REAL notify users set: IDs of the users for whom
		// the listener actually fires.
		// 
		Set<Integer> notifyUserIds = new HashSet<Integer>();
		// The confirmation check runs here and again inside each NotifierTask, so it must give the
		// same answer both times for the database to match the listener runs.
		for (User tractionApiUser : notifyUsers) {
			if (eventData.getConfirmationCheck()
					.shouldFireForUser(User_.class.cast(tractionApiUser))) {
				
				// Only IDs are kept, so the queued request does not hold User objects.
				notifyUserIds.add(tractionApiUser.getId());
			}
		}
		
		// execute in the blocking task processor
		TaskProcessor.blocking()
				.enqueue(
						new StandardRequestTask(
								getRequestTask(notifyUserIds, eventData),
								-126));
	}
}
