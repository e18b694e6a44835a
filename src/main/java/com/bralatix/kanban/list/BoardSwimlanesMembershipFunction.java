package com.bralatix.kanban.list;

import com.google.common.collect.ImmutableSet;
import com.bralatix.kanban.Board;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configurable;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SimpleEntrySet;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AdminOperationException;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.iter.CollectionEntryIterator;
import com.bralatix.sdk.iter.ConcatenatedEntryIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.TractionIterator;
import com.bralatix.sdk.list.ConfiguredFilteringListMembershipFunction;
import com.bralatix.sdk.list.ForwardingListMembershipFunction;
import com.bralatix.sdk.list.ListChanges;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.list.ListMembershipFunction;
import com.bralatix.sdk.list.ListType;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * <p>List membership function for the swimlanes of a {@link Board}.</p>
 *
 * <p>The board entry itself is returned first as the default swimlane,
 * followed by the members of the configured list.</p>
 */
public final class BoardSwimlanesMembershipFunction
    extends ForwardingListMembershipFunction
    implements ListMembershipFunction, Configurable
{
    /**
     * Replaced as a whole by setConfiguration rather than reconfigured in place, so the volatile
     * write lets other threads see either the old or the new fully configured delegate. It is null
     * until setConfiguration has run, and delegate, getConfiguration and the overrides below then
     * fail.
     */
    private volatile ConfiguredFilteringListMembershipFunction membership;

    /**{@inheritDoc}*/
    @Override
    protected final ListMembershipFunction delegate()
    {
        return membership;
    }

    /**{@inheritDoc}*/
    @Override
    public final boolean validateConfiguration(final Configuration config,
                                               final PrintWriter error)
    {
        // A throwaway instance is validated so that checking a configuration never touches the
        // live delegate that is already serving requests.
        final ConfiguredFilteringListMembershipFunction test =
            new ConfiguredFilteringListMembershipFunction(config);

        return test.validateConfiguration(config, error);
    }

    public BoardSwimlanesMembershipFunction(final Configuration config)
    {
        setConfiguration(config);
    }

    public final void setConfiguration(final Configuration config)
    {
        membership = new ConfiguredFilteringListMembershipFunction(config);
    }

    /**{@inheritDoc}*/
    @Override
    public final Configuration getConfiguration()
    {
        return membership.getConfiguration();
    }

    /**
     * A board entry is a member of the lists it owns. Any other entry
     * is handled by the configured membership function.
     */
    @Override
    public final Set<ListContext> getMemberOfEntryLists(ListType listType,
                                                        Entry member)
    {
        // Board entries are answered here and never reach the configured function, which would
        // otherwise judge them by their labels like any other card.
        if (SdkServiceUtil.checkRequiredEntryClass(member, "kanban_board")) {
            // the board entry is the default swimlane of its own lists
            return listType.getListsOwnedByEntry(member);
        }
        return membership.getMemberOfEntryLists(listType, member);
    }

    /**
     * Label changes on a board entry never change its list membership.
     */
    @Override
    public final ListChanges getMemberOfEntryListChanges(final ListType listType,
                                                         Entry entry,
                                                         Collection<? extends LabelName> addedLabelNames,
                                                         Collection<? extends LabelName> removedLabelNames)
    {
        // A board entry's membership comes from list ownership, not labels, so a label change on
        // it can never move it into or out of a list.
        if (SdkServiceUtil.checkRequiredEntryClass(entry, "kanban_board")) {
            return ListChanges.getInstanceForNoChanges();
        }
        return super.getMemberOfEntryListChanges(listType, entry, addedLabelNames, removedLabelNames);
    }


    /**
     * Swimlanes are never members of project lists.
     */
    @Override
    public final Set<ListContext> getMemberOfProjectLists(ListType listType,
                                                          Entry entry,
                                                          Project project)
    {
        return ImmutableSet.of();
    }

    /**
     * Swimlanes are never members of user lists.
     */
    @Override
    public final Set<ListContext> getMemberOfUserLists(ListType listType,
                                                       Entry entry,
                                                       User user)
    {
        return ImmutableSet.of();
    }

    /**
     * Members are the board entry first and then every entry of the configured list, wrapped
     * through the journal for the caller's request. An invalid board gives an empty set instead of
     * an exception.
     */
    @Override
    public final EntrySet getMembers(ListContext list, CJournalRequest journalRequest)
    {
        Context context = journalRequest.getContext();
        Board board = Board.getInstanceForBoardOwnedList(context, list);
        if (!board.isValid()) {
            // can't load the board
            Debug.logWarning("No board could be found for list " + list + ".");
            // The empty set is still bound to the caller's request, so callers get a normal result
            // rather than null.
            return SimpleEntrySet.createEmptyInstance(journalRequest);
        }

        return SimpleEntrySet.createInstance(journalRequest,
                                             context.getJournal()
                                             .wrapEntryIterator(getAllSwimlanes(list, journalRequest, board),
                                                                journalRequest));
    }

    /**
     * The board entry leads so that the default swimlane always sorts first, ahead of the
     * configured swimlanes.
     */
    private final EntryIterator getAllSwimlanes(final ListContext list,
                                                final CJournalRequest journalRequest,
                                                final Board board)
    {
        // the default swimlane comes first, followed by the real swimlanes
        return ConcatenatedEntryIterator.getEntryIterator(java.util.List.of(getDefaultSwimlanes(journalRequest, board),
                                                          getRealSwimlanes(list, journalRequest)));
    }

    /**
     * Returns the default swimlane, which is the board entry itself,
     * re-loaded through the given request.
     *
     * @param journalRequest a request
     * @param board the board
     */
    private final EntryIterator getDefaultSwimlanes(final CJournalRequest journalRequest,
                                                    final Board board)
    {
        // Scoped block so tempEntry cannot be used after boardEntry is assigned, except on the
        // fallback path.
        final Entry boardEntry;
        {
            final Entry tempEntry = board.getBoardEntry();
            try {
                // Re-loaded through the caller's request so the entry matches that request's view.
                // Any failure falls back to the entry the Board already holds, so the default
                // swimlane is never dropped.
                boardEntry = journalRequest.getContext()
                                           .getJournal()
                                           .getEntry(tempEntry.getTractionId(),
                                                     journalRequest);
            } catch (Exception e) {
                Debug.logWarning(Debug.lists, e, "Failed to re-load board entry for " + tempEntry);
                // keep existing
                return CollectionEntryIterator.getSingletonOrEmptyInstance(tempEntry);
            }
        }

        return CollectionEntryIterator.getSingletonOrEmptyInstance(boardEntry);
    }

    /**
     * The caller's result limit is meant for the whole board view. It is lifted here so no
     * configured swimlane is cut off; the caller's own request is left unchanged.
     */
    private final EntryIterator getRealSwimlanes(final ListContext list,
                                                 CJournalRequest journalRequest)
    {
        /*
         * Unlimited search.
         */
        if (journalRequest.getMaxResults() != Integer.MAX_VALUE) {
            // A child request is used rather than changing the caller's request, whose limit may
            // still matter to it.
            final JournalRequest normalSwimlanesJreq = journalRequest.createChildRequest();

            normalSwimlanesJreq.setMaxResults(Integer.MAX_VALUE);

            journalRequest = normalSwimlanesJreq;
        }


        return super.getMembers(list, journalRequest).getAllEntries();
    }

    /**
     * Board entries are taken out of both sets before the configured function runs. Re-adding this
     * board's own entry is a silent no-op, while adding another board, or removing any board,
     * throws MessageException. Any throw happens before super runs, so no partial change is made.
     */
    @Override
    public final void modifyMembers(final Context context,
                                    final ListContext list,
                                    final Set<? extends Entry> entriesToMembers,
                                    final Set<? extends Entry> entriesToNotMembers)
        throws AuthenticationException, SubmitException, AdminOperationException
    {
        final Board board = Board.getInstanceForBoardOwnedList(context, list);
        if (!board.isValid()) {
            throw new MessageException("No board entry associated with " + list + ".");
        }


        // Filter out board entries.
        final Set<Entry> filteredAdd = new LinkedHashSet<Entry>();

        // Insertion order of the adds is kept by the LinkedHashSet.
        for (Entry entry : entriesToMembers) {
            if (SdkServiceUtil.checkRequiredEntryClass(entry, "kanban_board")) {
                // Don't support adding a board entry to a list. But it is a no-op to add the
                // board's entry to the list, as long as it's a version of the same entry.
                if (!board.getBoardEntry().isVersionOfSameEntry(entry)) {
                    throw new MessageException("Can't add " + entry + " to " + list + ".");
                }
            } else {
                // Add.
                filteredAdd.add(entry);
            }
        }

        // Removing a board entry is not supported.
        for (Entry entry : entriesToNotMembers) {
            if (SdkServiceUtil.checkRequiredEntryClass(entry, "kanban_board")) {
                throw new MessageException("Can't remove " + entry + " from " + list + ".");
            }
        }

        // The removal set is passed on unchanged because the loop above has already rejected any
        // board entry in it.
        super.modifyMembers(context, list, filteredAdd, entriesToNotMembers);
    }
}
