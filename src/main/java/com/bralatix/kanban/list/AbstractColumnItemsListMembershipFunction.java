/*
 * Shared logic for list membership functions that add or remove list members by changing an
 * entry's labels relative to a kanban object such as a board. Subclasses resolve that object for a
 * list, return the label changes that would add or remove an entry, and name the lists an entry
 * joins or leaves when its labels change. Every check comes in a Q form that returns false and an
 * X form that throws. The add and remove checks run in this order: eligibility, then object
 * validity, then whether the label change is possible and allowed. modifyMembersImpl turns the
 * accepted changes into reclassify submissions.
 */
package com.bralatix.kanban.list;

import com.google.common.collect.ImmutableSet;
import com.bralatix.kanban.GroupedEntryLabelNames;
import com.bralatix.kanban.GroupedEntryLabelNamesByStatus;
import com.bralatix.kanban.KanbanObject;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.edit.LabelChanges;
import com.bralatix.sdk.edit.NewSingleReclassify;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.list.FilteringListMembershipFunction;
import com.bralatix.sdk.list.ListChanges;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.list.ListType;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * K is the kanban object a list is scoped to; each public check loads it again through
 * getKanbanObject rather than keeping it.
 */
public abstract class AbstractColumnItemsListMembershipFunction<K extends KanbanObject> extends FilteringListMembershipFunction {

	/**
	 * Both helpers turn an impossible label change into a message naming the entry and the list's
	 * display name; permission is checked separately.
	 */
	protected static final void checkAmbiguousAddX(LabelChanges labelChanges, Entry entry, ListContext list) {
		if (!labelChanges.isPossible()) {
			throw new MessageException("It is not possible to add " + entry + " to the list " +
					list.getDisplayName(entry.getContext()) + ".");
		}
	}

	protected static final void checkPossibleRemoveX(LabelChanges labelChanges, Entry entry, ListContext list) {
		if (!labelChanges.isPossible()) {
			throw new MessageException("It is not possible to remove " + entry + " from the list " +
					list.getDisplayName(entry.getContext()) + ".");
		}
	}

	@Override
	protected final ListChanges getMemberOfEntryListChangesImpl(ListType listType, Entry entry,
			Collection<? extends LabelName> addLabelNames, Collection<? extends LabelName> removeLabelNames) {

		final Context context = entry.getContext();
		// The entry's labels, grouped together with the proposed additions and removals, are
		// handed to both subclass hooks, which return the lists the entry joins and leaves.
		final GroupedEntryLabelNamesByStatus groups = GroupedEntryLabelNamesByStatus.createInstance(entry, addLabelNames, removeLabelNames);

		final Set<ListContext> added = getAddedToLists(context, listType, groups);
		final Set<ListContext> removed = getRemovedFromLists(context, listType, groups);

		return ListChanges.createInstance(added, removed);
	}

	protected final Set<ListContext> getMemberOfProjectListsImpl(ListType listType, Entry entry, Project project) {
		return ImmutableSet.of(); // Kanban member list types do not consider project context
	}

	protected final Set<ListContext> getMemberOfUserListsImpl(ListType listType, Entry entry, User user) {
		return ImmutableSet.of(); // Kanban member list types do not consider user state
	}

	/**
	 * Entries of class kanban_board, kanban_swimlane or kanban_column can never be members; every
	 * other class is eligible unless a subclass overrides this.
	 */
	protected boolean isEligibleToBeMember(Entry entry) {
		switch (entry.getEntryClass().getName()) {
			case "kanban_board":
			case "kanban_swimlane":
			case "kanban_column":
				return false;
			default:
				return true;
		}
	}

	protected abstract K getKanbanObject(Context context, ListContext list);

	protected abstract boolean modifyJournalRequestForGetMembers(ListContext list, JournalRequest jreq, K kanbanObject);

	/**
	 * A null object is logged as a warning with a stack trace before returning false; an invalid
	 * object, or one the subclass rejects, returns false without logging.
	 */
	protected boolean checkKanbanObjectQ(Context context, ListContext list, K kanbanObject) {
		if (kanbanObject == null) {
			Debug.logWarning(Debug.lists, new NullPointerException("KanbanObject"),
					"Unexpected failure to load an object for list " + list + " (code 33784).");
			return false;

		} else if (!kanbanObject.isValid() || !checkAppliesToKanbanObjectQ(context, kanbanObject)) {
			return false;

		} else {
			return true;
		}
	}

