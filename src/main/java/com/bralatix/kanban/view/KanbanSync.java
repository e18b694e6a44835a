/*
 * Keeps kanban data in step with entry events: on init, post, edit, reclassify and non-exact
 * about-to-be-erased events it evaluates one SDL template and writes its output to the context
 * writer. When the entry about to be erased is a swimlane or column, it reads that entry, its
 * board and the entries tagged with it through a clean journal request. It then queues a request
 * task holding only fqid numbers. The task later reloads those entries in its own context and
 * either strips the swimlane label from them or moves them into the board's start column. Each
 * stage of setup and execution returns quietly when a lookup finds nothing.
 */
package com.bralatix.kanban.view;

import com.bralatix.sdk.view.ViewAssembly;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.bralatix.kanban.Board;
import com.bralatix.kanban.Column;
import com.bralatix.kanban.KanbanUtil;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.admin.AdminOperationException;
import com.bralatix.sdk.edit.NewMultiReclassify;
import com.bralatix.sdk.edit.NewRecord;
import com.bralatix.sdk.edit.NewSingleReclassify;
import com.bralatix.sdk.edit.NoLabelChangesException;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.event.BeforeEraseEvent;
import com.bralatix.sdk.event.EditEvent;
import com.bralatix.sdk.event.InitEvent;
import com.bralatix.sdk.event.PostEvent;
import com.bralatix.sdk.event.ReclassifyEvent;
import com.bralatix.sdk.event.SimpleEventListener;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.util.RequestTask;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Keeps the kanban database in sync on entry events. The work of moving entries out of an about-to-be-erased swimlane or
 * column is performed later in a request task rather than in the listener itself.
 */
public final class KanbanSync extends SimpleEventListener {
	public KanbanSync(ViewAssembly assembly) {
		super(assembly);
	}

	
	/**
	 * The SDL template spec to be evaluated on various events so as to keep a database in sync.
	 */
	
	private static final String DB_SYNC_SDL_TEMPLATE_SPEC = "com.bralatix.kanban.sdl.db.sync";
	
	/**
	 * Removes the label of an erased swimlane from the entries that carried it, working from
	 * stored fqids because the task runs after the listener has returned.
	 */
	private static final class RemoveFromSwimlaneRequestTask implements RequestTask {
		
		private final long swimlaneEntryFqid;
		
		private final Set<Long> entriesInSwimlaneFqids;
		
		private RemoveFromSwimlaneRequestTask(final long swimlaneEntryFqid, final Set<Long> entriesInSwimlaneFqids) {
			this.swimlaneEntryFqid = swimlaneEntryFqid;
			// Guava's copyOf gives the task its own immutable set, so later changes to the
			// caller's set do not reach it; a null element would throw here.
			this.entriesInSwimlaneFqids = ImmutableSet.copyOf(entriesInSwimlaneFqids);
		}
		
		@Override
		public final void execute(final Context context) {
			// Each lookup returns early on null, so a swimlane, entry set or reclassification that
			// cannot be built leaves nothing submitted.
			final Entry swimlaneEntry = getSwimlaneEntry(context);
			
			if (swimlaneEntry == null) {
				return;
			}
			
			final EntryIterator entriesInSwimlane = getEntriesInSwimlane(context);
			
			if (entriesInSwimlane == null) {
				return;
			}
			
			final NewRecord reclassification = createReclassification(context, swimlaneEntry, entriesInSwimlane);
			
			if (reclassification == null) {
				return;
			}
			
			submit(swimlaneEntry, reclassification);
		}

		@Override
		public final void onError(final Exception error) {
			// no-op
		}

		@Override
		public final String getId() {
			return null;
		}
		
		private final Entry getSwimlaneEntry(final Context context) {
			return SdkServiceUtil.getEntryFromFqid(context, swimlaneEntryFqid);
		}
		
		private final EntryIterator getEntriesInSwimlane(final Context context) {
			return SdkServiceUtil.getEntriesFromFqids(context, entriesInSwimlaneFqids);
		}
		
