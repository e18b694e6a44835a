package com.bralatix.sdk.list;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DynamicEntrySet;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SimpleEntrySet;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AdminOperationException;
import com.bralatix.sdk.edit.NewMultiReclassify;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.util.OrderedListUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Represents a set of functions used to manipulate the membership of a
 * particular list, or to derive the lists that a particular entry belongs to.
 */
@Beta
public interface ListMembershipFunction {

	/**
	 * Membership function for lists whose members can't be read or changed. Every "member of"
	 * query answers empty or no changes, and every modify path refuses with a MessageException.
	 */
	static final ListMembershipFunction NONE = new ListMembershipFunction() {

		@Override
		public final EntrySet getMembers(final ListContext list, final CJournalRequest jrequest) {
			// Delegates to the INVALID list type rather than building an empty set here, so this
			// list reads the same way as an invalid one.
			return ListType.INVALID.getMembers(list, jrequest);
		}
		
		@Override
		public final Set<ListContext> getMemberOfEntryLists(final ListType type, final Entry entry) {
			return ImmutableSet.of();
		}
		
		@Override
		public final ListChanges getMemberOfEntryListChanges(final ListType type, final Entry entry, final Collection<? extends LabelName> ignoredAdded, final Collection<? extends LabelName> ignoredRemoved) {
			return ListChanges.getInstanceForNoChanges();
		}
		
		@Override
		public final Set<ListContext> getMemberOfProjectLists(final ListType type, final Entry entry, final Project ignoredProject) {
			return ImmutableSet.of();
		}
		
		@Override
		public final Set<ListContext> getMemberOfUserLists(final ListType type, final Entry entry, final User ignoredUser) {
			return ImmutableSet.of();
		}

		@Override
		public final boolean checkModifyMembersQ(final Context ignored, final ListContext ligt) {
			return false;
		}
		
		@Override
		public final void checkModifyMembersX(final Context ignored, final ListContext ligt) {
			throw new MessageException("Can't modify this list's members.");
		}
		
		@Override
		public final void modifyMembers(final Context context, final ListContext ligt, final Set<? extends Entry> add, final Set<? extends Entry> remove) {
			throw new MessageException("Can't modify this list's members.");
		}
		
	};

