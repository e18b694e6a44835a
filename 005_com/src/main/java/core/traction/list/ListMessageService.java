/*
 * Broadcasts list changes to websocket clients and applies user edits to list order, separators
 * and worklists. Edits such as moveListItem, resetListOrder and modifyWorklist change stored state
 * and then post a ListChangeEvent on ServerAdmin.events. onListChange receives it, and for each
 * ListRegistration of that list sendEventMessage queues a background task that runs as the
 * registered user, builds a ListChangeMessageEvent and posts it. Registering or unregistering a
 * websocket on lists sends sync messages to the other watchers of those lists. Order changes are
 * passed to the list type as UnaryOperator modifiers, and both modifiers drop fqids whose versions
 * are all erased.
 */
package core.traction.list;

import com.google.common.collect.ImmutableMap;
import com.google.common.eventbus.Subscribe;
import com.bralatix.gwt.traction.client.MoveListItemOperation;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DraftNotVisibleException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AdminOperationException;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.OrderedListIterator;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.util.OrderedListUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.Engine;
import core.traction.event.ListChangeEvent;
import core.traction.event.ListChangeMessageEvent;
import core.traction.event.ServerMessageEvent;
import core.traction.journal.atom.User_;
import core.traction.server.jetty.TractionWebSocketEndpoint;
import core.traction.util.task.RequestTaskService;
import core.traction.ws.ContentRegistry;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import tsi.admin.ServerAdmin;

public class ListMessageService
{
	/**
	 * Reorders a list by inserting the selected entry's fqid before the next entry's fqid with
	 * OrderedListIterator.insertBefore, then strips erased entries from the result.
	 */
	private static final class ListOrderModifier implements UnaryOperator<List<Long>>
	{
		private final Entry selected, previous, next;

		private ListOrderModifier(Entry selected, Entry previous, Entry next)
		{
			this.selected = selected;
			this.previous = previous;
			this.next = next;
		}

		@Override
		public final List<Long> apply(List<Long> curOrder)
		{
			List<Long> newOrder = OrderedListIterator.insertBefore(curOrder, getSelectedFqid(), getNextFqid());
			removeErasedEntries(newOrder);
			return newOrder;
		}

		/**
		 * These lookups tolerate a missing entry and yield null instead of throwing, so
		 * insertBefore receives null for an absent neighbour.
		 */
		private final Long getSelectedFqid()
		{
			if (selected == null)
				return null;
			return selected.getTractionId().getFqid();
		}

		private final Long getPreviousFqid()
		{
			if (previous == null)
				return null;
			return previous.getTractionId().getFqid();
		}

		private final Long getNextFqid()
		{
			if (next == null)
				return null;
			return next.getTractionId().getFqid();
		}
	}

	/**
	 * Adds or removes one separator's fqid in a separator order. Adding appends at the end and
	 * skips a fqid already present, so repeated adds never duplicate it; removing an absent fqid
	 * leaves the order unchanged. Example: [5, 9] add 9 gives [5, 9], add 12 gives [5, 9, 12].
	 */
	private static final class ListSeparatorOrderModifier implements UnaryOperator<List<Long>>
	{
		private final Entry separator;
		private final boolean add;

		private ListSeparatorOrderModifier(Entry separator, boolean add)
		{
			this.separator = separator;
			this.add = add;
		}

		@Override
		public final List<Long> apply(List<Long> curOrder)
		{
			// Works on a new LinkedList, so curOrder itself is never mutated and the result can be
			// changed even if curOrder cannot.
			List<Long> newOrder = new LinkedList<Long>(curOrder);
			// fqid is a boxed Long, so the remove call below resolves to remove(Object) and
			// deletes that value, not the element at that index.
			Long fqid = separator.getTractionId().getFqid();
			if (add)
			{
				if (!newOrder.contains(fqid))
					newOrder.add(fqid);
			}
			else
				newOrder.remove(fqid);

			removeErasedEntries(newOrder);
			return newOrder;
		}
	}

	/**
	 * Removes in place every fqid for which Engine.meta reports all versions erased, so the order
	 * returned by either modifier holds no fully erased entry.
	 */
	private static final void removeErasedEntries(List<Long> fqids)
	{
		fqids.removeIf((fqid) -> Engine.meta.areAllVersionsErased(fqid));
	}

	/**
	 * Created eagerly; the constructor subscribes it to ServerAdmin.events and installs the
	 * registration handler.
	 */
	private static final ListMessageService instance = new ListMessageService();