		/**
		 * Picks the reclassification form from the count of entries found. With none it returns
		 * null; with exactly one it builds a single reclassify; with two or more it builds one
		 * multi reclassify on the swimlane's containing project. For example, fqids {7} give a
		 * single form, while {7, 8, 9} give a multi form with three targets. An
		 * AuthenticationException is logged and yields null, so execute submits nothing.
		 */
		private final NewRecord createReclassification(final Context context, final Entry swimlaneEntry, final EntryIterator entriesInSwimlane) {
			if (!entriesInSwimlane.hasNext()) {
				return null;
			}
			
			// The first entry is consumed here to test whether a second exists, so the multi
			// branch must add it as a target explicitly before the loop.
			final Entry first = entriesInSwimlane.nextEntry();
			
			if (entriesInSwimlane.hasNext()) {
				try {
					final NewMultiReclassify multi = context.getSdkFactory().createNewMultiReclassify(swimlaneEntry.getContainingProject());
					
					multi.addTarget(first.getTractionId());
					
					while (entriesInSwimlane.hasNext()) {
						multi.addTarget(entriesInSwimlane.next().getTractionId());
					}

					// The single form removes the label name at position 0.
					multi.removeLabel(swimlaneEntry.getLabelName());
					
					return multi;
				} catch (final AuthenticationException e) {
					Debug.logError(
							e,
							"Can't set up a multi reclassification to remove entries from deleted swimlane " + swimlaneEntry);
					
					return null;
				}
			} else {
				try {
					final NewSingleReclassify single = first.createNewSingleReclassify();
					// Position 0 is the first position of the entry's labels.
					single.remove(0, swimlaneEntry.getLabelName());
					
					return single;
				} catch (final AuthenticationException e) {
					Debug.logError(
							e,
							"Can't set up a single reclassification to remove an entry from the about-to-be-deleted swimlane " + swimlaneEntry);

					return null;
				}
			}
		}
		
		/**
		 * A NoLabelChangesException, which suggests the labels were already gone, is logged as a
		 * warning; any other SubmitException is logged as an error. Neither is rethrown, so the
		 * task ends normally either way.
		 */
		private final void submit(final Entry swimlaneEntry, final NewRecord reclassification) {
			try {
				reclassification.submit();
			} catch (final NoLabelChangesException e) {
				Debug.logWarning(Debug.event, e, "Already removed all entries from swimlane " + swimlaneEntry + "?");
			} catch (final SubmitException e) {
				Debug.logError(e, "Failed to remove entries from about-to-be-deleted swimlane " + swimlaneEntry);
			}
		}
	}
	
	/**
	 * Moves the entries of an erased column into the start column of its board. The board fqid is
	 * stored because the board must be found again after the column itself may be gone.
	 */
	private static final class RemoveFromColumnRequestTask implements RequestTask {
		
		private final long columnEntryFqid;
		
		private final long boardEntryFqid;
		
		private final Set<Long> entriesInColumnFqids;
		
		private RemoveFromColumnRequestTask(final long columnEntryFqid, final long boardEntryFqid, final Set<Long> entriesInColumnFqids) {
			this.columnEntryFqid = columnEntryFqid;
			this.boardEntryFqid = boardEntryFqid;
			this.entriesInColumnFqids = ImmutableSet.copyOf(entriesInColumnFqids);
		}
		
		@Override
		public final void execute(final Context context) {
			final Entry columnEntry = getColumnEntry(context);
			
			if (columnEntry == null) {
				return;
			}
			
			// Stops when the board entry is missing or the board it yields is not valid.
			final Board board = getBoard(context);
			
			if (board == null) {
				return;
			}
			
			final EntryIterator entriesInColumn = getEntriesInColumn(context);
			
			if (entriesInColumn == null) {
				return;
			}
			
			moveEntriesToStartColumn(context, columnEntry, board, entriesInColumn);
		}
		
		private final Entry getColumnEntry(final Context context) {
			return SdkServiceUtil.getEntryFromFqid(context, columnEntryFqid);
		}
		
		private final Board getBoard(final Context context) {
			final Entry boardEntry = SdkServiceUtil.getEntryFromFqid(context, boardEntryFqid);
			
			if (boardEntry == null) {
				return null;
			}
			
			final Board board = Board.getInstanceForBoardEntry(boardEntry);
			
			if (!board.isValid()) {
				return null;
			}
			
			return board;
		}
		
		private final EntryIterator getEntriesInColumn(final Context context) {
			return SdkServiceUtil.getEntriesFromFqids(context, entriesInColumnFqids);
		}
		
		private void moveEntriesToStartColumn(
				final Context context,
				final Entry columnEntry,
				final Board board,
				final EntryIterator entriesInColumn) {
			// The start column's list context is taken from the reloaded board entry, not from the
			// erased column.
			final ListContext startColumn = KanbanUtil.startColumnListType().createListContext(board.getBoardEntry());
			
			try {
				// copyOf drains the entry iterator into a set that is passed with an empty second
				// set. Authentication, submit and admin failures are logged and not rethrown.
				startColumn.getType().modifyMembers(context, startColumn, ImmutableSet.copyOf(entriesInColumn), ImmutableSet.of());
			} catch (final AuthenticationException | SubmitException | AdminOperationException e) {
				Debug.logError(
						e,
						"Failed to move entries to start column from about-to-be-deleted column " + columnEntry);
			}
		}
		
		@Override
		public void onError(final Exception error) {
			// no-op
		}

		@Override
		public String getId() {
			return null;
		}
	}

	@Override
	public final void init(final InitEvent event) {
		doDbSync();
	}
	
	@Override
	public final void entryPosted(final PostEvent event) {
		doDbSync();
	}

	@Override
	public final void entryEdited(final EditEvent event) {
		doDbSync();
	}
	