	/**
	 * Membership is expressed by the owning entry's tag: an entry belongs to the list exactly when
	 * it carries that tag. Adding or removing members reclassifies the entries with that tag.
	 */
	static final ListMembershipFunction DEFAULT = new ListMembershipFunction() {

		@Override
		public final EntrySet getMembers(final ListContext list, final CJournalRequest jrequest) {
			final Context context = jrequest.getContext();
			final TractionId owningEntryId = list.getTractionId(context);
			// A list with no owning entry has no tag to read, so this fails rather than returning
			// an empty set.
			if (owningEntryId == null) {
				throw new MessageException(list + " is not owned by an entry.");
			}
			final LabelName owningEntryTag = owningEntryId.getLabelName();
			if (owningEntryTag == null) {
				throw new MessageException(list + " is not owned by an entry that supports entry tagging.");
			}
			// A tag that is still new can't have any labeled entries yet, so an empty set is
			// returned without running a query.
			if (owningEntryTag.isNew()) {
				return SimpleEntrySet.createEmptyInstance(jrequest);
			}
			// Uses a method reference, so the labeled entries are fetched through the dynamic set
			// rather than gathered here.
			return DynamicEntrySet.createSimpleInstance(jrequest, owningEntryTag::getLabeledEntries);
		}
		
		@Override
		public final Set<ListContext> getMemberOfEntryLists(final ListType type, final Entry entry) {
			Objects.requireNonNull(entry, "Entry");
			final Context context = entry.getContext();
			// Only system labels on the title item are considered. Each one may own zero or more
			// lists of the given type, and the results are merged into one unordered set.
			return entry.getTitleItem().getLabels().getSystem().stream()
					.map(Label::getLabelName)
					.map((namespacedTag) -> type.getListsOwnedByEntry(context, namespacedTag))
					.flatMap(Collection::stream)
					.collect(Collectors.toSet());
		}
		
		@Override
		public final ListChanges getMemberOfEntryListChanges(final ListType type, final Entry entry, final Collection<? extends LabelName> addedLabelNames, final Collection<? extends LabelName> removedLabelNames) {
			Objects.requireNonNull(entry, "Entry");
			Objects.requireNonNull(addedLabelNames, "added LabelNames");
			Objects.requireNonNull(removedLabelNames, "added LabelNames");
			final Context context = entry.getContext();
			// Non-system label names are dropped before the lookup, matching the system-only
			// filter in getMemberOfEntryLists. Added and removed names are mapped independently,
			// so a list can appear in both results.
			final Set<ListContext> addedTo = addedLabelNames.stream()
					.filter(LabelName::isSystem)
					.map((namespacedTag) -> type.getListsOwnedByEntry(context, namespacedTag))
					.flatMap(Collection::stream)
					.collect(Collectors.toSet());
			final Set<ListContext> removedFrom = removedLabelNames.stream()
					.filter(LabelName::isSystem)
					.map((namespacedTag) -> type.getListsOwnedByEntry(context, namespacedTag))
					.flatMap(Collection::stream)
					.collect(Collectors.toSet());
			return ListChanges.createInstance(addedTo, removedFrom);
		}
		
		@Override
		public final Set<ListContext> getMemberOfProjectLists(final ListType type, final Entry entry, final Project ignoredProject) {
			return ImmutableSet.of();
		}
		
		@Override
		public final Set<ListContext> getMemberOfUserLists(final ListType type, final Entry entry, final User ignoredUser) {
			return ImmutableSet.of();
		}
	
		@Override
		public final boolean checkModifyMembersQ(final Context context, final ListContext list) {
			// Mirrors the checks in checkModifyMembersX, but answers false where that method
			// throws. A list with no owning entry or no tag is never modifiable.
			final TractionId owningEntry = list.getTractionId(context);
			if (owningEntry == null) {
				return false;
			}
			final LabelName owningEntryTag = owningEntry.getLabelName();
			if (owningEntryTag == null) {
				return false;
			}
			return context.getSecurityManager().checkReclassifyQ(owningEntryTag);
		}
		
		@Override
		public final void checkModifyMembersX(final Context context, final ListContext list) throws AuthenticationException {
			final TractionId owningEntry = list.getTractionId(context);
			if (owningEntry == null) {
				throw new MessageException(list + " is not owned by an entry.");
			}
			final LabelName owningEntryTag = owningEntry.getLabelName();
			if (owningEntryTag == null) {
				throw new MessageException(list + " is not owned by an entry that supports entry tagging.");
			}
			context.getSecurityManager().checkReclassifyX(owningEntryTag);
		}
		
		@Override
		public final void modifyMembers(final Context context, final ListContext list, final Set<? extends Entry> add, final Set<? extends Entry> remove) throws AuthenticationException, SubmitException {
			Objects.requireNonNull(context, "Context");
			Objects.requireNonNull(list, "ListContext");
			
			// Null and empty are treated alike for both sets, so a call with nothing to add or
			// remove returns before any lookup or permission-related work.
			if (CollectionsUtil.isNullOrEmpty(add) && CollectionsUtil.isNullOrEmpty(remove)) {
				// nothing to do
				return;
			}
			// sort out overlap
			final Set<TractionId> effectiveAdditions = CollectionsUtil.isNullOrEmpty(add) ? new LinkedHashSet<TractionId>() : add.stream()
					.map(Entry::getOriginalId)
					.collect(Collectors.toCollection(LinkedHashSet::new));
			final Set<TractionId> effectiveRemovals = CollectionsUtil.isNullOrEmpty(remove) ? new LinkedHashSet<TractionId>() : remove.stream()
					.map(Entry::getOriginalId)
					.collect(Collectors.toCollection(LinkedHashSet::new));
			// An entry that is both added and removed cancels out. For example, add {A, B} and
			// remove {B, C} leaves add {A} and remove {C}. The intersection is copied first
			// because Sets.intersection is a live view that would change while the sets are being
			// edited.
			final Set<TractionId> overlap = ImmutableSet.copyOf(Sets.intersection(effectiveAdditions, effectiveRemovals));
			effectiveAdditions.removeIf(overlap::contains);
			effectiveRemovals.removeIf(overlap::contains);

			// Ownership is checked only after the overlap step, so a fully cancelling request
			// still fails on a list with no owning entry.
			final TractionId owningEntry = list.getTractionId(context);
			if (owningEntry == null) {
				throw new MessageException(list + " is not owned by an entry.");
			}
			final LabelName owningEntryTag = owningEntry.getLabelName();
			if (owningEntryTag == null) {
				throw new MessageException(list + " is not owned by an entry that supports entry tagging.");
			}
			// Both reclassify operations run in the owning entry's project, not the projects of
			// the target entries.
			final Project project = owningEntry.getProject();
			final NewMultiReclassify additions;
			if (effectiveAdditions.isEmpty()) {
				additions = null;
			} else {
				additions = context.getSdkFactory().createNewMultiReclassify(project, context);
				additions.addTargets(effectiveAdditions.toArray(new TractionId[0]));
				additions.addLabel(owningEntryTag.getRapidSelectorFormat(null));
			}
			final NewMultiReclassify removals;
			if (effectiveRemovals.isEmpty()) {
				removals = null;
			} else {
				removals = context.getSdkFactory().createNewMultiReclassify(project, context);
				removals.addTargets(effectiveRemovals.toArray(new TractionId[0]));
				removals.removeLabel(owningEntryTag.getRapidSelectorFormat(null));
			}

			// Additions are submitted before removals, and the two submits are separate. If the
			// removal submit throws, the additions already made stay in place.
			if (additions != null) {
				additions.submit();
				Debug.logInfo("Successfully submitted " + additions + " via default list membership modification.");
			}
			if (removals != null) {
				removals.submit();
				Debug.logInfo("Successfully submitted " + removals + " via default list membership modification.");
			}
		}

	};