	public static final ListMessageService getInstance()
	{
		return instance;
	}

	/**
	 * Does nothing itself, but calling it triggers class initialization, which creates the
	 * singleton and so its event subscriptions.
	 */
	public static final void init()
	{

	}

	/**
	 * Called when a websocket registers for or unregisters from lists; changedTargets are the
	 * lists whose watchers changed. The websocket itself is passed as the one to skip, so it is
	 * not notified of its own change.
	 */
	private final ContentRegistry.Handler<ListContext, ListRegistration> listRegistrationHandler = new ContentRegistry.Handler<ListContext, ListRegistration>() {
		@Override
		public final void onRegister(TractionWebSocketEndpoint ws, ListRegistration newReg, List<ListContext> changedTargets)
		{
			updateListWatchers(changedTargets, ws);
		}

		@Override
		public final void onUnregister(TractionWebSocketEndpoint ws, List<ListContext> changedTargets)
		{
			updateListWatchers(changedTargets, ws);
		}
	};

	public ListMessageService()
	{
		ServerAdmin.events.register(this);
		ListRegistration.setHandler(listRegistrationHandler);
	}

	/**
	 * Sends a sync ListChangeEvent, without fqids, to every registration on each given list except
	 * those on the skip websocket.
	 */
	private void updateListWatchers(List<ListContext> lists, TractionWebSocketEndpoint skip)
	{
		for (ListContext list : lists)
		{
			List<ListRegistration> regs = ListRegistration.get(list);
			for (ListRegistration reg : regs)
			{
				if (!reg.getWebSocket().equals(skip))
					sendEventMessage(ListChangeEvent.newSync(list), reg, false);
			}
		}
	}

	/**
	 * Subscriber for ListChangeEvents on ServerAdmin.events. Only the listed operations are fanned
	 * out and any other is ignored; exceptions are logged here rather than rethrown.
	 */
	@Subscribe
	public final void onListChange(ListChangeEvent event)
	{
		try
		{
			Debug.lists.println("ListChangeEvent: ", event);
			ListContext listContext = event.getListContext();
			switch (event.getOperation())
			{
				case MOVE:
				case EDIT:
				case ADD: case REMOVE:
				case DELETE:
				case DONE: case TODO:
				case RESET:
				{
					// Each registration gets its own message with fqids, because members,
					// indicator and the mine flag are computed in each user's context.
					List<ListRegistration> regs = ListRegistration.get(listContext);
					Debug.lists.println(regs.size() + " listening for changes to " + listContext);
					for (ListRegistration reg : regs)
						sendEventMessage(event, reg, true);
					break;
				}
				default:
					break;
			}
		}
		catch (Exception e)
		{
			Debug.logError(e, "Problem in ListChangeEvent handling");
		}
	}

	/**
	 * Builds and posts the websocket message for one registration on a separate thread acting as
	 * that registration's user, so list data is read with that user's context. The work is timed
	 * by Meter.listEventSent.
	 */
	private final void sendEventMessage(final ListChangeEvent event, final ListRegistration reg, final boolean includeFqids)
	{
		final TractionWebSocketEndpoint ws = reg.getWebSocket();
		final User_ user = ws.getUser();

		RequestTaskService.enqueueInSeparateThreadAsUser(user, (Context context) ->
		Meter.listEventSent.time(() ->
		{
			ListContext listContext = event.getListContext();
			// The registration is applied to the task's context before any list data is read from
			// it.
			reg.apply(context);

			ListChangeMessageEvent msg = new ListChangeMessageEvent(event, context.getUser().getId(), ws);
			if (includeFqids)
			{
				List<Long> fqids = listContext.getType().getOrderedMembers(context, listContext);
				List<String> fqidStrings = fqids.stream().map(NativeTypeConversion::longToString).collect(Collectors.toList());

				msg.setFqids(fqidStrings);
				// On RESET the full member list is also sent as the modified set.
				if (event.getOperation() == ListChangeEvent.Operation.RESET)
					msg.setModified(fqidStrings);
				msg.setIndicator(event.getIndicatorHtml(context));
				// Mine is true when the recipient is the editor recorded on the event.
				msg.setMine(context.getUser().equals(event.getEditor()));
			}
			// Watchers and the ordered flag are set whether or not fqids are included, so sync
			// messages carry them too.
			msg.setWatchers(ListRegistration.getWatchers(listContext));
			msg.setOrdered(listContext.isOrdered(context));

			ServerAdmin.events.post(msg);
			Debug.lists.println("Notifying user=" + context.getUser() + " of change to " + listContext.getName());
		}));
	}

