/*
 * Defines lists for the cells of a Kanban board, each one swimlane crossed with one column,
 * identified by a list id of the form swimlaneFqid_columnFqid. Most cell-specific work goes to
 * SwimlaneAndColumn, which the membership function rebuilds from a list context to fetch members,
 * compute label changes and check modify rights. It also lists cells the entry belongs to now or
 * just joined or left. The type also builds and parses those ids: it derives order property names
 * from them and creates a cell list for each normal board column owned by a swimlane entry.
 */
package com.bralatix.kanban.list;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.bralatix.kanban.GroupedEntryLabelNames;
import com.bralatix.kanban.GroupedEntryLabelNamesByStatus;
import com.bralatix.kanban.KanbanUtil;
import com.bralatix.kanban.SwimlaneAndColumn;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DraftNotVisibleException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.edit.LabelChanges;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.list.EntryPropertiesListType;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.list.ListMembershipFunction;
import com.bralatix.sdk.list.ListType;
import com.bralatix.sdk.util.StringUtil;

import java.io.PrintWriter;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * List type representing the items in a swimlane/column cell on a Kanban
 * board.
 */
public final class SwimlaneColumnListType extends EntryPropertiesListType
{
	public SwimlaneColumnListType(Configuration config) {
		super(config);
	}

	/**
	 * Only reachable through getConfiguredListMembershipFunction, which returns it for every
	 * configuration.
	 */
	private static final ListMembershipFunction MEMBERSHIP =
			new AbstractColumnItemsListMembershipFunction<SwimlaneAndColumn>() {

		@Override
		protected final Set<ListContext> getAddedToLists(
				Context context, ListType listType,
				GroupedEntryLabelNamesByStatus labels) {

			return SwimlaneColumnListType.getAddedToLists(
					context, listType, labels);
		}

		@Override
		protected final Set<ListContext> getRemovedFromLists(
				Context context, ListType listType,
				GroupedEntryLabelNamesByStatus labels) {

			return SwimlaneColumnListType.getRemovedFromLists(
					context, listType, labels);
		}

		@Override
		protected final boolean modifyJournalRequestForGetMembers(
				ListContext listCx, JournalRequest journalReq,
				SwimlaneAndColumn kanbanObj) {

			if (kanbanObj.modifyJournalRequestForGetSwimlaneColumnMembers(
					journalReq)) {

				return true;
			}

			return false;
		}

		@Override
		protected final Function<CJournalRequest, EntryIterator> getMembersProvider(
				ListContext listCx, Context cx, SwimlaneAndColumn kanbanObj) {

			return kanbanObj.getMembersProvider();
		}

		@Override
		protected final LabelChanges getChangesForAdd(
				Entry entry, ListContext listCx, SwimlaneAndColumn kanbanObj,
				GroupedEntryLabelNames labels) {

			return kanbanObj.getChangesForAdd(entry.getContext(), labels);
		}

		@Override
		protected final LabelChanges getChangesForRemove(
				Entry entry, ListContext listCx, SwimlaneAndColumn kanbanObj,
				GroupedEntryLabelNames labels) {

			return kanbanObj.getChangesForRemove(entry.getContext(), labels);
		}

		// Current membership is every cell SwimlaneAndColumn finds for the entry; the set drops
		// duplicate list contexts.
		protected final Set<ListContext> getMemberOfEntryListsImpl(
				ListType type, Entry entry) {

			Context context = entry.getContext();

			return SwimlaneAndColumn.getAll(entry)
					.stream()
					.map(result -> result.createListContext(type, context))
					.collect(Collectors.toSet());
		}

		@Override
		protected final boolean checkModifyMembersForKanbanObjectQ(
				Context context, SwimlaneAndColumn kanbanObj) {

			return kanbanObj.checkModifyMembersQ(context);
		}

		@Override
		protected final void checkModifyMembersForKanbanObjectX(
				Context context, ListContext listCx,
				SwimlaneAndColumn kanbanObj) throws AuthenticationException {

			kanbanObj.checkModifyMembersX(context);
		}

		@Override
		protected final SwimlaneAndColumn getKanbanObject(
				Context context, ListContext listCx) {

			return SwimlaneAndColumn.getInstance(listCx, context);
		}
	};