	/**
	 * Worklist membership is stored in a per-user list order. Reads and writes go through that
	 * order, via the parent class.
	 */
	static final ListMembershipFunction WORKLISTS = new ListOrderListMembershipFunction() {
	
		@Override
		public final EntrySet getMembers(final ListContext list, final CJournalRequest jrequest) {
			final Context context = jrequest.getContext();
			final User user = list.getUser(context);
			if (user == null) {
				throw new MessageException("No target user.");
			}
			return user.getWorklist(jrequest);
		}
	
		@Override
		public final Set<ListContext> getMemberOfEntryLists(final ListType type, final Entry ignoredEntry) {
			return ImmutableSet.of();
		}
		
		@Override
		public final ListChanges getMemberOfEntryListChanges(final ListType type, final Entry entry, final Collection<? extends LabelName> ignoredAdded, final Collection<? extends LabelName> ignoredRemoved) {
			return ListChanges.getInstanceForNoChanges();
		}
		
		@Override
		public final Set<ListContext> getMemberOfProjectLists(final ListType type, final Entry entry, final Project ignoredProject) {
			return ImmutableSet.of();
		}
		
		@Override
		public final Set<ListContext> getMemberOfUserLists(final ListType type, final Entry entry, final User user) {
			// A null user means the caller wants every user's worklist that holds the entry.
			// Otherwise the answer is at most that one user's worklist.
			if (user == null) {
				return OrderedListUtil.getWorklistsForEntry(entry)
						.collect(Collectors.toCollection(LinkedHashSet::new));
			}
	
			if (OrderedListUtil.worklistContainsEntry(user, entry)) {
				return ImmutableSet.of(OrderedListUtil.createListContextForWorklist(entry.getContext(), user.getId()));
			} else {
				return ImmutableSet.of();
			}
		}

		@Override
		protected final boolean checkModifyMembersSupportedQ(final Context context, final ListContext list) {
			final User user = list.getUser(context);
			if (user == null) {
				return false;
			}
			return context.getSecurityManager().checkManageWorklistQ(list.getUser(context));
		}
		
		@Override
		protected final void checkModifyMembersSupportedX(final Context context, final ListContext list) {
			final User user = list.getUser(context);
			if (user == null) {
				throw new MessageException("No target user.");
			}
		}

	};