	/**
	 * Moves the selected entry before the next entry in the given list and posts a MOVE event. Ids
	 * that resolve to no entry become null, and only a null selected entry is an error. A draft
	 * that is not visible becomes a MessageException; other journal failures become a runtime
	 * exception.
	 */
	public void moveListItem(Context context, MoveListItemOperation move) throws AuthenticationException, SubmitException, AdminOperationException
	{
		ListContext list = context.getSdkFactory().createListContext(move.getListContext());
		if (!list.isValid())
			throw new GenericNotFoundMessageException("No list specified.");

		Entry selected, previous, next;
		try
		{
			selected = getEntry(context, move.selectedId);
			if (selected == null)
				throw new MessageException("No entry was designated to move.");

			previous = getEntry(context, move.previousId);
			next = getEntry(context, move.nextId);
		}
		catch (DraftNotVisibleException e)
		{
			throw new MessageException(e);
		}
		catch (JournalException e)
		{
			throw TractionRuntimeException.fromException(e);
		}

		// The MOVE event is posted only after setOrder returns without throwing.
		list.getType().setOrder(context, list, new ListOrderModifier(selected, previous, next));
		ServerAdmin.events.post(ListChangeEvent.newMove(list, selected.getTractionId(), context.getUser()));
	}

	/**
	 * Adds or removes a separator in the order of the list it belongs to. It fails with
	 * GenericNotFoundMessageException when that list is missing or invalid, and maps journal
	 * errors as moveListItem does.
	 */
	public final static void modifyListSeparators(Context context, TractionId separatorId, boolean add) throws SubmitException, AdminOperationException, AuthenticationException
	{
		Entry separator;
		try
		{
			separator = context.getJournal().getEntry(separatorId, context.createCleanJournalRequest());
		}
		catch (DraftNotVisibleException e)
		{
			throw new MessageException(e);
		}
		catch (JournalException e)
		{
			throw TractionRuntimeException.fromException(e);
		}

		ListContext list = OrderedListUtil.getListContextOfSeparator(separator);
		if (list == null || !list.isValid())
			throw new GenericNotFoundMessageException("Failed to find the list for separator " + separator + ".");
		ListSeparatorOrderModifier modifier = new ListSeparatorOrderModifier(separator, add);
		list.getType().setSeparatorOrder(context, list, modifier);
	}

	/**
	 * Long.MIN_VALUE is the fallback passed to string2long, and like any negative result it makes
	 * this return null. Otherwise the entry is read through the original id of the atom's entry
	 * id. Example: "42" gives fqid 42 and that entry; a negative value gives null.
	 */
	private static final Entry getEntry(Context context, String fqidSpec) throws AuthenticationException, JournalException
	{
		long fqid = NativeTypeConversion.string2long(fqidSpec, Long.MIN_VALUE);
		if (fqid < 0)
			return null;
		return context.getJournal().getEntry(Engine.atoms.getEntryId(fqid).getOriginal(), context.createCleanJournalRequest());
	}

	/**
	 * Resets the encoded list's order and posts a RESET event, which onListChange turns into
	 * messages marking every member as modified. A null list context returns without effect.
	 */
	public void resetListOrder(Context context, String listContextEncoding) throws AuthenticationException, SubmitException, AdminOperationException
	{
		ListContext list = context.getSdkFactory().createListContext(listContextEncoding);
		if (list == null)
			return;

		list.getType().resetOrder(context, list);
		ServerAdmin.events.post(ListChangeEvent.newReset(list, context.getUser()));
	}