	/**
	 * Throwing twin of checkKanbanObjectQ: null and invalid objects raise the same no-board
	 * message, and the subclass check runs only for a valid object.
	 */
	protected void checkKanbanObjectX(Context context, ListContext list, K kanbanObject) {
		if (kanbanObject == null) {
			Debug.logWarning(Debug.lists, new NullPointerException("KanbanObject"),
					"Unexpected failure to load an object for list " + list + " (code 33784).");
			throw new MessageException("No board could be determined for list " + list + ".");

		} else if (!kanbanObject.isValid()) {
			throw new MessageException("No board could be determined for list " + list + ".");

		} else {
			checkAppliesToKanbanObjectX(context, kanbanObject);
		}
	}

	/**
	 * By default every valid object is accepted; subclasses override the Q and X versions to
	 * narrow this.
	 */
	protected boolean checkAppliesToKanbanObjectQ(Context context, K kanbanObject) {
		return true;
	}

	protected void checkAppliesToKanbanObjectX(Context context, K kanbanObject) {
		// No-op
	}

	/**
	 * Short-circuits: the subclass hook runs only for an object that passes the check, and the
	 * type search is added only if the hook returns true; any false step makes the result false.
	 */
	protected final boolean modifyJournalRequestForGetMembers(ListContext list, JournalRequest jreq) {
		final Context context = jreq.getContext();
		final K kanbanObject = getKanbanObject(context, list);

		if (checkKanbanObjectQ(context, list, kanbanObject) &&
				modifyJournalRequestForGetMembers(list, jreq, kanbanObject) &&
				applyEntryTypeSearch(jreq)) {
			return true;
		}

		return false;
	}

	protected abstract Function<CJournalRequest, EntryIterator> getMembersProvider(ListContext list, Context context, K kanbanObject);

	/**
	 * Unlike the request-modifying path, this one throws on a missing or invalid object instead of
	 * returning false.
	 */
	protected final Function<CJournalRequest, EntryIterator> getMembersProvider(ListContext list, Context context) {
		final K kanbanObject = getKanbanObject(context, list);

		checkKanbanObjectX(context, list, kanbanObject);

		return getMembersProvider(list, context, kanbanObject);
	}

	protected abstract Set<ListContext> getAddedToLists(Context context, ListType listType, GroupedEntryLabelNamesByStatus groups);

	protected abstract Set<ListContext> getRemovedFromLists(Context context, ListType listType, GroupedEntryLabelNamesByStatus groups);

	protected abstract LabelChanges getChangesForAdd(Entry entry, ListContext list, K kanbanObject, GroupedEntryLabelNames groups);

	protected abstract LabelChanges getChangesForRemove(Entry entry, ListContext list, K kanbanObject, GroupedEntryLabelNames groups);

	/**
	 * Builds every reclassify before submitting any, so an impossible change or an out-of-range ID
	 * in either set aborts with nothing submitted.
	 */
	protected void modifyMembersImpl(Context context, ListContext list, Set<? extends Entry> addEntries, Set<? extends Entry> removeEntries)
			throws AuthenticationException, SubmitException {

		final K kanbanObject = getKanbanObject(context, list);

		if (kanbanObject == null) {
			throw new MessageException("Invalid target.");
		}

		final List<NewSingleReclassify> single = new ArrayList<>();

		for (Entry entry : addEntries) {
			final LabelChanges labelChanges = getChangesForAdd(entry, list, kanbanObject, GroupedEntryLabelNames.createInstance(entry));
			checkAmbiguousAddX(labelChanges, entry, list);

			// A no-op change creates no reclassify, so an entry whose labels already match is
			// skipped.
			if (labelChanges.isNoOp()) continue; // No change

			final NewSingleReclassify recat;
			try {
				recat = context.getSdkFactory().createNewSingleReclassify(entry.getTractionId());
			} catch (EntryOutOfRangeException e) {
				throw TractionRuntimeException.fromException(e);
			}

			labelChanges.apply(recat);
			single.add(recat);
		}

		for (Entry entry : removeEntries) {
			final LabelChanges labelChanges = getChangesForRemove(entry, list, kanbanObject, GroupedEntryLabelNames.createInstance(entry));
			checkPossibleRemoveX(labelChanges, entry, list);

			if (labelChanges.isNoOp()) continue; // No change

			final NewSingleReclassify recat;
			try {
				recat = context.getSdkFactory().createNewSingleReclassify(entry.getTractionId());
			} catch (EntryOutOfRangeException e) {
				throw TractionRuntimeException.fromException(e);
			}

			labelChanges.apply(recat);
			single.add(recat);
		}

		// Submits run in build order, adds before removes; an exception from one stops the loop,
		// and earlier submissions are not undone here.
		for (NewSingleReclassify recat : single) {
			recat.submit();
			Debug.logInfo("Successfully submitted " + recat + " via " + this.getClass().getName() + " membership modification.");
		}
	}

