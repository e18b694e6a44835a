/*
 * Turns journal events (post, edit, erase, reclassify and status changes) into ListChangeEvent
 * objects posted on Engine.events for each list an affected entry belongs to. Single-entry events
 * go through fireEvent, which asks a factory method for one event per list. Reclassification
 * instead gathers entry IDs per list into five multimaps and posts one batched event per list and
 * operation, where earlier batches strip their IDs from later ones. Posted separators, and erased
 * separators on the non-exact path, also update the separator order through ListMessageService,
 * with failures only logged.
 */
package core.traction.list;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Reclassification;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.admin.AdminOperationException;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.event.BeforeEraseEvent;
import com.bralatix.sdk.event.EditEvent;
import com.bralatix.sdk.event.HideEvent;
import com.bralatix.sdk.event.LockEvent;
import com.bralatix.sdk.event.PostEvent;
import com.bralatix.sdk.event.PublishEvent;
import com.bralatix.sdk.event.ReclassifyEvent;
import com.bralatix.sdk.event.ShowEvent;
import com.bralatix.sdk.event.SimpleEventListener;
import com.bralatix.sdk.event.StatusChangeEvent;
import com.bralatix.sdk.event.UnlockEvent;
import com.bralatix.sdk.event.UnpublishEvent;
import com.bralatix.sdk.iter.ReclassificationIterator;
import com.bralatix.sdk.list.ListChanges;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewAssembly;

import core.traction.Engine;
import core.traction.event.ListChangeEvent;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;

public final class OrderedListListener extends SimpleEventListener
{
	/**
	 * Maps every list in the collection to the one entry ID. Repeated calls add no duplicate
	 * pairs, because the multimap is set-backed.
	 */
	private static final void addListToEntryMappings(final Collection<ListContext> lists, final Multimap<ListContext, TractionId> map, final TractionId entryId)
	{
		// An empty collection leaves the map untouched.
		for (final ListContext list : lists)
			map.put(list, entryId);
	}

	private static final ListChangeEvent createNewAddEvent(final ListContext lc, final Entry e)
	{
		// Attributed to the entry's original author, unlike edits, which use the update author.
		return ListChangeEvent.newAdd(lc, e.getTractionId(), e.getAuthor());
	}

	private static final ListChangeEvent createNewEditEventForUpdate(final ListContext lc, final Entry e)
	{
		return ListChangeEvent.newEdit(lc, e.getTractionId(), e.getUpdateAuthor());
	}

	public OrderedListListener(final ViewAssembly ctx)
	{
		super(ctx);
	}

	@Override
	public final void entryPosted(final PostEvent pe)
	{
		// A separator entry is added to the separator order before the add events are fired; if
		// that update fails, the error is logged and the events are still posted.
		final Entry inserted = pe.getTarget(context.getDefaultJournalRequest());
		if (inserted.isSeparator())
		{
			try
			{
				ListMessageService.modifyListSeparators(context, inserted.getTractionId(), true);
			}
			catch (final SubmitException | AdminOperationException | AuthenticationException e)
			{
				Debug.logError(e, "Failed to add list separator " + inserted + " to separator order");
			}
		}
		fireListChangeEvents(inserted, OrderedListListener::createNewAddEvent);
	}

	@Override
	public final void entryEdited(final EditEvent e)
	{
		// Loads the target with a new clean journal request rather than the context's default
		// request.
		entryEdited(e.getTarget(context.createCleanJournalRequest()));
	}

	@Override
	public final void entryAboutToBeErased(final BeforeEraseEvent erased)
	{
		// An exact erase is reported as an edit of the reloaded entry, not as an erase; if loading
		// fails, only a warning is logged and no event is posted.
		if (erased.isExact())
		{
			try
			{
				entryEdited(context.getJournal().getEntry(erased.getTargetId(), context.createCleanJournalRequest()));
			}
			catch (AuthenticationException | JournalException e)
			{
				Debug.logWarning(Debug.lists, e, "Failed to load " + erased.getTargetId() + " for exact entry erased");
			}
		}
		else
		{
			final Entry e = erased.getTarget(context.getDefaultJournalRequest());
			if (e.isSeparator())
			{
				try
				{
					ListMessageService.modifyListSeparators(context, e.getTractionId(), false);
				}
				catch (final SubmitException | AdminOperationException | AuthenticationException e2)
				{
					Debug.logError(e2, "Failed to remove erased list separator " + e + " from separator order");
				}
			}
			// The bound method reference is needed because erase events take their editor from the
			// listener's getAuthorUser().
			fireListChangeEvents(e, this::createNewEraseEvent);
		}
	}

