/*
 * Defines a read-only list whose members are a board's end and archive column entries, identified
 * by the board entry. The shared MEMBERSHIP function accepts only kanban_column entries of END or
 * ARCHIVE type. It maps a column, or added and removed board tags, to list contexts built by
 * KanbanUtil.boardOptionalColumnsListType(). It finds members by filtering the board's associated
 * entries with a column-type search. Every attempt to change membership, order or separator order
 * is refused with MessageException, IMPOSSIBLE or false. getOrder reads the board's columns on
 * each call and returns the end column, then the archive column.
 */
package com.bralatix.kanban.list;

import com.google.common.collect.ImmutableList;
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
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AdminOperationException;
import com.bralatix.sdk.edit.LabelChanges;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.list.AbstractConfiguredListType;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.list.ListMembershipFunction;
import com.bralatix.sdk.list.ListType;
import com.bralatix.sdk.search.SearchFilter;
import com.bralatix.sdk.util.OrderedListUtil;
import com.bralatix.sdk.util.SdkServiceUtil;

import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * A list type representing the optional columns of a board, which are the end
 * and archive columns, if they exist.  This list is read-only and its order is
 * the end column followed by the archive column.
 */
public final class OptionalColumnsListType
    extends AbstractConfiguredListType
{
    public OptionalColumnsListType(Configuration config) {
        super(config);
    }

    /**
     * Stateless shared membership function; getConfiguredListMembershipFunction returns this same
     * instance for every configuration.
     */
    public static final ListMembershipFunction MEMBERSHIP =
        new AbstractColumnItemsListMembershipFunction<Board>()
        {
            // Returning false for every board means no board-level check ever permits member
            // changes; this agrees with checkModifyMembersQ and the throwing X variants below.
            @Override
            protected final boolean checkModifyMembersForKanbanObjectQ(
                final Context context,
                final Board kanbanObject)
            {
                return false;
            }

            @Override
            protected final Set<ListContext> getAddedToLists(
                final Context context,
                final ListType type,
                final GroupedEntryLabelNamesByStatus grouped)
            {
                // Loads each board entry whose tag appears in the added group through a clean
                // journal request, then builds that board's optional-columns list context.
                // Collecting into a set drops duplicate contexts when several added tags resolve
                // to the same board.
                return
                    grouped
                        .getAdded()
                        .getBoardEntries(context.createCleanJournalRequest())
                        .stream()
                        .map(
                            KanbanUtil
                                .boardOptionalColumnsListType()
                                ::createListContext)
                        .collect(Collectors.toSet());
            }

            @Override
            protected final Set<ListContext> getRemovedFromLists(
                final Context context,
                final ListType type,
                final GroupedEntryLabelNamesByStatus grouped)
            {
                // Mirror of getAddedToLists for the removed group: each board whose tag was
                // removed gives one list context for that board's optional columns.
                return
                    grouped
                        .getRemoved()
                        .getBoardEntries(context.createCleanJournalRequest())
                        .stream()
                        .map(
                            KanbanUtil
                                .boardOptionalColumnsListType()
                                ::createListContext)
                        .collect(Collectors.toSet());
            }

            @Override
            protected final Board getKanbanObject(
                final Context context,
                final ListContext list)
            {
                // The list context is keyed by the board entry, so resolving the board is
                // delegated to Board.
                return Board.getInstanceForBoardOwnedList(context, list);
            }

            @Override
            protected final boolean applyEntryTypeSearch(
                final JournalRequest jreq)
            {
                // Narrows the search to the kanban_column index type, either joined to an existing
                // search or set as the only one. The returned flag reports whether a search was
                // actually applied.
                return SdkServiceUtil
                    .addConjunctionOrSetSearchForIndexTypes(
                        jreq,
                        ImmutableSet.of("kanban_column"))
                    .didApplySearch();
            }

            @Override
            protected final boolean modifyJournalRequestForGetMembers(
                final ListContext list,
                final JournalRequest jreq,
                final Board board)
            {
                // Adds a field filter matching any of the two values "end" or "archive" on
                // kanban_column_type, wrapped as f(...). This keeps the search results consistent
                // with the END/ARCHIVE check in isEligibleToBeMember.
                return
                    SdkServiceUtil.addConjunctionOrSetSearch(
                        jreq,
                        "f("
                            + SearchFilter
                                .createAnyEncoding(
                                    "kanban_column_type",
                                    ImmutableSet.of("end", "archive"))
                            + ")")
                    .didApplySearch();
            }

            @Override
            protected final
                Function<CJournalRequest, EntryIterator>
                    getMembersProvider(
                        final ListContext list,
                        final Context context,
                        final Board board)
            {
                // Candidates are the board's associated entries; the searches set above narrow
                // them to the end and archive columns.
                return board.getAssociatedEntriesProvider();
            }

            @Override
            protected final LabelChanges getChangesForAdd(
                final Entry entry,
                final ListContext list,
                final Board kanbanObject,
                final GroupedEntryLabelNames grouped)
            {
                // Membership follows from the column type rather than from tags, so no label
                // change can add or remove an entry; remove gives the same answer.
                return LabelChanges.IMPOSSIBLE;
            }

            @Override
            protected final LabelChanges getChangesForRemove(
                final Entry entry,
                final ListContext list,
                final Board kanbanObject,
                final GroupedEntryLabelNames grouped)
            {
                return LabelChanges.IMPOSSIBLE;
            }
            
            @Override
            public final boolean checkModifyMembersQ(
                final Context context,
                final ListContext list)
            {
                // Because this check is false for every list, callers can learn that membership is
                // fixed before modifyMembersImpl would throw.
                return false;
            }
            
            @Override
            protected final void checkModifyMembersForKanbanObjectX(
                final Context context,
                final ListContext list,
                final Board kanbanObject)
            {
                // Throwing counterpart of checkModifyMembersQ, used where a refusal must surface
                // as an error message.
                throw
                    new MessageException(
                        "List membership cannot be changed for this list type.");
            }

            @Override
            protected final boolean isEligibleToBeMember(final Entry entry)
            {
                // the entry must be a kanban column
                if (!SdkServiceUtil
                        .checkRequiredEntryClass(
                            entry, 
                            "kanban_column"))
                {
                    // Only kanban_column entries have a ColumnType to read, so any other entry
                    // class is rejected before the switch.
                    return false;
                }
                
                // the entry must be an end column or an archive column
                switch (ColumnType.fromEntry(entry))
                {
                    // END and ARCHIVE fall through to the same true result; every other ColumnType
                    // value reaches default and yields false.
                    case END:
                    case ARCHIVE:
                        return true;
                    default:
                        return false;
                }
            }
            
            protected final Set<ListContext> getMemberOfEntryListsImpl(
                final ListType type,
                final Entry entry)
            {
                // Repeats the eligibility tests, then looks up the column's board. A column
                // therefore belongs to at most one list context, namely its own board's.
                if (SdkServiceUtil
                    .checkRequiredEntryClass(entry, "kanban_column"))
                {
                    switch (ColumnType.fromEntry(entry))
                    {
                        case END:
                        case ARCHIVE:
                            final Entry boardEntry =
                                KanbanUtil.getBoard(entry);
                            // A column whose board cannot be found belongs to no list: break leads
                            // to the empty set below.
                            if (boardEntry != null)
                            {
                                return
                                    ImmutableSet
                                        .of(
                                            KanbanUtil
                                                .boardOptionalColumnsListType()
                                                .createListContext(boardEntry));
                            }
                            break;
                        default:
                            break;
                    }
                }
                
                return ImmutableSet.of();
            }
            
            @Override
            protected final void modifyMembersImpl(
                final Context context,
                final ListContext list,
                final Set<? extends Entry> add,
                final Set<? extends Entry> remove)
            {
                // Membership is fixed, so direct add or remove requests are refused, even when
                // both sets are empty.
                throw
                    new MessageException(
                        "List membership cannot be changed for this list type.");
            }
        };
    
    protected final
        ListMembershipFunction getConfiguredListMembershipFunction(
            final Configuration config)
    {
        // Returns the shared MEMBERSHIP instance; the config argument plays no part.
        return OptionalColumnsListType.MEMBERSHIP;
    }
    
    protected final ListType.OwningEntityType getDefaultOwningEntityType()
    {
        // Lists of this type are owned by an entry, namely the board entry that createListContext
        // requires.
        return ListType.OwningEntityType.ENTRY;
    }
    
    protected final
        void setOrderImpl(
            final Context context,
            final ListContext list,
            final List<Long> newOrder)
                throws
                    AuthenticationException,
                    SubmitException,
                    AdminOperationException
    {
        // The order is always derived from the board's columns in getOrder, so it cannot be set;
        // the message includes this type's configured name.
        throw
            new MessageException(
                "List order cannot be changed for " + this.getName()
                    + " list type.");
    }
    
    protected final
        void setSeparatorOrderImpl(
            final Context context,
            final ListContext list,
            final List<Long> newOrder)
                throws
                    AuthenticationException,
                    SubmitException,
                    AdminOperationException
    {
        // There are no separators to reorder; getSeparatorOrder is always empty, so any request to
        // set it is refused.
        throw
            new MessageException(
                "List separator order cannot be changed for " + this.getName()
                    + " list type.");
    }
    
    public final List<Long> getOrder(
        final Context context,
        final ListContext list)
    {
        // The list context's TractionId is read as the board entry's id, matching how
        // createListContext builds the context.
        try
        {
            // ensure that the context item is a valid board
            final Board board =
                Board.getInstanceForBoardEntry(
                    context
                        .getJournal()
                        .getEntry(
                            list.getTractionId(context),
                            context.createCleanJournalRequest()));
            // A board that does not pass isValid has no members, so an empty order is returned.
            if (!board.isValid())
            {
                return ImmutableList.of();
            }
    
            // find the end and archive columns (if any)
            final Board.Columns columns = board.getColumns();
            final Column end = columns.getEnd();
            final Column archive = columns.getArchive();
            
            // Worked cases: with an end column of fqid 12 and an archive column of fqid 34 the
            // result is [12, 34]; with only the archive column it is [34]; with only the end
            // column it is [12]; with neither it is [].
            if (end == null)
            {
                // check if there's an archive column
                if (archive == null)
                {
                    return ImmutableList.of();
                }
                
                // the archive column is the only member
                return
                    ImmutableList
                        .of(
                            archive
                                .getColumnEntry()
                                .getTractionId()
                                .getFqid());
            }
            else
            {
                // check if there's an archive column
                if (archive == null)
                {
                    // the end column is the only member
                    return
                        ImmutableList
                            .of(
                                end
                                    .getColumnEntry()
                                    .getTractionId()
                                    .getFqid());
                }
            }

            // both columns are members, in end > archive order
            return
                ImmutableList
                    .of(
                        end
                            .getColumnEntry()
                            .getTractionId()
                            .getFqid(),
                        archive
                            .getColumnEntry()
                            .getTractionId()
                            .getFqid());
        }
        catch (final AuthenticationException e)
        {
            // A failed authentication while loading the board yields an empty order instead of an
            // exception.
            return ImmutableList.of();
        }
        catch (final JournalException e)
        {
            // getOrder declares no checked exceptions, so journal failures are rethrown as a
            // TractionRuntimeException.
            throw TractionRuntimeException.fromException(e);
        }
    }
    
    /**
     * Always empty: this list type defines no separators, and setSeparatorOrderImpl refuses any
     * change.
     */
    public final List<Long> getSeparatorOrder(
        final Context context,
        final ListContext list)
    {
        // no separators can be defined
        return ImmutableList.of();
    }
    
    @Override
    public final ListContext createListContext(
        final Context context,
        final Supplier<? extends Entry> getEntry,
        final Supplier<CJournalRequest> getJrequest,
        final Supplier<? extends User> getUser)
    {
        // A null supplier is treated as no entry, and that null entry goes to the class check
        // below.
        final Entry entry = (getEntry == null ? null : getEntry.get());
        
        // board-based list contexts are identified by the board entry
        if (SdkServiceUtil
            .checkRequiredEntryClass(entry, "kanban_board"))
        {
            // The context is keyed by the board entry, which getOrder and getKanbanObject later
            // resolve back to the board.
            return OrderedListUtil.getListContextForEntry(this, entry);
        }
        else
        {
            // Any entry that is not a kanban_board cannot own this list, so the caller gets no
            // context.
            return null;
        }
    }
}
