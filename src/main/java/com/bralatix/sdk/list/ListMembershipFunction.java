/*
 * Defines how a list type publishes which entries belong to a list and which lists an entry
 * belongs to, with optional permission checks and membership edits, and supplies four shared
 * implementations. NONE publishes what ListType.INVALID gives and refuses every modification.
 * DEFAULT ties a list to the label of its owning entry, so reading members means reading that
 * label's labeled entries and editing means reclassifying entries to add or remove that label.
 * WORKLISTS reads a user's worklist and inherits order-based editing from
 * ListOrderListMembershipFunction, while GOALS reads the journal's goals and refuses edits. Each Q
 * method answers with a boolean where its X twin throws.
 */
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
 * This interface defines the ways in which membership relevant
 * to a {@link ListContext} is published and the ways in which the
 * membership can be potentially modified.  Publication is required, 
 * the related methods are not optional.  Modification methods are optional.
 * 
 *
 */
@Beta
public interface ListMembershipFunction {

	/**
	 * Returns the list's members as an EntrySet bound to the given request, so the request's
	 * context, filter and sorting apply to what is read.
	 */
	@SDL( ignore = true )
	@Beta
	public EntrySet getMembers( ListContext list, CJournalRequest jrequest );
	/**
	 * The per-entry add and remove checks ignore the entry except for its context and fall through
	 * to the list-wide check, so permission is decided per list unless an implementation overrides
	 * them.
	 */
	public default boolean checkAddMemberQ( Entry entry, ListContext list ) {
		return checkModifyMembersQ( entry.getContext(), list );
	}
	public default boolean checkRemoveMemberQ( Entry entry, ListContext list ) {
		return checkModifyMembersQ( entry.getContext(), list );
	}
	public boolean checkModifyMembersQ( Context context, ListContext list );
	public default void checkAddMemberX( Entry entry, ListContext list ) throws AuthenticationException {
		checkModifyMembersX( entry.getContext(), list );
	}
	public default void checkRemoveMemberX( Entry entry, ListContext list ) throws AuthenticationException {
		checkModifyMembersX( entry.getContext(), list );
	}
	public void checkModifyMembersX( Context context, ListContext list ) throws AuthenticationException;
	public void modifyMembers( Context context, ListContext list, Set<? extends Entry> add, Set<? extends Entry> remove ) throws AuthenticationException, SubmitException, AdminOperationException;

	/**
	 * Answers the reverse question: which lists of the given type the entry is currently a member
	 * of through its own labels.
	 */
	public Set<ListContext> getMemberOfEntryLists( ListType type, Entry entry );
	/**
	 * Computes which lists the entry joins and leaves when the given label names are added to or
	 * removed from it, without applying anything.
	 */
	public ListChanges getMemberOfEntryListChanges( ListType type, Entry entry, Collection<? extends LabelName> addedLabelNames, Collection<? extends LabelName> removedLabelNames );

	public Set<ListContext> getMemberOfProjectLists( ListType type, Entry entry, Project project );
	public Set<ListContext> getMemberOfUserLists( ListType type, Entry entry, User user );

	//////////////////////////////////////////////////////////////////
	//
	// defaults...

	public static final ListMembershipFunction NONE = new ListMembershipFunction() {

		// No membership of its own: whatever the INVALID type publishes for this list is returned.
		@Override public final EntrySet getMembers( ListContext list, CJournalRequest jrequest ) {
			return ListType.INVALID.getMembers( list, jrequest ); 
		}
	
		@Override public final Set<ListContext> getMemberOfEntryLists( ListType type, Entry entry ) { return ImmutableSet.of(); }
		// Label changes never move an entry into or out of a list under this function, so the
		// no-changes instance is returned whatever labels are passed.
		@Override public final ListChanges getMemberOfEntryListChanges( ListType type, Entry entry, Collection<? extends LabelName> labelNamesAdded, Collection<? extends LabelName> labelNamesRemoved ) { return ListChanges.getInstanceForNoChanges(); }

		@Override public final Set<ListContext> getMemberOfProjectLists( ListType type, Entry entry, Project project ) { return ImmutableSet.of(); }
		@Override public final Set<ListContext> getMemberOfUserLists( ListType type, Entry entry, User user ) { return ImmutableSet.of(); }

		@Override public final boolean checkModifyMembersQ( Context context, ListContext list ) { return false; }
		// Both the X check and the modification throw an unchecked MessageException, matching the
		// Q check that always answers false.
		@Override public final void checkModifyMembersX( Context context, ListContext list ) { throw new MessageException( "Can't modify this list's members." ); }
		@Override public final void modifyMembers( Context context, ListContext list, Set<? extends Entry> add, Set<? extends Entry> remove ) { throw new MessageException( "Can't modify this list's members." ); }
	};