	@Override
	public final void entriesReclassified(final ReclassifyEvent rc)
	{
		final CJournalRequest jreq = context.getDefaultJournalRequest();

		final Multimap<ListContext, TractionId>
				addLists = LinkedHashMultimap.create(),
				removeLists = LinkedHashMultimap.create(),
				editLists = LinkedHashMultimap.create(),
				completedLists = LinkedHashMultimap.create(),
				openedLists = LinkedHashMultimap.create();

		// Indexes the reclassified entries by ID so each reclassification can find its entry
		// without another journal lookup.
		final HashMap<TractionId, Entry> entries = new HashMap<>();
		rc.getReclassifiedEntries(jreq).stream().forEach(e -> entries.put(e.getTractionId(), e));

		final ReclassificationIterator reclassifications = rc.getReclassifications(jreq);
		while (reclassifications.hasNext())
		{
			final Reclassification reclassification = reclassifications.nextReclassification();
			// The target ID goes through removeItem() before lookup, because the map is keyed by
			// each entry's getTractionId().
			final TractionId target = reclassification.getTractionId().removeItem();
			final Entry entry = entries.get(target);
			if (entry == null)
			{
				Debug.logWarning(
						Debug.event, new NullPointerException("target entry " + target),
						"OrderedListManager encountered a tag change target ID that was not loaded with other targets of the tag change entry" + rc);
				continue;
			}
			// Lists the entry joins or leaves are derived from the labels added and removed in
			// this reclassification.
			final ListChanges changes = entry.getMemberOfListChanges(reclassification.getAdded(), reclassification.getRemoved());
			final TractionId entryId = entry.getTractionId();
			addListToEntryMappings(changes.getRemovedFrom(), removeLists, entryId);
			addListToEntryMappings(changes.getAddedTo(), addLists, entryId);
			final boolean
					isTodoRemoved = reclassification.getRemoved().stream().anyMatch(LabelName::isToDo),
					isTodoAdded = reclassification.getAdded().stream().anyMatch(LabelName::isToDo),
					isDoneAdded = reclassification.getAdded().stream().anyMatch(LabelName::isDone),
					isStillTodo = entry.getAllLabels().getNormal().stream().map(Label::getLabelName).anyMatch(LabelName::isToDo);
			// Every current list records an edit; completion needs an added done label with no
			// to-do label left; opening needs an added to-do label; losing the last to-do label
			// counts as a removal. For example, an entry in list L that gains done and loses its
			// only to-do label lands in editLists, completedLists and removeLists for L.
			entry.getMemberOfLists().forEach(list ->
			{
				editLists.put(list, entryId);
				if (isDoneAdded && !isStillTodo)
					completedLists.put(list, entryId);
				if (isTodoAdded)
					openedLists.put(list, entryId);
				if (isTodoRemoved && !isStillTodo)
					removeLists.put(list, entryId);
			});
		}
		fireBatchEvent(openedLists, ListChangeEvent.Operation.TODO, Arrays.asList(addLists, removeLists, editLists));
		fireBatchEvent(completedLists, ListChangeEvent.Operation.DONE, Arrays.asList(addLists, removeLists, editLists));
		fireBatchEvent(addLists, ListChangeEvent.Operation.ADD, Arrays.asList(removeLists, editLists));
		fireBatchEvent(removeLists, ListChangeEvent.Operation.REMOVE, Collections.singletonList(editLists));
		fireBatchEvent(editLists, ListChangeEvent.Operation.EDIT, Collections.emptyList());
	}

	@Override
	public final void entriesPublished(final PublishEvent pe)
	{
		fireStatusChangeEvents(context, pe);
	}

	@Override
	public final void entriesUnpublished(final UnpublishEvent ue)
	{
		fireStatusChangeEvents(context, ue);
	}

	@Override
	public final void entriesLocked(final LockEvent le)
	{
		fireStatusChangeEvents(context, le);
	}

	@Override
	public final void entriesUnlocked(final UnlockEvent ue)
	{
		fireStatusChangeEvents(context, ue);
	}

	@Override
	public final void entriesHidden(final HideEvent he)
	{
		fireStatusChangeEvents(context, he);
	}

	@Override
	public final void entriesShown(final ShowEvent se)
	{
		fireStatusChangeEvents(context, se);
	}

	private final ListChangeEvent createNewEraseEvent(final ListContext lc, final Entry e)
	{
		// Editor is the listener's getAuthorUser(), not a user taken from the entry.
		return ListChangeEvent.newErase(lc, e.getTractionId(), getAuthorUser());
	}

	private final ListChangeEvent createNewEditEventForStatusChange(final ListContext lc, final Entry e)
	{
		// Status changes are reported as EDIT events attributed to the listener's getAuthorUser().
		return ListChangeEvent.newEdit(lc, e.getTractionId(), getAuthorUser());
	}

	private final void entryEdited(final Entry target)
	{
		fireListChangeEvents(target, OrderedListListener::createNewEditEventForUpdate);
	}

	/**
	 * Posts one event per list holding all of that list's IDs. Each ID is removed from the other
	 * maps first, so later calls skip it. A Guava multimap drops a key once its last value goes,
	 * so no empty event is posted for a fully stripped list.
	 */
	private final void fireBatchEvent(final Multimap<ListContext, TractionId> source, final ListChangeEvent.Operation operation, final List<Multimap<ListContext, TractionId>> others)
	{
		for (final ListContext list : source.keySet())
		{
			final ListChangeEvent event = new ListChangeEvent(list, operation);
			for (final TractionId id : source.get(list))
			{
				remove(list, id, others);
				event.addTractionId(id);
			}
			event.setEditor(getAuthorUser());
			Engine.events.post(event);
		}
	}

	private final void remove(final ListContext list, final TractionId id, final List<Multimap<ListContext, TractionId>> maps)
	{
		for (final Multimap<ListContext, TractionId> map : maps)
			map.remove(list, id);
	}

	private final void fireStatusChangeEvents(final Context context, final StatusChangeEvent sce)
	{
		// Each target entry yields one edit event per list it belongs to.
		sce.getTargetEntries(context.getDefaultJournalRequest()).stream().forEach(e -> fireEvent(e, this::createNewEditEventForStatusChange));
	}

	private final void fireListChangeEvents(final Entry entry, final BiFunction<ListContext, Entry, ListChangeEvent> factory)
	{
		fireEvent(entry, factory);
	}

	private final void fireEvent(final Entry entry, final BiFunction<ListContext, Entry, ListChangeEvent> factory)
	{
		// An entry in no list posts nothing, and any null the factory returns is skipped rather
		// than posted.
		entry.getMemberOfLists().stream().map(lc -> factory.apply(lc, entry)).filter(Objects::nonNull).forEach(Engine.events::post);
	}
}
