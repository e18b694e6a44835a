package com.bralatix.kanban.list;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.kanban.Board;
import com.bralatix.kanban.GroupedEntryLabelNames;
import com.bralatix.kanban.GroupedEntryLabelNamesByStatus;
import com.bralatix.kanban.KanbanUtil;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.edit.AllowedLabelChanges;
import com.bralatix.sdk.edit.LabelChanges;
import com.bralatix.sdk.iter.ConcatenatedEntryIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.TractionIterator;
import com.bralatix.sdk.list.AbstractConfiguredListType;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.list.ListMembershipFunction;
import com.bralatix.sdk.list.ListType;
import com.bralatix.sdk.list.StandardListType;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.OrderedListUtil;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * A list type representing the members of a not-on-board column, which
 * consists of the tasks under the board's owning goal or milestone that are
 * not on the board.
 * <p/>
 * The owning entity of a NOBColumnListType must be a board entry. If the board
 * does not have a not-on-board column then it is not a valid owning entity for
 * a list of this type.
 */
public final class NOBColumnListType extends AbstractConfiguredListType
{
    public NOBColumnListType(Configuration config) {
        super(config);
    }

    /**
     * Membership function for not-on-board column lists. A task belongs to such a list for each
     * board owned by its goal or milestone on which the task is not currently placed.
     */
    public static final ListMembershipFunction MEMBERSHIP =
        new AbstractBoardScopedColumnItemsListMembershipFunction()
        {
            // Only entries of the custom "task" type can be members. Every other entry is rejected
            // before any board lookup happens.
            @Override
            protected final boolean isEligibleToBeMember(final Entry entry)
            {
                // the entry must be a task
                if (SdkServiceUtil.checkRequiredCustomEntryType(entry, "task"))
                {
                    return true;
                }
                
                return false;
            }
            
            // Returns one list context per distinct board owned by the task's goal or milestone
            // that reports the task as not on board. The result is empty when the task has neither
            // a goal nor a milestone.
            protected final Set<ListContext> getMemberOfEntryListsImpl(
                final ListType type,
                final Entry entry)
            {
                // find the task's goal and/or milestone
                final Context context = entry.getContext();
                // Each lookup gets its own clean journal request, so no filter state carries over
                // from the caller or from the other lookup.
                final Entry goal =
                    entry.getOwningGoal(context.createCleanJournalRequest());
                final Entry milestone =
                    entry.getOwningMilestone(
                        context.createCleanJournalRequest());
                
                // if we haven't found any goal or milestone then there should
                // be no lists
                if (goal == null && milestone == null)
                {
                    // With no goal and no milestone there is no owning entry, so no board can have
                    // the task in its not-on-board column.
                    return ImmutableSet.of();
                }
                
                // get all boards that are on the goal/milestone
                final EntryIterator boardEntries =
                    ConcatenatedEntryIterator.getSimplifiedEntryIterator(
                        new TractionIterator[] {
                            KanbanUtil.getOwnedBoards(goal),
                            KanbanUtil.getOwnedBoards(milestone)});
                
                // iterate over them, discarding duplicates (e.g., in case the
                // same board is found on both the goal and the milestone)
                final Set<TractionId> boardEntryIds = new HashSet<>();
                final ImmutableSet.Builder<ListContext> ret =
                    ImmutableSet.builder();
                while (boardEntries.hasNext())
                {
                    final Entry boardEntry = boardEntries.next();
                    
                    // The same board can come from both the goal and the milestone. Set.add
                    // returns false on the second sighting, so each board produces at most one
                    // list context.
                    if (boardEntryIds.add(boardEntry.getTractionId()))
                    {
                        // if the entry is not on the board, create a list
                        // context for the board
                        if (Board
                            .getInstanceForBoardEntry(boardEntry)
                            .notOnBoard(entry))
                        {
                            // The list is identified by the board entry alone, so the journal
                            // request and user suppliers are passed as null.
                            ret.add(
                                type
                                    .createListContext(
                                        context,
                                        () -> boardEntry,
                                        null,
                                        null));
                        }
                    }
                }
                
                // This can still be empty when every board already has the task placed on it.
                return ret.build();
            }
            
            @Override
            protected final Set<ListContext> getAddedToLists(
                final Context context,
                final ListType type,
                final GroupedEntryLabelNamesByStatus grouped)
            {
                // Delegates to the static helper so that tests can exercise the logic without the
                // anonymous class.
                return NOBColumnListType.getAddedToLists(context, type, grouped);
            }
            
            @Override
            protected final Set<ListContext> getRemovedFromLists(
                final Context context,
                final ListType type,
                final GroupedEntryLabelNamesByStatus grouped)
            {
                return NOBColumnListType
                    .getRemovedFromLists(context, type, grouped);
            }
            
            @Override
            protected final boolean applyEntryTypeSearch(
                final JournalRequest jreq)
            {
                return SdkServiceUtil
                    .addConjunctionOrSetSearchForIndexTypes(
                        jreq,
                        ImmutableSet.of("task"))
                    .didApplySearch();
            }
            
            @Override
            protected final boolean modifyJournalRequestForGetMembers(
                final ListContext list,
                final JournalRequest jreq,
                final Board board)
            {
                // The scope variables are only set when the board actually narrowed the request.
                // On false the caller gets the unmodified request and no scope changes.
                final boolean result =
                    board.modifyJournalRequestForGetNotOnBoardMembers(jreq);
                
                if (result)
                {
                    // These settings are written to the request context's current scope, not to
                    // the request itself, so they affect whatever is evaluated in that scope
                    // afterwards.
                    final Scope scope = jreq.getContext().getCurrentScope();

                    // restrict the tasks by status
                    scope
                        .setVariable(
                            "tasksQueryParameters",
                            ImmutableMap.of("status", Integer.valueOf(1)));
                    
                    // obey the search filter and metafilters (if any)
                    scope.putBooleanProperty("obeySearchFilter", true);
                    scope.putBooleanProperty("obeyMetaFilters", true);
                }
                
                return result;
            }
            
            @Override
            protected final
                Function<CJournalRequest, EntryIterator>
                    getMembersProvider(
                        final ListContext list,
                        final Context context,
                        final Board board)
            {
                return board.getNotOnBoardMembersProvider();
            }
            
            @Override
            protected final LabelChanges getChangesForAdd(
                final Entry entry,
                final ListContext list,
                final Board board,
                final GroupedEntryLabelNames grouped)
            {
                return NOBColumnListType.getChangesForAdd(board, grouped);
            }
            
            @Override
            protected final LabelChanges getChangesForRemove(
                final Entry entry,
                final ListContext list,
                final Board board,
                final GroupedEntryLabelNames grouped)
            {
                return NOBColumnListType.getChangesForRemove(board, grouped);
            }
            
            @Override
            protected final boolean checkAppliesToKanbanObjectQ(
                final Context context,
                final Board board)
            {
                // Query form: reports false instead of throwing when the board has no not-on-board
                // column.
                return board.hasNotOnBoardColumn();
            }
            
            @Override
            protected final void checkAppliesToKanbanObjectX(
                final Context context,
                final Board board)
            {
                // Throwing form of the check above. It must agree with checkAppliesToKanbanObjectQ
                // so that callers of either form reach the same verdict.
                if (!board.hasNotOnBoardColumn())
                {
                    throw new MessageException(
                        "The board " + board
                            + " does not have a not-on-board column.");
                }
            }
        };
    
