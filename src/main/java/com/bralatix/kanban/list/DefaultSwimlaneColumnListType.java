package com.bralatix.kanban.list;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.bralatix.kanban.Board;
import com.bralatix.kanban.Column;
import com.bralatix.kanban.ColumnType;
import com.bralatix.kanban.GroupedEntryLabelNames;
import com.bralatix.kanban.GroupedEntryLabelNamesByStatus;
import com.bralatix.kanban.KanbanUtil;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DraftNotVisibleException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.edit.AllowedLabelChanges;
import com.bralatix.sdk.edit.LabelChanges;
import com.bralatix.sdk.iter.ConcatenatedEntryIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.TractionIterator;
import com.bralatix.sdk.list.EntryPropertiesListType;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.list.ListMembershipFunction;
import com.bralatix.sdk.list.ListType;
import com.bralatix.sdk.util.OrderedListUtil;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * List type object for a column of a board's default swimlane, i.e. the
 * cards of a column that are in none of the board's swimlanes.
 * Implemented via {@link EntryPropertiesListType}.
 */
public final class DefaultSwimlaneColumnListType
    extends EntryPropertiesListType
{
    public DefaultSwimlaneColumnListType(Configuration config) {
        super(config);
    }

    /**
     * Shared stateless membership function. A card belongs to a column's default swimlane when it
     * carries the column label and has no swimlane of that column's board.
     */
    public static final ListMembershipFunction MEMBERSHIP =
        new AbstractColumnItemsListMembershipFunction<Column>()
        {
            /**
             * {@inheritDoc}
             *
             * A card is in the default swimlane column of each of its
             * columns whose board has none of the card's swimlanes.
             */
            @Override
            protected final Set<ListContext> getMemberOfEntryListsImpl(final ListType listType,
                                                                       final Entry member)
            {
                final Context context = member.getContext();

                final ImmutableSet.Builder<ListContext> ret =
                    ImmutableSet.builder();

                final GroupedEntryLabelNames grouped =
                    GroupedEntryLabelNames.createInstance(member);

                // A clean request is used so the lookup is not narrowed by any caller filter or
                // limit.
                final EntryIterator columnEntries =
                    grouped.getColumnEntries(context.createCleanJournalRequest());
                final Set<TractionId> swimlaneIds =
                    grouped.getSwimlaneEntryIds();

                while (columnEntries.hasNext()) {
                    final Entry column = columnEntries.nextEntry();

                    final Board board =
                        Board.getInstanceForBoardEntry(KanbanUtil.getBoard(column));

                    // Shouldn't happen but be careful.
                    if (!board.isValid()) {
                        continue;
                    }

                    // If the card is in one of the board's swimlanes, then it's not in this default
                    // swimlane column.
                    if (board.getSwimlanes().hasAny(swimlaneIds)) {
                        continue;
                    }

                    // Create the list. May return null.
                    final ListContext list = listType.createListContext(context, () -> column, null, null);

                    // Include.
                    if (list != null) {
                        ret.add(list);
                    }
                }

                return ret.build();
            }

            /**{@inheritDoc}*/
            @Override
            protected final Set<ListContext> getAddedToLists(final Context context,
                                                             final ListType listType,
                                                             final GroupedEntryLabelNamesByStatus groupedStatus)
            {
                return DefaultSwimlaneColumnListType.getAddedToLists(context, listType, groupedStatus);
            }

            /**{@inheritDoc}*/
            @Override
            protected final Set<ListContext> getRemovedFromLists(final Context context,
                                                                 final ListType listType,
                                                                 final GroupedEntryLabelNamesByStatus groupedStatus)
            {
                return DefaultSwimlaneColumnListType.getRemovedFromLists(context, listType, groupedStatus);
            }

            @Override
            protected final boolean modifyJournalRequestForGetMembers(final ListContext listObject,
                                                                      final JournalRequest request,
                                                                      final Column targetObject)
            {
                // The board narrows the search to cards without its swimlanes; true tells the
                // caller the request was changed.
                if (targetObject.getBoard().applyNoSwimlanesSearch(request)) {
                    // The search is restricted to cards without board swimlanes.
                    return true;
                }

                return false;
            }

            @Override
            protected final Function<CJournalRequest, EntryIterator> getMembersProvider(final ListContext list,
                                                                                        final Context context,
                                                                                        final Column targetObject)
            {
                return SdkServiceUtil.getLabeledEntriesFunction(targetObject.getColumnEntry().getLabelName());
            }

            // Load failures give an invalid Column instead of an exception, so one broken list
            // does not fail the whole operation.
            @Override
            protected final Column getKanbanObject(final Context context, final ListContext listObject)
            {
                try {
                    return Column.getInstanceForList(context, listObject);
                } catch (AuthenticationException | DraftNotVisibleException | TractionRuntimeException e) {
                    Debug.logWarning(Debug.lists, e, "Failed to load a Column for " + listObject);
                    return Column.createInvalidInstance();
                }
            }

            @Override
            protected final LabelChanges getChangesForAdd(final Entry entryToMember,
                                                          final ListContext list,
                                                          final Column targetObject,
                                                          final GroupedEntryLabelNames groupedCurrent)
            {
                return DefaultSwimlaneColumnListType.getChangesForAdd(targetObject, groupedCurrent);
            }

            @Override
            protected final LabelChanges getChangesForRemove(final Entry entryToNotMember,
                                                             final ListContext list,
                                                             final Column targetObject,
                                                             final GroupedEntryLabelNames groupedCurrent)
            {
                return DefaultSwimlaneColumnListType.getChangesForRemove(targetObject, groupedCurrent);
            }
        };

    /**
     * Returns the default swimlane column lists a card has been added to,
     * based on its current columns and boards.
     */
    @VisibleForTesting
    static final Set<ListContext> getAddedToLists(final Context context,
                                                  final ListType domainObjectListType,
                                                  final GroupedEntryLabelNamesByStatus groupedStatus)
    {
        // We can short-circuit the simple case where there are no boards or no columns.
        if (!groupedStatus.getCurrent().hasColumns() ||
            !groupedStatus.getCurrent().hasBoards()) {
            return ImmutableSet.of();
        }

        final JournalRequest jreq =
            context.createCleanJournalRequest();
        // Every current column is a candidate; the filter keeps only those whose lane was actually
        // joined by this change.
        jreq.setCustomFilter(getFilterForAddedToListsQuery(groupedStatus));

        return OrderedListUtil.createListsFromEntries(groupedStatus.getCurrent().getColumnEntries(jreq),
                                                      domainObjectListType);
    }

    /**
     * Returns the default swimlane column lists a card has been removed
     * from, based on its current and removed columns.
     */
    @VisibleForTesting
    static final Set<ListContext> getRemovedFromLists(final Context context,
                                                      final ListType domainObjectListType,
                                                      final GroupedEntryLabelNamesByStatus groupedStatus)
    {
        /*
         * Nothing to do without current or removed columns.
         */
        if (!groupedStatus.getCurrent().hasColumns() &&
            !groupedStatus.getRemoved().hasColumns()) {
            return ImmutableSet.of();
        }

        final JournalRequest jreq =
            context.createCleanJournalRequest();
        jreq.setCustomFilter(getFilterForRemovedFromListsQuery(groupedStatus));

        // Both current and removed columns are searched. A current column can still be left when
        // its board label or a swimlane changes.
        return OrderedListUtil.createListsFromEntries(ConcatenatedEntryIterator.getSimplifiedEntryIterator(new TractionIterator[]{
                                                          groupedStatus.getCurrent().getColumnEntries(jreq),
                                                          groupedStatus.getRemoved().getColumnEntries(jreq)}),
                                                      domainObjectListType);
    }

    /**
     * Returns the add/remove label deltas for adding a card to the column.
     *
     * @see #getAddedToLists
     */
    @VisibleForTesting
    static final LabelChanges getChangesForAdd(final Column targetObject,
                                               final GroupedEntryLabelNames groupedLabels)
    {
        final ImmutableSet.Builder<LabelName> addLabelNames =
            ImmutableSet.builder();
        final ImmutableSet.Builder<LabelName> removeLabelNames =
            ImmutableSet.builder();

        final Board board = targetObject.getBoard();
        final LabelName boardLabelName =
            board.getBoardEntry().getLabelName();

        /*
         * Board.
         */
        if (!groupedLabels.getBoardLabelNames().contains(boardLabelName)) {
            addLabelNames.add(board.getBoardEntry().getLabelName());
        }

        /*
         * Column.
         */
        final LabelName columnLabelName =
            targetObject.getColumnEntry().getLabelName();
        boolean inColumn = false;

        for (final LabelName currentColumnLabelName :
             groupedLabels.getColumnLabelNames()) {
            if (currentColumnLabelName.equals(columnLabelName)) {
                inColumn = true;
            } else {
                /*
                 * Remove other columns of the same board.
                 */
                if (board.getColumns().has(currentColumnLabelName.getTractionId())) {
                    removeLabelNames.add(currentColumnLabelName);
                }
            }
        }

        if (!inColumn) {
            addLabelNames.add(columnLabelName);
        }

        /*
         * Swimlane.
         */
        final Set<LabelName> boardSwimlaneLabelNames =
            board.getSwimlanes().getEntryLabels();

        for (final LabelName currentSwimlaneLabelName : groupedLabels.getSwimlaneLabelNames()) {
            /*
             * Remove the card from the board's swimlanes.
             */
            if (boardSwimlaneLabelNames.contains(currentSwimlaneLabelName)) {
                removeLabelNames.add(currentSwimlaneLabelName);
            }
        }

        return AllowedLabelChanges.getInstance(addLabelNames.build(),
                                               removeLabelNames.build());
    }

    /**
     * Returns the add/remove label deltas for removing a card from the column.
     *
     * @see #getRemovedFromLists
     */
    @VisibleForTesting
    static final LabelChanges getChangesForRemove(final Column targetObject,
                                                  final GroupedEntryLabelNames groupedLabels)
    {
        /*
         * Determine if the label is "allowed" to be removed.
         */
        final Board board = targetObject.getBoard();
        final LabelName columnLabelName =
            targetObject.getColumnEntry().getLabelName();

        if (groupedLabels.getBoardLabelNames().contains(board.getBoardEntry().getLabelName()) &&
            groupedLabels.getColumnLabelNames().contains(columnLabelName) &&
            (targetObject.getType() != ColumnType.NORMAL ||
             !board.getSwimlanes().hasAny(groupedLabels.getSwimlaneEntryIds()))) {
            return AllowedLabelChanges.getInstance(ImmutableSet.of(),
                                                   ImmutableSet.of(columnLabelName));
        }

        // Card is not in this default swimlane column.
        return AllowedLabelChanges.getNoOpInstance();
    }

    /**
     * Returns the filter selecting the column entries whose default
     * swimlane column lists the card has been added to.
     *
     * @param groupedStatus the status
     */
    private static final Predicate<Entry> getFilterForAddedToListsQuery(final GroupedEntryLabelNamesByStatus groupedStatus)
    {
        class LocalPredicate
            implements Predicate<Entry>
        {
            @Override
            public final boolean test(final Entry newColumnEntry)
            {
                final Entry newBoardEntry = KanbanUtil.getBoard(newColumnEntry);

                final boolean condition;

                // Columns of boards the card is not currently on are never candidates.
                if (newBoardEntry != null &&
                    groupedStatus.getCurrent().getBoardEntryIds().contains(newBoardEntry.getTractionId())) {
                    condition = true;
                } else {
                    condition = false;
                }

                if (condition) {
                    final Board newBoard = Board.getInstanceForBoardEntry(newBoardEntry);

                    // A newly added column label joins the lane only when the card has no
                    // current swimlane of that board, matching the per-board test used in the other
                    // branches.
                    if (groupedStatus.hasAddedColumn(newColumnEntry.getTractionId())) {
                        /*
                         * Column label added: the card is added if the board
                         * is current and the card has no current swimlanes of the board.
                         */
                        if (groupedStatus.hasCurrentBoard(newBoardEntry.getTractionId()) &&
                            !newBoard.getSwimlanes().hasAny(groupedStatus.getCurrent().getSwimlaneEntryIds())) {
                            return true;
                        }
                    } else {
                        /*
                         * If a board swimlane was removed or erased,
                         * candidates must be normal columns.
                         */
                        if (newBoard.getSwimlanes().hasAny(groupedStatus.getRemoved().getSwimlaneEntryIds()) ||
                            newBoard.hadErasedSwimlane(newColumnEntry.getContext(), groupedStatus.getRemoved().getSwimlaneEntryIds())) {
                            if (ColumnType.fromEntry(newColumnEntry) == ColumnType.NORMAL) {
                                return groupedStatus.hasCurrentBoard(newBoardEntry.getTractionId()) &&
                                       !newBoard.getSwimlanes().hasAny(groupedStatus.getCurrent().getSwimlaneEntryIds());
                            } else {
                                return false;
                            }
                        }

                        /*
                         * Board label added.
                         */
                        if (groupedStatus.hasAddedBoard(newBoardEntry.getTractionId())) {
                            // A board label added to an existing column joins the lane only if the
                            // card had no swimlane of that board, current or just removed.
                            return !groupedStatus.hasAnySwimlaneCurrentOrRemoved(newBoard);
                        }
                    }
                }

                // Reject everything else.
                return false;
            }
        };

        final Predicate<Entry> predicate = new LocalPredicate();

        return predicate;
    }

    /**
     * Returns the filter selecting the column entries whose default
     * swimlane column lists the card has been removed from.
     *
     * @param groupedStatus the status
     */
    private static final Predicate<Entry> getFilterForRemovedFromListsQuery(final GroupedEntryLabelNamesByStatus groupedStatus)
    {
        class LocalPredicate
            implements Predicate<Entry>
        {
            @Override
            public final boolean test(final Entry oldColumnEntry)
            {
                final Entry newBoardEntry = KanbanUtil.getBoard(oldColumnEntry);

                // Columns without a board cannot belong to any default lane list.
                if (newBoardEntry == null) {
                    return false;
                }

                final TractionId newBoardId = newBoardEntry.getTractionId();

                /*
                 * The board must be current or removed.
                 */
                if (!groupedStatus.hasCurrentBoard(newBoardId) &&
                    !groupedStatus.hasRemovedBoard(newBoardId)) {
                    return false;
                }

                final Board newBoard = Board.getInstanceForBoardEntry(newBoardEntry);

                /*
                 * Removal of this column label.
                 */
                if (groupedStatus.hasRemovedColumn(oldColumnEntry.getTractionId())) {
                    // When the column label is gone, the card left this lane only if it was in it,
                    // which means it had no swimlane of this board before the change: none kept
                    // (current but not just added) and none just removed.
                    return !groupedStatus.hasAnySwimlaneKeptOrRemoved(newBoard);
                }

                // For an unchanged column, a newly added swimlane of this board moves the card out
                // of the NORMAL default lane. That holds only if no other swimlane of the board
                // already kept it out.
                if (!groupedStatus.hasAddedColumn(oldColumnEntry.getTractionId())) {
                    TractionId addedSwimlaneId = groupedStatus.getAddedSwimlaneId(newBoard);

                    /*
                     * A swimlane of the board was added.
                     */
                    if (addedSwimlaneId != null) {
                        /*
                         * Only normal column lists care.
                         */
                        return ColumnType.fromEntry(oldColumnEntry) == ColumnType.NORMAL &&
                               !groupedStatus.hasAnySwimlaneCurrentOrRemovedExceptJustAdded(newBoard, addedSwimlaneId);
                    }
                }

                // Dropping the board label while keeping the column leaves the lane, but only if
                // the card was in it before.
                if (groupedStatus.hasRemovedBoard(newBoardEntry.getTractionId()) &&
                    groupedStatus.hasCurrentColumn(oldColumnEntry.getTractionId())) {
                    /*
                     * Board label removed while the column label is current.
                     */
                    return !groupedStatus.hasAnySwimlaneCurrentOrRemoved(newBoard);
                }

                return false;
            }
        };

        final Predicate<Entry> predicate = new LocalPredicate();

        return predicate;
    }

    protected final boolean hasListMembershipFunction(final Configuration config,
                                                      final PrintWriter error)
    {
        // Membership is always fixed by MEMBERSHIP, so no configuration is needed and none is
        // checked.
        return true;
    }

    /**{@inheritDoc}*/
    @Override
    protected final ListMembershipFunction getConfiguredListMembershipFunction(final Configuration config)
    {
        return MEMBERSHIP;
    }
}
