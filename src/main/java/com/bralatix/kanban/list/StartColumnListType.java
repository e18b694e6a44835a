/*
 * Defines the list of entries in a Kanban board's Start column, meaning entries that carry a
 * board's label but none of that board's column labels. The shared MEMBERSHIP function hands each
 * step to a static helper: working out which boards' Start lists an entry joined or left after a
 * label change, which labels to add or remove to move an entry in or out, and which Start lists it
 * belongs to now. The three membership queries each start from a clean journal request and attach
 * a per-board predicate that decides the Start-column case for each candidate board entry.
 */
package com.bralatix.kanban.list;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.kanban.Board;
import com.bralatix.kanban.GroupedEntryLabelNames;
import com.bralatix.kanban.GroupedEntryLabelNamesByStatus;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionId;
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

import java.io.PrintWriter;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * List type representing the items in a Kanban board's Start column.
 */
public final class StartColumnListType extends EntryPropertiesListType
{
	public StartColumnListType(Configuration config) {
		super(config);
	}

	/**
	 * Returned for every configuration by getConfiguredListMembershipFunction, so all instances of
	 * this list type share this one membership function.
	 */
	public static final ListMembershipFunction MEMBERSHIP = new AbstractBoardScopedColumnItemsListMembershipFunction() {

		@Override
		protected final Set<ListContext> getAddedToLists(
				Context cx, ListType listType, GroupedEntryLabelNamesByStatus labels) {

			return StartColumnListType.getAddedToLists(
					cx, listType, labels);
		}

		@Override
		protected final Set<ListContext> getRemovedFromLists(
				Context cx, ListType listType, GroupedEntryLabelNamesByStatus labels) {

			return StartColumnListType.getRemovedFromLists(
					cx, listType, labels);
		}

		@Override
		protected final boolean modifyJournalRequestForGetMembers(
				ListContext listCx, JournalRequest journalReq, Board kanbanObj) {

			return kanbanObj.modifyJournalRequestForGetStartColumnMembers(
					journalReq);
		}

		@Override
		protected final Function<CJournalRequest, EntryIterator> getMembersProvider(
				ListContext listCx, Context cx, Board kanbanObj) {

			return kanbanObj.getAssociatedEntriesProvider();
		}

		@Override
		protected final LabelChanges getChangesForAdd(
				Entry entry, ListContext listCx, Board kanbanObj, GroupedEntryLabelNames labels) {

			return StartColumnListType.getChangesForAdd(
					kanbanObj, labels);
		}

		@Override
		protected final LabelChanges getChangesForRemove(
				Entry entry, ListContext listCx, Board kanbanObj, GroupedEntryLabelNames labels) {

			return StartColumnListType.getChangesForRemove(
					kanbanObj, labels);
		}

		// Current membership: an entry with no board labels is in no Start list; otherwise every
		// board it is on, minus boards where it also sits in a column.
		protected final Set<ListContext> getMemberOfEntryListsImpl(
				ListType type, Entry entry) {

			GroupedEntryLabelNames labels = GroupedEntryLabelNames.createInstance(entry);

			if (!labels.hasBoards()) {

				return ImmutableSet.of();
			}

			JournalRequest journalReq =
					entry.getContext()
							.createCleanJournalRequest();

			journalReq.setCustomFilter(
					getFilterForCurrentListsQuery(labels));

			return OrderedListUtil.createListsFromEntries(
					labels.getBoardEntries(journalReq),
					type);
		}
	};

	/**
	 * Newly joined Start lists are found only among boards the entry is on now, so an entry left
	 * with no boards returns an empty set without running a query.
	 */
	@VisibleForTesting
	static final Set<ListContext> getAddedToLists(
			Context context, ListType type, GroupedEntryLabelNamesByStatus labels) {

		if (!labels.getCurrent().hasBoards()) {

			return ImmutableSet.of();
		}

		JournalRequest journalReq =
				context.createCleanJournalRequest();

		journalReq.setCustomFilter(
				getFilterForAddedToListsQuery(labels));

		return OrderedListUtil.createListsFromEntries(
				labels.getCurrent().getBoardEntries(journalReq),
				type);
	}

	@VisibleForTesting
	static final Set<ListContext> getRemovedFromLists(
			Context context, ListType type, GroupedEntryLabelNamesByStatus labels) {

		// Both the current and removed board sets can hold boards the entry just left, so the
		// query runs if either is non-empty and scans both through one iterator.
		if (labels.getCurrent().hasBoards() ||
				labels.getRemoved().hasBoards()) {

			JournalRequest journalReq =
					context.createCleanJournalRequest();

			journalReq.setCustomFilter(
					getFilterForRemovedFromListsQuery(labels));

			return OrderedListUtil.createListsFromEntries(
					ConcatenatedEntryIterator.getSimplifiedEntryIterator(
							new TractionIterator[] {
									labels.getCurrent().getBoardEntries(journalReq),
									labels.getRemoved().getBoardEntries(journalReq) }),
					type);
		}

		return ImmutableSet.of();
	}