	/**
	 * Returns false at the first failing step: an ineligible entry, an unusable object, an
	 * impossible change, then a change the context may not make.
	 */
	public boolean checkAddMemberQ(Entry entry, ListContext list) {
		if (!isEligibleToBeMember(entry)) return false;

		final Context context = entry.getContext();
		final K kanbanObject = getKanbanObject(context, list);

		if (!checkKanbanObjectQ(context, list, kanbanObject)) return false;

		final LabelChanges labelChanges = getChangesForAdd(entry, list, kanbanObject, GroupedEntryLabelNames.createInstance(entry));
		return labelChanges.isPossible() && labelChanges.checkAllowedQ(context);
	}

	/**
	 * Same order as checkAddMemberQ, but each failure throws; eligibility goes through the
	 * inherited checkEligibleToBeMemberX.
	 */
	public void checkAddMemberX(Entry entry, ListContext list) throws AuthenticationException {
		checkEligibleToBeMemberX(entry, list);

		final Context context = entry.getContext();
		final K kanbanObject = getKanbanObject(context, list);

		checkKanbanObjectX(context, list, kanbanObject);

		final LabelChanges labelChanges = getChangesForAdd(entry, list, kanbanObject, GroupedEntryLabelNames.createInstance(entry));
		checkAmbiguousAddX(labelChanges, entry, list);
		labelChanges.checkAllowedX(context);
	}

	/**
	 * Mirrors checkAddMemberQ, using the subclass's remove changes.
	 */
	public boolean checkRemoveMemberQ(Entry entry, ListContext list) {
		if (!isEligibleToBeMember(entry)) return false;

		final Context context = entry.getContext();
		final K kanbanObject = getKanbanObject(context, list);

		if (!checkKanbanObjectQ(context, list, kanbanObject)) return false;

		final LabelChanges labelChanges = getChangesForRemove(entry, list, kanbanObject, GroupedEntryLabelNames.createInstance(entry));
		return labelChanges.isPossible() && labelChanges.checkAllowedQ(context);
	}

	public void checkRemoveMemberX(Entry entry, ListContext list) throws AuthenticationException {
		checkEligibleToBeMemberX(entry, list);

		final Context context = entry.getContext();
		final K kanbanObject = getKanbanObject(context, list);

		checkKanbanObjectX(context, list, kanbanObject);

		final LabelChanges labelChanges = getChangesForRemove(entry, list, kanbanObject, GroupedEntryLabelNames.createInstance(entry));
		checkPossibleRemoveX(labelChanges, entry, list);
		labelChanges.checkAllowedX(context);
	}

	protected boolean checkModifyMembersForKanbanObjectQ(Context context, K kanbanObject) {
		return true;
	}

	/**
	 * The object check runs first, so the subclass permission hook never sees a null or invalid
	 * object.
	 */
	public boolean checkModifyMembersQ(Context context, ListContext list) {
		final K kanbanObject = getKanbanObject(context, list);

		if (!checkKanbanObjectQ(context, list, kanbanObject) ||
				!checkModifyMembersForKanbanObjectQ(context, kanbanObject)) {
			return false;
		}

		return true;
	}

	protected void checkModifyMembersForKanbanObjectX(Context context, ListContext list, K kanbanObject) throws AuthenticationException {
		// No-op
	}

	/**
	 * checkKanbanObjectX throws before the permission hook can receive a null or invalid object.
	 */
	public void checkModifyMembersX(Context context, ListContext list) throws AuthenticationException {
		final K kanbanObject = getKanbanObject(context, list);

		checkKanbanObjectX(context, list, kanbanObject);
		checkModifyMembersForKanbanObjectX(context, list, kanbanObject);
	}

	/**
	 * Sets a search over the board, column and swimlane index types, or adds it as a conjunction
	 * to an existing search, passing true to the helper; the result reports whether a search was
	 * applied.
	 */
	protected boolean applyEntryTypeSearch(JournalRequest jreq) {
		return SdkServiceUtil.addConjunctionOrSetSearchForIndexTypes(jreq,
				ImmutableSet.of("kanban_board", "kanban_column", "kanban_swimlane"),
				true).didApplySearch();
	}

}