	/**
	 * The goals list is read-only through this function. Its members come from the journal's
	 * goals, whichever list context is supplied.
	 */
	static final ListMembershipFunction GOALS = new ListMembershipFunction() {
	
		@Override
		public final EntrySet getMembers(final ListContext ignoredList, final CJournalRequest jrequest) {
			return DynamicEntrySet.createSimpleInstance(jrequest, jrequest.getContext().getJournal()::getGoals);
		}
	
		@Override
		public final Set<ListContext> getMemberOfEntryLists(final ListType ignoredType, final Entry ignoredEntry) {
			return ImmutableSet.of();
		}
		
		@Override
		public final ListChanges getMemberOfEntryListChanges(final ListType type, final Entry entry, final Collection<? extends LabelName> ignoredAdded, final Collection<? extends LabelName> ignoredRemoved) {
			return ListChanges.getInstanceForNoChanges();
		}
		
		@Override
		public final Set<ListContext> getMemberOfProjectLists(final ListType type, final Entry entry, final Project project) {
			if (!entry.isGoal()) {
				return ImmutableSet.of();
			} else {
				final Context context = entry.getContext();
				final Project entryProject = entry.getContainingProject();
				// With no scope project, a goal belongs to both its own project's goals list and
				// the general goals list, which uses a null project.
				if (project == null) {
					// both this entry's project list and the general list
					return ImmutableSet.of(
							OrderedListUtil.createListContextForGoals(context, entryProject),
							OrderedListUtil.createListContextForGoals(context, null));
				} else if (entryProject.equals(project)) {
					return ImmutableSet.of(OrderedListUtil.createListContextForGoals(context, entryProject));
				} else {
					return ImmutableSet.of();
				}
			}
		}
		
		@Override
		public final Set<ListContext> getMemberOfUserLists(final ListType type, final Entry entry, final User ignoredUser) {
			return ImmutableSet.of();
		}

		@Override
		public final boolean checkModifyMembersQ(final Context ignored, final ListContext ligt) {
			return false;
		}
		
		@Override
		public final void checkModifyMembersX(final Context context, final ListContext list) {
			throw new MessageException("Can't modify this list's members.");
		}

		@Override
		public final void modifyMembers(final Context context, final ListContext list, final Set<? extends Entry> add, final Set<? extends Entry> remove) {
			// Always throws, because checkModifyMembersX never returns normally here.
			checkModifyMembersX(context, list);
		}
		
	};

	/**
	 * Returns the lists that a given entry is a member of *right now*.
	 * 
	 * Parameters include the type so implementations can reference the
	 * membership change logic of a specific list type.
	 * 
	 * This set doesn't have to be exhaustive, but shouldn't result in an overall
	 * assignment of a set of lists that doesn't accurately represent the entry's
	 * membership at the time this method is called.
	 * 
	 * Note that some list types - including the default list type- shouldn't
	 * have more than one list context as a member/non-member, as the underlying
	 * list itself can't be represented in a Journal.
	 * 
	 * Returns a set of {@link ListContext}s, possibly empty.
	 * 
	 * @param type
	 * @param entry
	 * @return
	 */
	Set<ListContext> getMemberOfEntryLists(
			final ListType type,
			final Entry entry);
	
	/**
	 * Returns the lists that a given entry is added to and removed from when the
	 * supplied label names are added to and removed from it.
	 * 
	 * @param type
	 * @param entry
	 * @param addedLabelNames
	 * @param removedLabelNames
	 * @return
	 */
	ListChanges getMemberOfEntryListChanges(
		final ListType type,
		final Entry entry,
		final Collection<? extends LabelName> addedLabelNames,
		final Collection<? extends LabelName> removedLabelNames);