    /**
     * Gets the label changes that would need to be made to an entry if it were
     * added to the not-on-board column list of the given board, given the
     * specified set of entry label names to determine which labels are
     * present.
     */
    @VisibleForTesting
    static final LabelChanges getChangesForAdd(
        final Board board,
        final GroupedEntryLabelNames grouped)
    {
        // whenever a task is a member of a not-on-board column, it should have
        // the board's owning entry tag and it should not have the entry tag for
        // the board
        final ImmutableSet.Builder<LabelName> addLabelNames =
            ImmutableSet.builder();
        // Labels collected here are removed, and labels collected in addLabelNames are added. Both
        // builders are ImmutableSet builders, so a label collected twice appears only once.
        final ImmutableSet.Builder<LabelName> removeLabelNames =
            ImmutableSet.builder();
        
        // if the entry has the tag for this board then take it off the board
        final LabelName boardEntryLabel = board.getBoardEntry().getLabelName();
        // Column and swimlane tags are removed only when the board tag is present. An entry
        // without the board tag keeps any stray column or swimlane tags.
        if (grouped.getBoardLabelNames().contains(boardEntryLabel))
        {
            // remove the board's entry tag
            removeLabelNames.add(boardEntryLabel);
            
            // remove all column and swimlane tags as well
            final Set<LabelName> columnTags = grouped.getColumnLabelNames();
            // The intersection limits removal to this board's own column tags. Column tags that
            // belong to other boards stay on the entry.
            if (!CollectionsUtil.isNullOrEmpty(columnTags))
            {
                // to be sure, find the intersection with the board's columns
                // that actually have entry tags
                removeLabelNames
                    .addAll(
                        Sets
                            .intersection(
                                board.getColumns().getEntryLabels(),
                                columnTags));
            }
            
            final Set<LabelName> swimlaneTags =
                grouped.getSwimlaneLabelNames();
            if (!CollectionsUtil.isNullOrEmpty(swimlaneTags))
            {
                // to be sure, find the intersection with the board's swimlanes
                // that actually have entry tags
                removeLabelNames
                    .addAll(
                        Sets
                            .intersection(
                                board.getSwimlanes().getEntryLabels(),
                                swimlaneTags));
            }
        }
        
        // The owning tag is resolved whether or not the board tag was removed. Adding to the list
        // always needs the owning goal or milestone tag.
        final LabelName owningLabelName =
            board.getOwningEntry().getLabelName();
        owningLabelName.getSystemType();
        final Set<LabelName> owningTypeLabelNames =
            grouped.getEntryLabelNamesForOwningType(board);
        
        // if the entry does not already have the owning entry tag then add it,
        // replacing any tags of the same type as the owning entry
        if (!owningTypeLabelNames.contains(owningLabelName))
        {
            // remove all tags of the same type as the owning entry
            removeLabelNames.addAll(owningTypeLabelNames);
            
            // add the owning entry tag
            addLabelNames.add(owningLabelName);
        }
        
        // When nothing was collected, both sets are empty, which leaves the entry's labels
        // unchanged.
        return
            AllowedLabelChanges
                .getInstance(addLabelNames.build(), removeLabelNames.build());
    }
    
