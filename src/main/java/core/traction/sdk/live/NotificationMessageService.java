package core.traction.sdk.live;

import com.google.common.eventbus.Subscribe;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.User;
import com.bralatix.sdk.event.EventContext;
import com.bralatix.sdk.list.StandardListType;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.DateUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.http.client.wrappers.HttpHeaderCollection;

import core.traction.Engine;
import core.traction.event.ClientMessageEvent;
import core.traction.event.ListChangeEvent;
import core.traction.event.ServerMessageEvent;
import core.traction.journal.atom.User_;
import core.traction.list.ListContext_;
import core.traction.sdk.event.EventContext_;
import core.traction.sdk.event.EventData;
import core.traction.sdk.event.SimpleEventData;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Consumer;

import tsi.admin.ServerAdmin;
import tsi.sdk.Context_;
import tsi.sdk.admin.AdminRecord_;

public final class NotificationMessageService
{
	/**
	 * Skips the manager call entirely when a drained queue is empty, so idle cleanup runs do no
	 * storage work.
	 */
	private static abstract class NotificationRecordManagerWorkCallback<T>
			implements
				Consumer<Map<Integer, Set<T>>>
	{
		@Override
		public final void accept(Map<Integer, Set<T>> work)
		{
			if (work.isEmpty())
			{
				return;
			}

			doWork(work);
		}

		protected abstract void doWork(Map<Integer, Set<T>> work);
	}

	public static final NotificationMessageService instance = new NotificationMessageService();

	public static final NotificationMessageService getInstance()
	{
		return instance;
	}

	public static final void init()
	{
		// eagerly instantiate the singleton so it can register for events
	}

	private static final NotificationRecordManager notificationManager()
	{
		return ServerAdmin.getJournalInfo().notificationManager();
	}

	private static final class QueuedChanges
	{
		private final Map<Integer, Set<String>> data = new HashMap<>();

		/**
		 * Ids for the same user merge into one set, so duplicates collapse and repeated requests
		 * before a flush cost one update.
		 */
		public final void enqueue(Integer userId, Set<String> id)
		{
			synchronized (data)
			{
				Set<String> docIds = data.computeIfAbsent(userId, k -> new HashSet<>());
				docIds.addAll(id);
			}
		}

		public final Map<Integer, Set<String>> getAndClearChanges()
		{
			Map<Integer, Set<String>> work;
			synchronized (data)
			{
				// Snapshot and clear under the same lock, so an id enqueued concurrently lands
				// either in this batch or the next, never lost.
				work = new HashMap<>(data);
				data.clear();
			}
			return work;
		}
	}

	private static final class QueuedChangesCollection
	{
		public final QueuedChanges markReadByGuid = new QueuedChanges();
		public final QueuedChanges markReadByDocId = new QueuedChanges();
		public final QueuedChanges deleteByGuid = new QueuedChanges();
		public final QueuedChanges markUnreadByGuid = new QueuedChanges();
		public final QueuedChanges flagByGuid = new QueuedChanges();
		public final QueuedChanges unflagByGuid = new QueuedChanges();
	}

	private final QueuedChangesCollection changes = new QueuedChangesCollection();

	private NotificationMessageService()
	{
		Engine.events.register(this);
	}

	/**
	 * Changes are only queued here; they take effect when doQueuedChanges runs, and unread counts
	 * are not pushed until then.
	 */
	public final void markReadByGuidsEventually(User user, Set<String> guids)
	{
		changes.markReadByGuid.enqueue(user.getId(), guids);
	}

	public final void markReadByDocumentIdsEventually(User user, Set<String> documentIds)
	{
		changes.markReadByDocId.enqueue(user.getId(), documentIds);
	}

	public final void markUnreadByGuidsEventually(User user, Set<String> guids)
	{
		changes.markUnreadByGuid.enqueue(user.getId(), guids);
	}