	/**
	 * Returns the project lists that a given entry is a member of *right now*.
	 * 
	 * Note that some list types - including the default list type - shouldn't have
	 * more than one list context as a member/non-member, as the underlying list
	 * itself can't be represented in a Journal.
	 * 
	 * Returns a set of {@link ListContext}s, possibly empty.
	 * 
	 * @param type
	 * @param entry
	 * @param scopeProject
	 * @return
	 */
	Set<ListContext> getMemberOfProjectLists(
			final ListType type,
			final Entry entry,
			final Project scopeProject);
	
	/**
	 * Returns the User lists (Worklists) that a given entry is a member of *right now*.
	 * 
	 * Note that some list types - including the default list type - shouldn't have
	 * more than one list context as a member/non-member, as the underlying list
	 * itself can't be represented in a Journal.
	 * 
	 * Returns a set of {@link ListContext}s, possibly empty.
	 * 
	 * @param type
	 * @param entry
	 * @param scopeUser
	 * @return
	 */
	Set<ListContext> getMemberOfUserLists(
			final ListType type,
			final Entry entry,
			final User scopeUser);
	
	/**
	 * Returns the entries currently considered members of this list.
	 * Depending on the list type, this can be complete or not.
	 * 
	 * Supplies the context and request that the list will be processed in.
	 * 
	 * @param list
	 * @param jrequest
	 * @return
	 */
	@SDL(ignore = true)
	@Beta
	EntrySet getMembers(final ListContext list, final CJournalRequest jrequest);

	/**
	 * Returns whether or not this list will permit an entry to be added to it.
	 * A check that returns true doesn't guarantee that the manipulation will be
	 * successful.
	 * 
	 * By default, consults the general modify-members check.
	 * 
	 * @param entryToAdd
	 * @param list
	 * @return
	 */
	default boolean checkAddMemberQ(final Entry entryToAdd, final ListContext list) {
		// These default checks ignore which entry is involved and only use its context for the
		// whole-list check.
		return checkModifyMembersQ(entryToAdd.getContext(), list);
	}
	
	/**
	 * Returns whether or not this list will permit an entry to be removed from
	 * it. A check that returns true doesn't guarantee that the manipulation will
	 * be successful.
	 * 
	 * By default, consults the general modify-members check.
	 * 
	 * @param entryToRemove
	 * @param list
	 * @return
	 */
	default boolean checkRemoveMemberQ(final Entry entryToRemove, final ListContext list) {
		return checkModifyMembersQ(entryToRemove.getContext(), list);
	}
	
	/**
	 * Returns whether or not this list will permit the membership of this list to
	 * be changed in any way. A check that returns true doesn't guarantee that the
	 * manipulation will be successful.
	 * 
	 * @param context
	 * @param list
	 * @return
	 */
	boolean checkModifyMembersQ(final Context context, final ListContext list);
	
	/**
	 * Throws an exception if the caller can't add an entry to the list.
	 * 
	 * By default, consults the general modify-members check.
	 * 
	 * @param entryToAdd
	 * @param list
	 */
	default void checkAddMemberX(final Entry entryToAdd, final ListContext list) throws AuthenticationException {
		checkModifyMembersX(entryToAdd.getContext(), list);
	}
	
	/**
	 * Throws an exception if the caller can't remove an entry from the list.
	 * 
	 * By default, consults the general modify-members check.
	 * 
	 * @param entryToRemove
	 * @param list
	 */
	default void checkRemoveMemberX(final Entry entryToRemove, final ListContext list) throws AuthenticationException {
		checkModifyMembersX(entryToRemove.getContext(), list);
	}

	/**
	 * Throws an exception if the caller can't change any members of the list.
	 * 
	 * @param context
	 * @param list
	 */
	void checkModifyMembersX(final Context context, final ListContext list) throws AuthenticationException;
	
	/**
	 * Modifies the members of a list if possible. Requires the caller to have
	 * appropriate permissions.
	 * 
	 * @param context
	 * @param list
	 * @param add
	 * @param remove
	 * @throws AuthenticationException
	 * @throws SubmitException
	 * @throws AdminOperationException
	 */
	void modifyMembers(
			final Context context,
			final ListContext list,
			final Set<? extends Entry> add,
			final Set<? extends Entry> remove) throws AuthenticationException, SubmitException, AdminOperationException;
	
}