    /**
     * Gets the label changes that would need to be made to an entry if it were
     * removed from the not-on-board column list of the given board, given the
     * specified set of entry label names to determine which labels are
     * present.
     */
    @VisibleForTesting
    static final LabelChanges getChangesForRemove(
        final Board board,
        final GroupedEntryLabelNames grouped)
    {
        // if the item is currently on the board then there are no changes
        // needed
        if (grouped.getBoardLabelNames().contains(board.getBoardEntry().getLabelName()))
        {
            // An entry that already has the board tag is not in the not-on-board list, so there is
            // nothing to remove.
            return AllowedLabelChanges.getNoOpInstance();
        }
        
        // if the item does not have the board's owning tag then it is not a
        // list member
        final LabelName owningLabelName =
            board.getOwningEntry().getLabelName();
        owningLabelName.getSystemType();
        final Set<LabelName> owningTypeLabelNames =
            grouped.getEntryLabelNamesForOwningType(board);
        // Removing the entry from the list means placing it on the board. The board tag is added
        // and the owning tag is kept, so the task stays under its goal or milestone.
        if (owningTypeLabelNames.contains(owningLabelName))
        {
            // add the board's entry tag so that the item goes onto the board
            return
                AllowedLabelChanges
                    .getInstance(
                        ImmutableSet.of(board.getBoardEntry().getLabelName()),
                        ImmutableSet.of());
        }
        
        // otherwise there are no changes
        return AllowedLabelChanges.getNoOpInstance();
    }
    
    /**
     * Converts the given grouped entry label names by status object to the set
     * of not-on-board column list contexts that the entry was added to.
     */
    @VisibleForTesting
    static final Set<ListContext> getAddedToLists(
        final Context context,
        final ListType type,
        final GroupedEntryLabelNamesByStatus grouped)
    {
        // only removed board tags or current PM entry tags can put the entry
        // on a not-on-board column list; otherwise, there are no lists needed
        if (!grouped.getRemoved().hasBoards()
            && !grouped.getCurrent().hasPMEntries())
        {
            return ImmutableSet.of();
        }
        
        // find the boards of the current PM entries
        final JournalRequest jreq = context.createCleanJournalRequest();
        // The filter keeps only those boards whose membership really changed. The boards searched
        // are the ones tagged by the current PM entries.
        jreq
            .setCustomFilter(
                NOBColumnListType.getFilterForAddedToListsQuery(grouped));
        return
            OrderedListUtil
                .createListsFromEntries(
                    KanbanUtil
                        .getEntryTaggedBoards(
                            jreq,
                            grouped.getCurrent().getPMEntryLabelNames()),
                    type);
    }
    