	public final void flagByGuidsEventually(User user, Set<String> guids)
	{
		changes.flagByGuid.enqueue(user.getId(), guids);
	}

	public final void unflagByGuidsEventually(User user, Set<String> guids)
	{
		changes.unflagByGuid.enqueue(user.getId(), guids);
	}

	public final void deleteByGuidsEventually(User user, Set<String> guids)
	{
		changes.deleteByGuid.enqueue(user.getId(), guids);
	}

	private static final Consumer<Map<Integer, Set<String>>> MARK_READ_BY_NOTIFICATION_GUIDS_CALLBACK = //
			new NotificationRecordManagerWorkCallback<String>()
			{
				@Override
				protected final void doWork(Map<Integer, Set<String>> work)
				{
					notificationManager().markReadByNotificationGuids(work);
				}
			};

	private static final Consumer<Map<Integer, Set<String>>> MARK_READ_BY_DOCIDS_CALLBACK = //
			new NotificationRecordManagerWorkCallback<String>()
			{
				@Override
				protected final void doWork(Map<Integer, Set<String>> work)
				{
					notificationManager().markReadByDocumentIds(work);
				}
			};

	private static final Consumer<Map<Integer, Set<String>>> DELETE_BY_NOTIFICATION_GUIDS_CALLBACK = //
			new NotificationRecordManagerWorkCallback<String>()
			{
				@Override
				protected final void doWork(Map<Integer, Set<String>> work)
				{
					notificationManager().deleteByNotificationGuids(work);
				}
			};

	private static final Consumer<Map<Integer, Set<String>>> MARK_UNREAD_BY_NOTIFICATION_GUIDS_CALLBACK = //
			new NotificationRecordManagerWorkCallback<String>()
			{
				@Override
				protected final void doWork(Map<Integer, Set<String>> work)
				{
					notificationManager().markUnreadByNotificationGuids(work);
				}
			};

	private static final Consumer<Map<Integer, Set<String>>> FLAG_BY_NOTIFICATION_GUIDS_CALLBACK = //
			new NotificationRecordManagerWorkCallback<String>()
			{
				@Override
				protected final void doWork(Map<Integer, Set<String>> work)
				{
					notificationManager().flagByNotificationGuids(work);
				}
			};

	private static final Consumer<Map<Integer, Set<String>>> UNFLAG_BY_NOTIFICATION_GUIDS_CALLBACK = //
			new NotificationRecordManagerWorkCallback<String>()
			{
				@Override
				protected final void doWork(Map<Integer, Set<String>> work)
				{
					notificationManager().unflagByNotificationGuids(work);
				}
			};

	private static final <T> void doChanges(QueuedChanges ids,
			Consumer<? super Map<Integer, Set<String>>> callback, Set<Integer> affectedUserIds)
	{
		Map<Integer, Set<String>> work = ids.getAndClearChanges();
		callback.accept(work);
		// Users are collected only from batches that actually had work, so users with nothing
		// queued get no message.
		affectedUserIds.addAll(work.keySet());
	}

	/**
	 * Queues are applied in a fixed order: read, read by document, delete, unread, flag, unflag.
	 * Within one batch, an unread request therefore wins over a read request for the same guid.
	 * Each affected user gets a single unread-count update at the end.
	 */
	public final synchronized void doQueuedChanges()
	{
		Set<Integer> affectedUserIds = new HashSet<>();

		doChanges(changes.markReadByGuid, MARK_READ_BY_NOTIFICATION_GUIDS_CALLBACK,
				affectedUserIds);
		doChanges(changes.markReadByDocId, MARK_READ_BY_DOCIDS_CALLBACK, affectedUserIds);
		doChanges(changes.deleteByGuid, DELETE_BY_NOTIFICATION_GUIDS_CALLBACK, affectedUserIds);
		doChanges(changes.markUnreadByGuid, MARK_UNREAD_BY_NOTIFICATION_GUIDS_CALLBACK,
				affectedUserIds);
		doChanges(changes.flagByGuid, FLAG_BY_NOTIFICATION_GUIDS_CALLBACK, affectedUserIds);
		doChanges(changes.unflagByGuid, UNFLAG_BY_NOTIFICATION_GUIDS_CALLBACK, affectedUserIds);

		for (Integer userId : affectedUserIds)
		{
			updateUnreadCount(userId, "cleanup");
		}
	}