	/**
	 * Adds ("add") or removes ("remove") an entry on a user's worklist by evaluating an SDL
	 * template with fqid and userid variables. The permission check comes first, so a caller
	 * without permission gets a MessageException even for an unknown method; an unknown method or
	 * a negative fqid then returns without effect.
	 */
	public void modifyWorklist(Context context, String method, User user, long fqid, boolean sendConfirmationMessage, boolean fireWorklistAddEvent)
	{
		if (!user.getPermissions(context).canManageWorklist())
			throw new MessageException("Sorry, but you do not have permission to manage this worklist.");
		if (fqid < 0)
			return;

		TractionId id = Engine.atoms.getEntryId(fqid);
		// The id's name is the link text if the entry cannot be read; that failure is only logged.
		String linkTextHtml = id.getName();
		try
		{
			Entry entry = context.getJournal().getEntry(id, context.getDefaultJournalRequest());
			linkTextHtml = entry.getTitleHtmlText();
		}
		catch (AuthenticationException | JournalException e)
		{
			Debug.logWarning(Debug.lists, e, "Failed to retrieve single entry link text for " + id);
		}
		String linkToId = "<a class=\"status-bar-entry-title\" href=\""
			+ context.getUrl().getUrlGenerator().permalink(id) + "\">"
			+ linkTextHtml + "</a>";

		String sdlTemplate;
		ListChangeEvent.Operation operation;
		String message;
		String targetUserMessage;

		switch (method)
		{
			case "add":
				sdlTemplate = "com.bralatix.sdl.tasks.worklist#add-to-user";
				operation = ListChangeEvent.Operation.ADD;
				// Editing one's own worklist gives one message; editing another user's also builds
				// a notice for that user.
				if (context.getUser().equals(user))
				{
					message = i18n.core("status_message_my_worklist_add", linkToId);
					targetUserMessage = null;
				}
				else
				{
					message = i18n.core("status_message_other_worklist_add", linkToId, user.getDisplayName());
					targetUserMessage = i18n.core("status_message_admin_worklist_add", linkToId, context.getUser().getDisplayName());
				}
				break;

			case "remove":
				sdlTemplate = "com.bralatix.sdl.tasks.worklist#remove-from-user";
				operation = ListChangeEvent.Operation.REMOVE;
				if (context.getUser().equals(user))
				{
					message = i18n.core("status_message_my_worklist_remove", linkToId);
					targetUserMessage = null;
				}
				else
				{
					message = i18n.core("status_message_other_worklist_remove", linkToId, user.getDisplayName());
					targetUserMessage = i18n.core("status_message_admin_worklist_remove", linkToId, context.getUser().getDisplayName());
				}
				break;

			default:
				return;
		}

		SdlEvaluator evaluator = context.getSdlFactory().createSdlEvaluator(context, sdlTemplate);
		evaluator.setVariables(ImmutableMap.of("fqid", String.valueOf(fqid),
				"userid", String.valueOf(user.getId())));

		// If evaluation fails, it is logged and no event or status message is sent.
		try
		{
			evaluator.evalIgoringOutput();
		}
		catch (IOException e)
		{
			Debug.logError(e, "Failed to evaluate " + evaluator);
			return;
		}

		// Removals always post an event, additions only when fireWorklistAddEvent is set. The
		// editor is the worklist owner, not the acting user, so messages mark the change as mine
		// for the owner.
		if (operation != ListChangeEvent.Operation.ADD || fireWorklistAddEvent)
		{
			ListContext_ listContext = (ListContext_)OrderedListUtil.createListContextForWorklist(context, user.getId());
			ListChangeEvent event = new ListChangeEvent(listContext, operation);
			event.setTractionIds(id);
			event.setEditor(user);
			ServerAdmin.events.post(event);
		}

		// The acting user's confirmation is sent only on request; the owner's notice is sent
		// whenever someone else changed their worklist.
		if (sendConfirmationMessage)
			sendStatusMessage(context.getUser().getId(), message);
		if (targetUserMessage != null)
			sendStatusMessage(user.getId(), targetUserMessage);
	}

	public void addToWorklist(Context context, User user, long fqid, boolean sendConfirmationMessage, boolean fireWorklistAddEvent)
	{
		modifyWorklist(context, "add", user, fqid, sendConfirmationMessage, fireWorklistAddEvent);
	}

	public void removeFromWorklist(Context context, User user, long fqid, boolean sendConfirmationMessage)
	{
		modifyWorklist(context, "remove", user, fqid, sendConfirmationMessage, false);
	}

	/**
	 * Status messages hide after 5 seconds by default.
	 */
	public void sendStatusMessage(int userId, String message)
	{
		sendStatusMessage(userId, message, 5);
	}

	/**
	 * Posts a "status-message" ServerMessageEvent to the user id, with the text and the auto-hide
	 * seconds as string data.
	 */
	public void sendStatusMessage(int userId, String message, int autoHideAfterSeconds)
	{
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("message", message);
		data.put("auto_hide_after_seconds", NativeTypeConversion.intToString(autoHideAfterSeconds));

		ServerMessageEvent response = new ServerMessageEvent("status-message", userId, data);
		ServerAdmin.events.post(response);
	}
}