    /**
     * Converts the given grouped entry label names by status object to the set
     * of not-on-board column list contexts that the entry was removed from.
     */
    @VisibleForTesting
    static final Set<ListContext> getRemovedFromLists(
        final Context context,
        final ListType type,
        final GroupedEntryLabelNamesByStatus grouped)
    {
        // if there any current or removed PM entry tags then we might have
        // left a not-on-board column list; otherwise, there are no lists
        // needed
        if (!grouped.getCurrent().hasPMEntries()
            && !grouped.getRemoved().hasPMEntries())
        {
            return ImmutableSet.of();
        }

        // find the boards of the current and removed PM entries
        final JournalRequest jreq = context.createCleanJournalRequest();
        jreq
            .setCustomFilter(
                NOBColumnListType.getFilterForRemovedFromListsQuery(grouped));
        // Union of current and removed PM labels. Boards of a just-removed owner must still be
        // searched, because the entry leaves their list.
        final Set<LabelName> owningPMEntryLabelNames =
            Sets
                .union(
                    grouped.getCurrent().getPMEntryLabelNames(),
                    grouped.getRemoved().getPMEntryLabelNames());
        return
            OrderedListUtil
                .createListsFromEntries(
                    KanbanUtil
                        .getEntryTaggedBoards(jreq, owningPMEntryLabelNames),
                    type);
    }
    
    /**
     * Decides whether a board's not-on-board list newly gains the entry, based on which tags were
     * added, removed or kept.
     */
    private static final Predicate<Entry> getFilterForAddedToListsQuery(
        final GroupedEntryLabelNamesByStatus grouped)
    {
        return
            (boardEntry) ->
            {
                // identify the entry that owns this board
                final TractionId owningPMEntryId =
                    KanbanUtil.getBoardOwnerId(boardEntry);
                // Boards without a resolvable owner are skipped, because no owning tag can govern
                // their membership.
                if (owningPMEntryId == null)
                {
                    return false;
                }
                
                final TractionId boardEntryId = boardEntry.getTractionId();

                // if the tag for the owning entry was added and there is no
                // tag for this board then our list membership needs to be
                // updated
                if (grouped.hasAddedPMEntry(owningPMEntryId)
                    && !grouped.hasCurrentBoard(boardEntryId))
                {
                    return true;
                }
                
                // or...
                
                // if this is a board entry tag that we just removed and there
                // is still an owning entry tag present then we go back to
                // being a member of the not-on-board column list
                if (grouped.hasRemovedBoard(boardEntryId)
                    && grouped.hasCurrentPMEntry(owningPMEntryId))
                {
                    return true;
                }
                
                return false;
            };
    }
    
    /**
     * Decides whether a board's not-on-board list has just lost the entry.
     */
    private static final Predicate<Entry> getFilterForRemovedFromListsQuery(
        final GroupedEntryLabelNamesByStatus grouped)
    {
        return
            (boardEntry) ->
            {
                // identify the entry that owns this board
                final TractionId owningPMEntryId =
                    KanbanUtil.getBoardOwnerId(boardEntry);
                if (owningPMEntryId == null)
                {
                    return false;
                }
                
                final TractionId boardEntryId = boardEntry.getTractionId();
                
                // When the owner tag was removed, the entry leaves the list only if it was in it,
                // meaning this board's tag was neither present nor just removed.
                if (grouped.hasRemovedPMEntry(owningPMEntryId))
                {
                    // if the tag for the owning entry was removed and there
                    // was no tag for this board then our list membership
                    // needs to be updated
                    if (!grouped.hasCurrentBoard(boardEntryId)
                        && !grouped.hasRemovedBoard(boardEntryId))
                    {
                        return true;
                    }
                }
                else if (grouped.hasAddedBoard(boardEntryId)
                    && grouped.hasCurrentPMEntry(owningPMEntryId)
                    && !grouped.hasAddedPMEntry(owningPMEntryId))
                {
                    // if we added a board entry tag while the owning tag was
                    // already present then we no longer need to be a member of
                    // this list
                    return true;
                }
                
                return false;
            };
    }