	@Subscribe
	public final void onClientMessage(ClientMessageEvent event)
	{
		final String name = event.getName();
		// Only client messages whose name starts with "notification" are handled; unknown names
		// with that prefix fall through the switch and are ignored.
		if (name == null || !name.startsWith("notification"))
		{
			return;
		}

		final User user = Engine.atoms.getUser(event.getRecipientUserId());
		switch (name)
		{
			case "notification-read":
			{
				final String guid = event.getProperty("guid");
				if (guid != null)
				{
					// A missing "read" or "flag" property defaults to true, so a bare message
					// marks read or flags.
					final boolean readOn = SimpleProperties.loadBoolean(event, "read", true);
					if (readOn)
					{
						markReadByGuidsEventually(user, Collections.singleton(guid));
					}
					else
					{
						markUnreadByGuidsEventually(user, Collections.singleton(guid));
					}
				}
				break;
			}
			case "notification-flag":
			{
				final String guid = event.getProperty("guid");
				if (guid != null)
				{
					final boolean flagOn = SimpleProperties.loadBoolean(event, "flag", true);
					if (flagOn)
					{
						flagByGuidsEventually(user, Collections.singleton(guid));
					}
					else
					{
						unflagByGuidsEventually(user, Collections.singleton(guid));
					}
				}
				break;
			}
			case "notification-delete":
			{
				final String guid = event.getProperty("guid");
				if (guid != null)
				{
					deleteByGuidsEventually(user, Collections.singleton(guid));
				}
				break;
			}
			case "notification-allread":
			{
				markAllRead(user);
				break;
			}
			case "notification-deleteread":
			{
				deleteRead(user);
				break;
			}
		}
	}

	@Subscribe
	public final void onListChangeEvent(ListChangeEvent event)
	{
		if (event.getListContext().getType() != StandardListType.WORKLIST)
		{
			return;
		}

		final User_ worklistUser = (User_) ((ListContext_) event.getListContext()).getUser();
		// Changes people make to their own worklist produce no notification.
		if (event.getEditor().equals(worklistUser))
		{
			// if a person makes a change to their own worklist, then we can
			// ignore it
			return;
		}

		final ListChangeEvent.Operation operation = event.getOperation();
		if (operation != ListChangeEvent.Operation.ADD
				&& operation != ListChangeEvent.Operation.REMOVE)
		{
			// we only support when things are added/removed from the worklist,
			// all other changes can be ignored
			return;
		}

		final List<TractionId> entryIds = event.getTractionIds();
		if (entryIds.isEmpty())
		{
			// no entries affected, nothing to notify about
			return;
		}

		final TractionSecurityManager security = worklistUser.createSecurityManager();
		for (TractionId entryId : entryIds)
		{
			// Each entry is checked against the worklist owner's read access, so no notification
			// is created for entries the owner cannot read.
			if (security.checkReadInModeQ(entryId))
			{
				final EventData eventData = getListEventData(//
						"worklist_" + operation.name().toLowerCase(), //
						event.getEditor(), event.getOperation(), entryId);

				persistNotificationsAndSendServerMessages(Collections.singleton(worklistUser.getId()),
						eventData);
			}
		}
	}

	private final EventData getListEventData(String eventType, User listEditor,
			ListChangeEvent.Operation operation, TractionId entryId)
	{
		EventContext eventContext;
		{
			final Date date = new Date();
			eventContext = EventContext_.forEntryEvent(eventType, entryId, date, listEditor);
		}

		return new SimpleEventData(eventContext, null, null,
				HttpHeaderCollection.createEmptyInstance());
	}