	/**
	 * Membership is carried by the label of the list's owning entry: an entry is a member exactly
	 * when it carries that label.
	 */
	public static final ListMembershipFunction DEFAULT = new ListMembershipFunction() {

		@Override 
		public final EntrySet getMembers( final ListContext list, CJournalRequest jrequest ) {

			Context context = jrequest.getContext();

			// find the context for this list
			TractionId owningEntryId = list.getTractionId( context );
			// A list with no owning entry, or whose owner has no label, cannot be read; both cases
			// throw rather than returning an empty set.
			if ( owningEntryId == null ) {
				throw new MessageException( list + " is not owned by an entry." );
			}

			// find the context for that context that should be the LabelName
			LabelName owningEntryTag = owningEntryId.getLabelName();
			if ( owningEntryTag == null ) {
				throw new MessageException( list + " is not owned by an entry that supports entry tagging." );
			}
			// When the owning label reports isNew, an empty set bound to the request is returned
			// instead of asking the label for its entries.
			if ( owningEntryTag.isNew() ) {
				return SimpleEntrySet.createEmptyInstance( jrequest );
			}

			// The method reference lets the dynamic set pull the labeled entries through the
			// request when it is read.
			return
				DynamicEntrySet.createSimpleInstance( 
					jrequest, 
					owningEntryTag::getLabeledEntries
				);
		}

		// Walks the system labels on the entry's title item and gathers every list the type says
		// is owned by each label's entry; the Set merges repeats, so labels A owning {L1, L2} and
		// B owning {L2} give {L1, L2}.
		@Override @SuppressWarnings("null")
		public final Set<ListContext> getMemberOfEntryLists( ListType type, Entry entry ) {
			Objects.requireNonNull( entry, "Entry" );
			Context context = entry.getContext();
			return 
				entry
					.getTitleItem()
					.getLabels()
					.getSystem()
					.stream()
					.map( Label::getLabelName )
					.map( ( ln ) -> type.getListsOwnedByEntry( context, ln ) )
					.flatMap( Collection::stream )
					.collect( Collectors.toSet() );
		}

		@Override @SuppressWarnings("null")
		public final ListChanges getMemberOfEntryListChanges( ListType type, Entry entry, Collection<? extends LabelName> addedLabelNames, Collection<? extends LabelName> removedLabelNames ) {
			Objects.requireNonNull( entry, "Entry" );
			Objects.requireNonNull( addedLabelNames, "added LabelNames" );
			Objects.requireNonNull( removedLabelNames, "added LabelNames" );

			Context context = entry.getContext();
			// Only system label names count; any other label name is dropped. A list owned by a
			// label in both collections appears in both addedTo and removedFrom, since no overlap
			// is removed here.
			Set<ListContext> addedTo = 
				addedLabelNames.stream().filter( LabelName::isSystem )
					.map( ( ln ) -> type.getListsOwnedByEntry( context, ln ) )
					.flatMap( Collection::stream )
					.collect( Collectors.toSet() );
			Set<ListContext> removedFrom = 
				removedLabelNames.stream().filter( LabelName::isSystem )
					.map( ( ln ) -> type.getListsOwnedByEntry( context, ln ) )
					.flatMap( Collection::stream )
					.collect( Collectors.toSet() );
			return
				ListChanges.createInstance( addedTo, removedFrom );
		}

		@Override public final Set<ListContext> getMemberOfProjectLists( ListType type, Entry entry, Project project ) { return ImmutableSet.of(); }
		@Override public final Set<ListContext> getMemberOfUserLists( ListType type, Entry entry, User user ) { return ImmutableSet.of(); }

		// Same owner and label lookup as the X form, but a missing owner or label answers false;
		// otherwise the answer is whether the current user may reclassify with that label.
		@Override
		public final boolean checkModifyMembersQ( Context context, ListContext list ) {
			TractionId owningEntry = list.getTractionId( context );
			if ( owningEntry == null ) return false;
			LabelName owningEntryTag = owningEntry.getLabelName();
			if ( owningEntryTag == null ) return false;

			return context.getSecurityManager().checkReclassifyQ( owningEntryTag );
		}

		// Throws MessageException when the owner or its label is missing, then lets the security
		// manager's reclassify check throw if permission is lacking.
		@Override
		public final void checkModifyMembersX( Context context, ListContext list ) throws AuthenticationException {
			TractionId owningEntry = list.getTractionId( context );
			if ( owningEntry == null ) {
				throw new MessageException( list + " is not owned by an entry." );
			}
			LabelName owningEntryTag = owningEntry.getLabelName();
			if ( owningEntryTag == null ) {
				throw new MessageException( list + " is not owned by an entry that supports entry tagging." );
			}

			context.getSecurityManager().checkReclassifyX( owningEntryTag );
		}

		@Override
		public final void modifyMembers( Context context, ListContext list, Set<? extends Entry> add, Set<? extends Entry> remove ) throws AuthenticationException, SubmitException {

			Objects.requireNonNull( context, "Context" );
			Objects.requireNonNull( list, "ListContext" );

			// Nothing to do when both sets are null or empty; past this point a null set on one
			// side is treated as empty.
			if ( CollectionsUtil.isNullOrEmpty( add ) && CollectionsUtil.isNullOrEmpty( remove ) ) return;
			// Past the early return at least one side is non-empty; the null side becomes an empty
			// set so the streams below need no null checks.
			if ( add == null ) add = ImmutableSet.of();
			if ( remove == null ) remove = ImmutableSet.of();

			// collapse the targets to original
			Set<TractionId> _add =
				add	
				.stream()
				.map( Entry::getOriginalId )
				.collect( Collectors.toCollection( LinkedHashSet::new ) );
			Set<TractionId> _remove = 
				remove	
				.stream()
				.map( Entry::getOriginalId )
				.collect( Collectors.toCollection( LinkedHashSet::new ) );

			// match would be entry that is both added and removed
			Set<TractionId> overlap =
				ImmutableSet.copyOf(
					Sets.intersection( _add, _remove )
				);

			// toss the overlap
			_add.removeIf( overlap::contains );
			_remove.removeIf( overlap::contains );

			// The owner lookup runs even when the overlap emptied both sets, so a list without an
			// owning entry still throws here although nothing would be submitted.
			TractionId owningEntry = list.getTractionId( context );
			if ( owningEntry == null ) {
				throw new MessageException( list + " is not owned by an entry." );
			}
			LabelName owningEntryTag = owningEntry.getLabelName();
			if ( owningEntryTag == null ) {
				throw new MessageException( list + " is not owned by an entry that supports entry tagging." );
			}
			// Both reclassify operations are created for the owning entry's project.
			Project project = owningEntry.getProject();


			// A reclassify is built only for a non-empty side; null marks the side with nothing to
			// submit.
			NewMultiReclassify additions = 
				_add.isEmpty()
				? null
				: context.getSdkFactory().createNewMultiReclassify( project );
			if ( additions != null ) {
				additions.addTargets( _add.stream().toList() );
				additions.addLabel( owningEntryTag );
			}

			NewMultiReclassify removals = 
				_remove.isEmpty()
				? null
				: context.getSdkFactory().createNewMultiReclassify( project );
			if ( removals != null ) {
				removals.addTargets( _remove.stream().toList() );
				removals.removeLabel( owningEntryTag );
			}

			// Additions are submitted before removals as two separate submits; if the first
			// throws, the second is never sent.
			if ( additions != null ) {
				additions.submit();
				Debug.logInfo( "Successfully submitted " + additions + " via default list membership modification." );
			}
			if ( removals != null ) {
				removals.submit();
				Debug.logInfo( "Successfully submitted " + removals + " via default list membership modification." );
			}
		}
	};