	@Override
	public final void entryAboutToBeErased(final BeforeEraseEvent event) {
		// An exact erase event returns before both the template sync and the move setup.
		if (event.isExact()) {
			return;
		}
			
		// The sync runs before the move setup; the setup only queues a task, so the move happens
		// after this event handler has finished.
		doDbSync();
		setUpMoveOutOfSwimlanesOrColumns(event);
	}
	
	@Override
	public final void entriesReclassified(final ReclassifyEvent event) {
		doDbSync();
	}
	
	/**
	 * Shared by every handled event; an IOException while writing the template output is logged as
	 * a warning and not rethrown.
	 */
	private final void doDbSync() {
		try {
			context.getSdlFactory().createSdlEvaluator(context, DB_SYNC_SDL_TEMPLATE_SPEC).eval(context.getWriter());
		} catch (final IOException e) {
			Debug.logWarning(Debug.event, e, "Failed to write response?");
		}
	}
	
	/**
	 * An entry is about to be erased that needs to be removed from any swimlanes or moved out of any columns.
	 * The entry is read through the journal since it is about to be erased.
	 *
	 * @param event the entry about-to-be-erased event
	 */
	
	private final void setUpMoveOutOfSwimlanesOrColumns(final BeforeEraseEvent event) {
		final Entry entry = event.getTarget(context.createCleanJournalRequest());
		
		if (entry == null) {
			return;
		}
		
		// Only swimlane and column entries queue a task; any other class is ignored, since there
		// is no default case.
		switch (entry.getEntryClass().getName()) {
			case "kanban_swimlane":
				setUpMoveOutOfSwimlane(entry);
				break;
			case "kanban_column":
				setUpMoveToStartColumn(entry);
				break;
		}
	}
	
	/**
	 * Finds the swimlane's board through its kanban_board entry tags and uses only the first one.
	 * The board here is only checked for validity before a task is queued.
	 */
	private final void setUpMoveOutOfSwimlane(final Entry swimlaneEntry) {
		final EntryIterator boardEntries =
				SdkServiceUtil.getEntriesFromEntryTags(
						swimlaneEntry,
						context.createCleanJournalRequest(),
						ImmutableSet.of("kanban_board"),
						ImmutableSet.of("kanban_board"));
		
		if (!boardEntries.hasNext()) {
			return;
		}
		
		final Board board = Board.createInstance(boardEntries.next());
		
		if (!board.isValid()) {
			return;
		}
		
		// The entries tagged with the swimlane are read through a clean journal request, like the
		// swimlane; if there are none, no task is queued.
		final EntryIterator entriesInSwimlane = SdkServiceUtil.getEntryTaggedEntries(swimlaneEntry, context.createCleanJournalRequest(), null);
		
		if (!entriesInSwimlane.hasNext()) {
			return;
		}
		
		// The swimlane is stored by its traction id's fqid, while tagged entries are stored by
		// their original id's fqid. Collecting to a set drops duplicate fqids.
		final RemoveFromSwimlaneRequestTask task =
				new RemoveFromSwimlaneRequestTask(
						swimlaneEntry.getTractionId().getFqid(),
						entriesInSwimlane
								.stream()
								.map(Entry::getOriginalId)
								.map(TractionId::getFqid)
								.collect(Collectors.toSet()));
		
		context.getServer().enqueueRequestTask(context, task, ImmutableMap.of(), false);
	}
	
	private final void setUpMoveToStartColumn(final Entry columnEntry) {
		final EntryIterator boardEntries =
				SdkServiceUtil.getEntriesFromEntryTags(
						columnEntry,
						context.createCleanJournalRequest(),
						ImmutableSet.of("kanban_board"),
						ImmutableSet.of("kanban_board"));
		
		if (!boardEntries.hasNext()) {
			return;
		}
		
		final Board board = Board.createInstance(boardEntries.next());
		
		if (!board.isValid()) {
			return;
		}
		
		// Columns are keyed by traction id; a column entry that is not among the board's columns
		// gets no task.
		final Column column = board.getColumns().get(columnEntry.getTractionId());
		
		if (column == null) {
			return;
		}
		
		final EntryIterator entriesInColumn = SdkServiceUtil.getEntryTaggedEntries(columnEntry, context.createCleanJournalRequest(), null);
		
		if (!entriesInColumn.hasNext()) {
			return;
		}
		
		// The board fqid comes from the board's own entry, so the task can rebuild the board and
		// find its start column.
		final RemoveFromColumnRequestTask task =
				new RemoveFromColumnRequestTask(
						columnEntry.getTractionId().getFqid(),
						board.getBoardEntry().getTractionId().getFqid(),
						entriesInColumn
								.stream()
								.map(Entry::getOriginalId)
								.map(TractionId::getFqid)
								.collect(Collectors.toSet()));
		
		context.getServer().enqueueRequestTask(context, task, ImmutableMap.of(), false);
	}
}