	public final void persistNotificationsAndSendServerMessages(Set<Integer> notifyUsers,
			EventData eventData)
	{
		final EventContext eventContext = eventData.getEventContext();
		final String documentId = eventContext.getSourceDocumentId();
		// Events without a source document are dropped, since a notification record needs a
		// document id.
		if (documentId == null)
		{
			return;
		}

		final NewNotificationRecord record;
		{
			record = new NewNotificationRecord(//
					Collections.unmodifiableSet(notifyUsers), //
					documentId, //
					eventContext.getAuthorUser().getId(), //
					eventContext.getEvent(), //
					eventContext.getDate());
		}

		// The record is stored before counts are sent, so each pushed unread count already
		// includes it.
		notificationManager().add(record);
		for (Integer userId : notifyUsers)
		{
			updateUnreadCount(userId, "notification");
		}
	}

	private final void updateUnreadCount(int userId, String cause)
	{
		final HashMap<String, String> data = new HashMap<>();
		{
			final int unreadCount = notificationManager().getUnreadCount(userId);
			data.put("unread", String.valueOf(unreadCount));

			data.put("cause", cause);
		}
		final ServerMessageEvent notification = new ServerMessageEvent("notification", userId, data);
		Engine.events.post(notification);
	}

	public final void deleteRead(User user)
	{
		// Only named accounts have notifications to change; other users are silently ignored.
		if (!user.isNamedAccount())
		{
			return;
		}
		// Unlike markAllRead, no unread-count message is sent, because deleting read items leaves
		// the unread count unchanged.
		notificationManager().deleteRead(Collections.singleton(user.getId()));
	}

	public final void markAllRead(User user)
	{
		if (!user.isNamedAccount())
		{
			return;
		}
		notificationManager().markAllRead(Collections.singleton(user.getId()));

		updateUnreadCount(user.getId(), "notification-allread");
	}

	public final synchronized void deleteOldNotifications(Context context)
	{
		// A null threshold means a deletion already ran within the last 24 hours, so neither
		// deletion nor the timestamp save happens.
		Date threshold = getDeleteOldNotificationsThreshold(context.getTodaysDate());
		if (threshold != null)
		{
			notificationManager().deleteOlderThan(threshold);
			saveLastDeleteOldNotificationsDate(context);
		}
	}

	public final Date getDeleteOldNotificationsThreshold(Date now)
	{
		Date last = SimpleProperties.loadDate(
				ServerAdmin.getJournalInfo().getJournalDataInterpreter().getPropertiesNoDefaults(),
				"notifications_last_delete_old", null);
		if (last == null)
		{
			// With no saved date, the epoch is used, so the first call always deletes.
			last = new Date(0L);
		}

		// The interval is exactly 86,400,000 ms, so running at 10:00 and again at 10:00 the next
		// day does not delete; it must be strictly more than that.
		if (now.getTime() - last.getTime() > 1000L * 60L * 60L * 24L)
		{
			// The last delete operation was executed more than 24 hours
			// ago. Perform a new deletion of old notifications. Keep
			// notifications that are less than 60 days old.
			return DateUtil.getTranslateByDays(now, TimeZone.getDefault(), -60L);
		}

		return null;
	}

	private final void saveLastDeleteOldNotificationsDate(Context context)
	{
		final PropStore journalProps = ServerAdmin.getJournalInfo().getJournalDataInterpreter()
				.getPropStoreForReadWrite(((Context_) context).getUserContext());
		try
		{
			// A failure to save is logged only, so the next run will simply delete again.
			SimpleProperties.saveDate(journalProps, "notifications_last_delete_old",
					context.getTodaysDate());
			journalProps.commitChanges(AdminRecord_.createInstance());
		}
		catch (Exception e)
		{
			Debug.logError(e, "Unable to save last delete-old-notifications date.");
		}
	}

}