	/**
	 * Extends ListOrderListMembershipFunction, so modifying members rewrites the stored list order
	 * and the checks add the list-order edit check to the user checks below.
	 */
	public static final ListMembershipFunction WORKLISTS = new ListOrderListMembershipFunction() {
		@Override
		public final EntrySet getMembers( final ListContext list, CJournalRequest jrequest ) {
			Context context = jrequest.getContext();
			User user = list.getUser( context );
			// Worklist membership is read from the list's user, so a list without one fails
			// instead of yielding an empty set.
			if ( user == null ) throw new MessageException( "No target user." );
			return user.getWorklist( jrequest );
		}

		@Override public final Set<ListContext> getMemberOfEntryLists( ListType type, Entry entry ) { return ImmutableSet.of(); }
		@Override public final ListChanges getMemberOfEntryListChanges( ListType type, Entry entry, Collection<? extends LabelName> labelNamesAdded, Collection<? extends LabelName> labelNamesRemoved ) { return ListChanges.getInstanceForNoChanges(); }

		@Override public final Set<ListContext> getMemberOfProjectLists( ListType type, Entry entry, Project project ) { return ImmutableSet.of(); }

		@Override
		public final Set<ListContext> getMemberOfUserLists( ListType type, Entry entry, User user ) {
			// With no user, every worklist that contains the entry is returned in the order the
			// utility streams them; with a user, only that user's worklist, and only if it
			// contains the entry.
			if ( user == null ) {
				return OrderedListUtil.getWorklistsForEntry( entry ).collect( Collectors.toCollection( LinkedHashSet::new ) );
			} else if ( OrderedListUtil.worklistContainsEntry( user, entry ) ) {
				return ImmutableSet.of( OrderedListUtil.createListContextForWorklist( entry.getContext(), user.getId() ) );
			} else {
				return ImmutableSet.of();
			}

		}

		// Supported only for a list with a user, and only when the current user may manage that
		// user's worklist.
		@Override
		protected final boolean checkModifyMembersSupportedQ( Context context, final ListContext list ) {
			User user = list.getUser( context );
			if ( user == null ) return false;
			return context.getSecurityManager().checkManageWorklistQ( list.getUser( context ) );
		}

		// Throws only when the list has no user; the base class's checkModifyMembersX then runs
		// the list-order edit check.
		@Override
		protected final void checkModifyMembersSupportedX( Context context, final ListContext list ) {
			User user = list.getUser( context );
			if ( user == null ) throw new MessageException( "No target user." );
		}
	};