	/**
	 * Cells whose list context comes back null are dropped, so the result holds only real lists.
	 */
	@VisibleForTesting
	static final Set<ListContext> getAddedToLists(
			Context context, ListType type, GroupedEntryLabelNamesByStatus labels) {

		return SwimlaneAndColumn.getAdded(context, labels)
				.stream()
				.map(s -> s.createListContext(type, context))
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());
	}

	@VisibleForTesting
	static final Set<ListContext> getRemovedFromLists(
			Context context, ListType type, GroupedEntryLabelNamesByStatus labels) {

		return SwimlaneAndColumn.getRemoved(context, labels)
				.stream()
				.map(s -> s.createListContext(type, context))
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());
	}

	/**
	 * Id "12_34" gives the base order property name followed by "_34", taken from the column part.
	 * Blank ids, ids without exactly one underscore, and ids whose parts are not candidate FQIDs
	 * throw IllegalArgumentException.
	 */
	public final String getOrderPropertyName(String id) {

		StringUtil.checkNotBlankX(id, "list ID");

		String[] subIds = id.split("_");

		if (subIds.length != 2) {

			throw new IllegalArgumentException(
					"Expecting ID formatted [FQID]_[FQID]");
		}

		Long first =
				STRING_TO_CANDIDATE_FQID.apply(subIds[0]);

		Long second =
				STRING_TO_CANDIDATE_FQID.apply(subIds[1]);

		if ((first == null) ||
				(second == null)) {

			throw new IllegalArgumentException(
					"Expecting ID formatted [FQID]_[FQID]");
		}

		// Only the second, column part goes into the name, so cells in the same column but
		// different swimlanes map to the same order property.
		return getOrderBasePropertyName() + "_" + second;
	}

	@Override
	public final String getDisplayName(
			Context context, ListContext listCx) {

		SwimlaneAndColumn result =
				SwimlaneAndColumn.getInstance(listCx, context);

		// When the list context does not resolve to a valid cell, the generic name is shown with
		// the resolver's error message appended.
		if (result.isValid()) {

			return "Contents of Column " +
					result.getColumnEntry() +
					" in Swimlane " +
					result.getSwimlaneEntry();
		}

		return super.getDisplayName(context, listCx) +
				" (" +
				result.getErrorMessage() +
				")";
	}

	/**
	 * The entry is treated as the swimlane: it owns one cell list for each normal column of the
	 * board the entry belongs to.
	 */
	@Override
	public final Set<ListContext> getListsOwnedByEntry(
			Entry entry) {

		Objects.requireNonNull(entry, "Entry");
		if (canBeOwnedByEntry(entry)) {

			return KanbanUtil.getNormalBoardColumns(
					KanbanUtil.getBoard(entry))
					.stream()
					.map(listContextCreator(entry))
					.collect(Collectors.toSet());
		}
		return ImmutableSet.of();
	}

	/**
	 * Resolves the label's traction id to its entry and then uses the entry-based overload.
	 */
	public final Set<ListContext> getListsOwnedByEntry(
			Context context, LabelName entryTagLabelName) {

		Objects.requireNonNull(context, "Context");
		Objects.requireNonNull(entryTagLabelName, "LabelName");

		if (canBeOwnedByEntry(context, entryTagLabelName)) {

			Entry swimlane;
			try {

				swimlane =
						context.getJournal()
								.getEntry(
										entryTagLabelName.getTractionId(),
										context.createCleanJournalRequest());

			} catch (AuthenticationException |
					DraftNotVisibleException e) {

				// An entry the caller may not read, or an unreadable draft, owns no visible lists,
				// so an empty set is returned rather than an error.
				return ImmutableSet.of();
				
			} catch (JournalException e) {
	
				// Any other journal failure is rethrown unchecked so callers need not declare
				// JournalException.
				throw TractionRuntimeException.fromException(e);
			}
			return getListsOwnedByEntry(swimlane);
		}
		return ImmutableSet.of();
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
	 * The id's swimlane-first order must match getOrderPropertyName, which reads the column from
	 * the second part.
	 */
	public final ListContext createListContext(
			Entry swimlane, Entry column) {

		return swimlane.getContext().getSdkFactory()
				.createListContext(this,
						swimlane.getTractionId().getFqid() + "_" + column.getTractionId().getFqid());
	}

	private final Function<Entry, ListContext> listContextCreator(
			Entry swimlane) {

		return column -> {

			return createListContext(swimlane, column);
		};
	}

}
