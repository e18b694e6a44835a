/*
 * Turns journal events into ListChangeEvent notifications posted on ServerAdmin.events, one for
 * each list the affected entry belongs to. Posting a separator entry, or erasing one without the
 * exact flag, also updates the stored separator order through ListMessageService before the list
 * events fire. Reclassifications are gathered into multimaps keyed by list and flushed as batch
 * events in a fixed order. Each operation strips its ids from the maps flushed after it, so a list
 * usually reports an entry under one operation only. Publish, unpublish, lock, unlock, hide and
 * show all become edit events credited to the listener's author user.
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

import core.traction.event.ListChangeEvent;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;

import tsi.admin.ServerAdmin;

public final class OrderedListListener extends SimpleEventListener {

    /**
     * Callers pass LinkedHashMultimap, which keeps one copy of a list/id pair, so recording the
     * same pair twice does not duplicate the id in a batch event.
     */
    private static final void addListToEntryMappings(
            Collection<ListContext> lists,
            Multimap<ListContext, TractionId> map,
            TractionId entryId)
    {
        for (ListContext list : lists) {
            map.put(list, entryId);
        }
    }

    /**
     * Add events credit the entry's original author, while update edits below credit its update
     * author.
     */
    private static final ListChangeEvent createNewAddEvent(ListContext listContext, Entry entry) {
        return ListChangeEvent.newAdd(
                listContext, entry.getTractionId(), entry.getAuthor());
    }

    private static final ListChangeEvent createNewEditEventForUpdate(ListContext listContext, Entry entry) {
        return ListChangeEvent.newEdit(
                listContext, entry.getTractionId(), entry.getUpdateAuthor());
    }

    @Override
    public final void entryPosted(PostEvent event) {
        // If updating the separator order fails, the error is only logged and the list add events
        // are still posted.
        Entry target = event.getTarget(context.getDefaultJournalRequest());
        if (target.isSeparator()) {
            try {
                ListMessageService.modifyListSeparators(
                        this.context, target.getTractionId(), true);
            } catch (SubmitException | AdminOperationException | AuthenticationException e) {
                Debug.logError(e, "Failed to add list separator " + target + " to separator order");
            }
        }
        this.fireListChangeEvents(target, OrderedListListener::createNewAddEvent);
    }

    @Override
    public final void entryEdited(EditEvent event) {
        Entry entry = event.getTarget(this.context.createCleanJournalRequest());
        this.entryEdited(entry);
    }

    @Override
    public final void entryAboutToBeErased(BeforeEraseEvent event) {
        // For an exact erase, the entry is reloaded and reported to its lists as an edit rather
        // than an erase, and the separator order is left alone. If loading fails, a warning is
        // logged and nothing is posted.
        if (event.isExact()) {
            try {
                this.entryEdited(this.context.getJournal().getEntry(
                        event.getTargetId(), this.context.createCleanJournalRequest()));
            } catch (AuthenticationException | JournalException e) {
                Debug.logWarning(Debug.lists,
                        e,
                        "Failed to load " + event.getTargetId() + " for exact entry erased");
            }
        }
        else {
            // For any other erase, the entry is dropped from the separator order if it is a
            // separator, then every list it belongs to gets an erase event.
            Entry target = event.getTarget(this.context.getDefaultJournalRequest());
            if (target.isSeparator()) {
                try {
                    ListMessageService.modifyListSeparators(
                            this.context, target.getTractionId(), false);
                } catch (SubmitException | AdminOperationException | AuthenticationException e) {
                    Debug.logError(e, "Failed to remove erased list separator " + target + " from separator order");
                }
            }
            this.fireListChangeEvents(target, this::createNewEraseEvent);
        }
    }

    @Override
    public final void entriesReclassified(ReclassifyEvent event) {
        final CJournalRequest jreq = this.context.getDefaultJournalRequest();
        // One map per operation; the linked multimaps keep lists and ids in insertion order, which
        // sets the order of events and of ids within each event.
        Multimap<ListContext, TractionId> addLists = LinkedHashMultimap.create();
        Multimap<ListContext, TractionId> removeLists = LinkedHashMultimap.create();
        Multimap<ListContext, TractionId> editLists = LinkedHashMultimap.create();
        Multimap<ListContext, TractionId> completedLists = LinkedHashMultimap.create();
        Multimap<ListContext, TractionId> openedLists = LinkedHashMultimap.create();
        // Indexes the loaded entries by id so each reclassification below can find its entry.
        HashMap<TractionId, Entry> entries = new HashMap<>();
        event.getReclassifiedEntries(jreq)
                .stream()
                .forEach(reclassified -> entries.put(reclassified.getTractionId(), reclassified));
        ReclassificationIterator reclassifications = event.getReclassifications(jreq);
        while (reclassifications.hasNext()) {
            Reclassification recat = reclassifications.nextReclassification();
            // The lookup key is the reclassification's id with removeItem applied.
            TractionId target = recat.getTractionId().removeItem();
            Entry entry = entries.get(target);
            // An unmatched id logs a warning carrying a constructed NullPointerException, and that
            // reclassification is skipped.
            if (entry == null) {
                Debug.logWarning(Debug.event,
                        new NullPointerException("target entry " + target),
                        "OrderedListManager encountered a tag change target ID that was not "
                                + "loaded with other targets of the tag change entry" + event);
            } else {
                // The lists the entry joins or leaves because of the added and removed label names
                // go straight into the add and remove maps.
                ListChanges changes = entry.getMemberOfListChanges(
                        recat.getAdded(),
                        recat.getRemoved());
                TractionId entryId = entry.getTractionId();
                addListToEntryMappings(changes.getRemovedFrom(), removeLists, entryId);
                addListToEntryMappings(changes.getAddedTo(), addLists, entryId);
                boolean isTodoRemoved = recat.getRemoved().stream().anyMatch(LabelName::isToDo);
                boolean isTodoAdded = recat.getAdded().stream().anyMatch(LabelName::isToDo);
                boolean isDoneAdded = recat.getAdded().stream().anyMatch(LabelName::isDone);
                // Whether the entry is still a to-do comes from its current normal labels, not
                // from the change alone.
                boolean isStillTodo = entry.getAllLabels().getNormal()
                        .stream()
                        .map(Label::getLabelName)
                        .anyMatch(LabelName::isToDo);
                // Every list the entry currently belongs to gets an edit. A done label added with
                // no to-do left marks it completed there, and an added to-do label marks it
                // opened. A removed to-do label with none left also queues a removal from that
                // list.
                entry.getMemberOfLists().forEach(list -> {
                    editLists.put(list, entryId);
                    if (isDoneAdded && !isStillTodo) {
                        completedLists.put(list, entryId);
                    }
                    if (isTodoAdded) {
                        openedLists.put(list, entryId);
                    }
                    if (isTodoRemoved && !isStillTodo) {
                        removeLists.put(list, entryId);
                    }
                });
            }
        }
        this.fireBatchEvent(openedLists,
                ListChangeEvent.Operation.TODO,
                Arrays.asList(addLists, removeLists, editLists));
        this.fireBatchEvent(completedLists,
                ListChangeEvent.Operation.DONE,
                Arrays.asList(addLists, removeLists, editLists));
        this.fireBatchEvent(addLists,
                ListChangeEvent.Operation.ADD,
                Arrays.asList(removeLists, editLists));
        this.fireBatchEvent(removeLists,
                ListChangeEvent.Operation.REMOVE,
                Collections.singletonList(editLists));
        // EDIT goes last, so it only holds ids that no earlier operation claimed.
        this.fireBatchEvent(editLists,
                ListChangeEvent.Operation.EDIT,
                Collections.emptyList());
    }

    @Override
    public final void entriesPublished(PublishEvent event) {
        this.fireStatusChangeEvents(this.context, event);
    }

    @Override
    public final void entriesUnpublished(UnpublishEvent event) {
        this.fireStatusChangeEvents(this.context, event);
    }

    @Override
    public final void entriesLocked(LockEvent event) {
        this.fireStatusChangeEvents(this.context, event);
    }

    @Override
    public final void entriesUnlocked(UnlockEvent event) {
        this.fireStatusChangeEvents(this.context, event);
    }

    @Override
    public final void entriesHidden(HideEvent event) {
        this.fireStatusChangeEvents(this.context, event);

    }

    @Override
    public final void entriesShown(ShowEvent event) {
        this.fireStatusChangeEvents(this.context, event);
    }

    private final ListChangeEvent createNewEraseEvent(ListContext listContext, Entry entry) {
        return ListChangeEvent.newErase(
                listContext, entry.getTractionId(), this.getAuthorUser());
    }

    private final ListChangeEvent createNewEditEventForStatusChange(ListContext list, Entry entry) {
        return ListChangeEvent.newEdit(
                list, entry.getTractionId(), this.getAuthorUser());
    }

    private final void entryEdited(Entry target) {
        this.fireListChangeEvents(target, OrderedListListener::createNewEditEventForUpdate);
    }

    /**
     * Posts one event per list key, holding all of that list's ids, and removes each id from the
     * later maps. Only keys that still hold ids appear in keySet, so no empty events are posted.
     * No call passes the source map among the others, so the loop never changes the map it is
     * reading.
     */
    private final void fireBatchEvent(Multimap<ListContext, TractionId> source,
                                      ListChangeEvent.Operation operation,
                                      List<Multimap<ListContext, TractionId>> others)
    {
        for (ListContext list : source.keySet()) {
            ListChangeEvent event = new ListChangeEvent(list, operation);
            for (TractionId id : source.get(list)) {
                this.remove(list, id, others);
                event.addTractionId(id);
            }
            // Batch events always name the listener's author user as editor, whoever made the
            // individual changes.
            event.setEditor(this.getAuthorUser());
            ServerAdmin.events.post(event);
        }
    }

    /**
     * Drops only the exact list/id pair, so the same id stays queued for other lists.
     */
    private final void remove(
            ListContext list,
            TractionId id,
            List<Multimap<ListContext, TractionId>> maps)
    {
        for (Multimap<ListContext, TractionId> map : maps) {
            map.remove(list, id);
        }
    }


    /**
     * Each target entry of the status change gets one edit event per list it belongs to.
     */
    private final void fireStatusChangeEvents(Context context, StatusChangeEvent event) {
        event.getTargetEntries(context.getDefaultJournalRequest())
                .stream()
                .forEach(entry -> fireEvent(entry, this::createNewEditEventForStatusChange));
    }

    private final void fireListChangeEvents(
            Entry entry,
            BiFunction<ListContext, Entry, ListChangeEvent> eventCreator)
    {
        this.fireEvent(entry, eventCreator);
    }

    private final void fireEvent(
            Entry entry,
            BiFunction<ListContext, Entry, ListChangeEvent> eventCreator)
    {
        // Builds one event per list membership and skips any creator result that is null. An entry
        // that belongs to no lists posts nothing.
        entry.getMemberOfLists()
                .stream()
                .map(listContext -> eventCreator.apply(listContext, entry))
                .filter(Objects::nonNull)
                .forEach(ServerAdmin.events::post);
    }
}