	public static final ListMembershipFunction GOALS = new ListMembershipFunction() {

		@Override 
		public final EntrySet getMembers( ListContext list, CJournalRequest jrequest ) {
			// The list argument is not used: every goals list publishes the journal's goals
			// through the request.
			return
				DynamicEntrySet.createSimpleInstance(
					jrequest,
					jrequest.getContext().getJournal()::getGoals
				);
		}
	
		@Override public final Set<ListContext> getMemberOfEntryLists( ListType type, Entry entry ) { return ImmutableSet.of(); }
		@Override public final ListChanges getMemberOfEntryListChanges( ListType type, Entry entry, Collection<? extends LabelName> labelNamesAdded, Collection<? extends LabelName> labelNamesRemoved ) { return ListChanges.getInstanceForNoChanges(); }

		@Override
		public final Set<ListContext> getMemberOfProjectLists( ListType type, Entry entry, Project project ) {
			// An entry that is not a goal belongs to no goals list.
			if ( !entry.isGoal() ) return ImmutableSet.of();

			Context context = entry.getContext();
			Project entryProject = entry.getContainingProject();
			// With no project given, the goal belongs to two lists: the goals list for its
			// containing project and the one created with a null project.
			if ( project == null ) {
				return 
					ImmutableSet.of( 
						OrderedListUtil.createListContextForGoals( context, entryProject ),
						OrderedListUtil.createListContextForGoals( context, null )
					);
			} else if ( entryProject.equals( project ) ) {
				return ImmutableSet.of( OrderedListUtil.createListContextForGoals( context, entryProject ) );
			} else {
				return ImmutableSet.of();
			}
		}

		@Override public final Set<ListContext> getMemberOfUserLists( ListType type, Entry entry, User user ) { return ImmutableSet.of(); }

		@Override public final boolean checkModifyMembersQ( Context context, ListContext list ) { return false; }
		@Override public final void checkModifyMembersX( Context context, ListContext list ) { throw new MessageException( "Can't modify this list's members." ); }
		// Modification always ends in the MessageException thrown by checkModifyMembersX.
		@Override public final void modifyMembers( Context context, ListContext list, Set<? extends Entry> add, Set<? extends Entry> remove ) { checkModifyMembersX( context, list ); }
	};
}