	/**
	 * Moving into Start strips every column and swimlane label of this board that the entry
	 * carries, while labels from other boards stay. The board label is added only when missing, so
	 * an entry already on the board gets removals only.
	 */
	@VisibleForTesting
	static final LabelChanges getChangesForAdd(
			Board board, GroupedEntryLabelNames labels) {

		ImmutableSet.Builder<LabelName> removeLabelNames =
				ImmutableSet.builder();

		Set<LabelName> columnTags =
				labels.getColumnLabelNames();

		// Null column or swimlane label sets are skipped, so nothing is removed for them.
		if (columnTags != null) {

			removeLabelNames.addAll(
					Sets.intersection(
							board.getColumns().getEntryLabels(),
							columnTags));
		}

		Set<LabelName> swimlaneTags =
				labels.getSwimlaneLabelNames();

		if (swimlaneTags != null) {

			removeLabelNames.addAll(
					Sets.intersection(
							board.getSwimlanes().getEntryLabels(),
							swimlaneTags));
		}

		LabelName boardEntryLabel =
				board.getBoardEntry().getLabelName();

		// Entry already on the board: adding the board label again would be a duplicate, so the
		// add set is left empty.
		if (labels.getBoardLabelNames().contains(boardEntryLabel)) {

			return AllowedLabelChanges.getInstance(
					ImmutableSet.of(),
					removeLabelNames.build());
		}

		return AllowedLabelChanges.getInstance(
				ImmutableSet.of(boardEntryLabel),
				removeLabelNames.build());
	}

	/**
	 * Leaving Start removes the board label only if the entry is on the board and in none of its
	 * columns. An entry off the board, or already in a column, is not in Start, so no change is
	 * made.
	 */
	@VisibleForTesting
	static final LabelChanges getChangesForRemove(
			Board board, GroupedEntryLabelNames labels)
	{
		LabelName boardEntryLabel =
				board.getBoardEntry().getLabelName();

		if (!labels.getBoardLabelNames().contains(boardEntryLabel)) {

			return AllowedLabelChanges.getNoOpInstance();
		}

		Set<LabelName> columnTags =
				labels.getColumnLabelNames();

		if (!columnTags.isEmpty() &&
				!Sets.intersection(
						board.getColumns().getEntryLabels(),
						columnTags).isEmpty()) {

			return AllowedLabelChanges.getNoOpInstance();
		}

		return AllowedLabelChanges.getInstance(
				ImmutableSet.of(),
				ImmutableSet.of(boardEntryLabel));
	}

	// Accepts boards on which the entry is in none of the board's columns.
	private static final Predicate<Entry> getFilterForCurrentListsQuery(
			GroupedEntryLabelNames labels) {

		// The board is rebuilt from each candidate board entry so its own column labels can be
		// tested against the entry's column labels.
		return boardEntry -> {

			Board board =
					Board.getInstanceForBoardEntry(boardEntry);

			Set<LabelName> columnTags =
					labels.getColumnLabelNames();

			return Sets.intersection(
					board.getColumns().getEntryLabels(),
					columnTags).isEmpty();
		};
	}

	// Accepts boards whose Start column the entry has just entered, either by
	// being added to the board or by leaving its last column there.
	private static final Predicate<Entry> getFilterForAddedToListsQuery(
			GroupedEntryLabelNamesByStatus labels) {

		return boardEntry -> {

			Board board =
					Board.getInstanceForBoardEntry(boardEntry);

			// Board just added: the entry joins Start unless its current column ids already place
			// it in one of this board's columns.
			if (labels.hasAddedBoard(
					boardEntry.getTractionId())) {

				return !board.getColumns().hasAny(
						labels.getCurrent().getColumnEntryIds());

			} else {

				// Board unchanged: the entry joins Start only if it lost a column on this board,
				// either removed or erased, and now has no column there. For example, moving a
				// card out of its only column "Doing" lands it in Start.
				if ((labels.getRemovedColumnId(board) != null) ||
						board.hadErasedColumn(
								boardEntry.getContext(),
								labels.getRemoved().getColumnEntryIds())) {

					return !board.getColumns().hasAny(
							labels.getCurrent().getColumnEntryIds());
				}

				return false;
			}
		};
	}

	// Accepts boards whose Start column the entry has just left, either by
	// being removed from the board or by moving into one of its columns.
	private static final Predicate<Entry> getFilterForRemovedFromListsQuery(
			GroupedEntryLabelNamesByStatus labels) {

		return boardEntry -> {

			TractionId boardEntryId =
					boardEntry.getTractionId();

			// Board removed: the entry was in Start only if it had no column there, counting
			// columns it still has or just lost.
			if (labels.hasRemovedBoard(boardEntryId)) {

				return !labels.hasAnyColumnCurrentOrRemoved(
						Board.getInstanceForBoardEntry(boardEntry));

			} else if (labels.hasAddedBoard(boardEntryId)) {

				// Board just added: the entry was not on it before, so it cannot have left its
				// Start column.
				return false;

			} else {

				Board board =
						Board.getInstanceForBoardEntry(boardEntry);

				TractionId addedColumnId =
						labels.getAddedColumnId(board);

				// Board unchanged: the entry left Start only if it just gained a column here and
				// had no other column on this board before. With no added column its Start status
				// is unchanged.
				if (addedColumnId != null) {

					return !labels.hasAnyColumnCurrentOrRemovedExceptJustAdded(
							board,
							addedColumnId);

				} else {

					return false;
				}
			}
		};
	}

	protected final boolean hasListMembershipFunction(
			Configuration config, PrintWriter errors) {

		return true;
	}

	protected final ListMembershipFunction getConfiguredListMembershipFunction(
			Configuration config) {

		return MEMBERSHIP;
	}

	/**
	 * Only owners whose custom type is exactly "kanban_board" may own this list; null or any other
	 * value is rejected.
	 */
	protected final boolean isEligibleOwnerType(
			String customType) {

		if ("kanban_board".equals(customType)) {

			return true;
		}

		return false;
	}
}