    /**
     * Maps the list's board to the standard goal or milestone list type whose ordering this list
     * borrows. Returns null when there is no board, no owner, or an owner that is neither a
     * milestone nor a goal.
     */
    private static final StandardListType getStandardListType(
        final Context context,
        final ListContext list)
    {
        // ensure that the context item is a valid board entry
        final Board board = Board.getInstanceForBoardOwnedList(context, list);
        if (board == null)
        {
            return null;
        }
        
        // ensure that the board is on a milestone or a goal
        final Entry owner = board.getOwningEntry();
        if (owner == null)
        {
            return null;
        }
        else if (owner.isMilestone())
        {
            return StandardListType.MILESTONE;
        }
        else if (owner.isGoal())
        {
            return StandardListType.GOAL;
        }
        else
        {
            return null;
        }
    }

    protected final
        ListType.OwningEntityType getDefaultOwningEntityType()
    {
        return ListType.OwningEntityType.ENTRY;
    }

    public final List<Long> getOrder(
        final Context context,
        final ListContext list)
    {
        final StandardListType standardType =
            NOBColumnListType.getStandardListType(context, list);
        if (standardType == null)
        {
            // A mutable empty list is returned when no standard type applies, meaning no order is
            // defined.
            return new ArrayList<>(0);
        }
        
        // because this list is unable to have its order set, its order always
        // matches the corresponding standard list order
        return standardType.getOrder(context, list);
    }
    
    public final List<Long> getSeparatorOrder(
        final Context context,
        final ListContext list)
    {
        final StandardListType standardType =
            NOBColumnListType.getStandardListType(context, list);
        if (standardType == null)
        {
            return new ArrayList<>(0);
        }
        
        // because this list is unable to have its separator order set, its
        // separator order always matches the corresponding standard list
        // separator order
        return standardType.getSeparatorOrder(context, list);
    }
    
    protected final void setOrderImpl(
        final Context context,
        final ListContext list,
        final List<Long> newOrder)
    {
        // The order always comes from the owning goal or milestone list, so it cannot be set
        // directly.
        throw new MessageException("Can't set the order of " + list + ".");
    }
    
    protected final
        void setSeparatorOrderImpl(
            final Context context,
            final ListContext list,
            final List<Long> newOrder)
    {
        throw new MessageException(
            "Can't set the separator order of " + list + ".");
    }
    
    @Override
    public final ListContext createListContext(
        final Context context,
        final Supplier<? extends Entry> getEntry,
        final Supplier<CJournalRequest> getJrequest,
        final Supplier<? extends User> getUser)
    {
        // use the owning entry item to identify the list
        if (getEntry == null)
        {
            // Without a supplier there is no owning board, so no list context can be made.
            return null;
        }
        final Entry entry = getEntry.get();
        // Only boards that have a not-on-board column can own this list. The list key is the
        // board's fqid converted to a string.
        if (this.isEligibleOwner(entry))
        {
            return
                context
                    .getSdkFactory()
                    .createListContext(
                        this,
                        NativeTypeConversion
                        .longToString(entry.getTractionId().getFqid()));
        }
        else
        {
            return null;
        }
    }

    protected final boolean hasListMembershipFunction(
        final Configuration config,
        final PrintWriter errors)
    {
        return true;
    }

    protected final
        ListMembershipFunction getConfiguredListMembershipFunction(
            final Configuration config)
    {
        return NOBColumnListType.MEMBERSHIP;
    }

    /**
     * Assumes Board.getInstanceForBoardEntry returns a board for the given entry. The only
     * requirement checked is that the board has a not-on-board column.
     */
    protected final boolean isEligibleOwner(final Entry entry)
    {
        // a board must have a not-on-board column
        return Board.getInstanceForBoardEntry(entry).hasNotOnBoardColumn();
    }

    @Override
    protected final boolean isEligibleOwner(
        final Context context,
        final LabelName entryTagLabelName)
    {
        // Any failure in loading the tagged entry falls back to the superclass's eligibility rule
        // instead of propagating.
        try
        {
            final Entry entry =
                context
                    .getJournal()
                    .getEntry(
                        entryTagLabelName.getTractionId(),
                        context.createCleanJournalRequest());
            
            return this.isEligibleOwner(entry);
        }
        catch (final Exception e)
        {
            return super.isEligibleOwner(context, entryTagLabelName);
        }
    }
}
