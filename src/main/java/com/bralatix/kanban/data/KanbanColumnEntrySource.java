/*
 * Entry source for kanban column forms that can stop a board from getting a second end or archive
 * column when a new column entry is created. At construction the nested creator reads the board
 * entry ID and the column type from the form's default properties, then loads and validates the
 * board. It returns either null (for edits and normal columns) or a creator tied to that board and
 * type. getSubmitStrategy then wraps the base submit strategy in LockedSubmitStrategy. That
 * wrapper runs submits one at a time per board and column type through a striped lock, and it
 * refuses the submit if the board already has such a column.
 */
package com.bralatix.kanban.data;

import com.google.common.util.concurrent.Striped;
import com.bralatix.kanban.Board;
import com.bralatix.kanban.ColumnType;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DraftNotVisibleException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.RequestTimeoutException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.props.GetProperty;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import tsi.sdk.data.AbstractEntrySource;
import tsi.sdk.data.EntrySource;
import tsi.sdk.data.entry.EntrySourceOperation;
import tsi.sdk.data.entry.SubmitStrategy;

public final class KanbanColumnEntrySource extends EntrySource {
	/**
	 * Form property keys: the board's entry ID is read as a long from the "default" namespace, and
	 * the column type is read as a string that is matched against ColumnType.
	 */
	public static final String FORM_PROP_NAME_KANBAN_BOARD_FQID = "kanban_board";
	public static final String FORM_PROP_NAME_COLUMN_TYPE = "column_type";

	/**
	 * Decides once per source whether new entries need the single-column guard, and holds the
	 * board and column type that the guard checks.
	 */
	private static final class NewColumnSubmitStrategyCreator {
		public static final NewColumnSubmitStrategyCreator get(Context context, AbstractEntrySource.Parameters params, GetProperty formProps)
				throws AuthenticationException {

			EntrySourceOperation operation = params.getOperation();
			// Edits never get the guard, so the source keeps its plain submit strategy.
			if (operation.getType().isEdit()) return null;

			// When the property is missing, Long.MIN_VALUE is passed to createTractionId like any
			// other value, and the resulting ID goes through the isValid check below.
			TractionId boardEntryId = context.getSdkFactory().createTractionId(
						formProps.getNamespace("default").getLongProperty(FORM_PROP_NAME_KANBAN_BOARD_FQID, Long.MIN_VALUE));

			if (!boardEntryId.isValid()) throw new MessageException("Missing or invalid board entry.");

			Entry boardEntry;
			// A draft the clean request can't see becomes a message error, an out-of-range ID
			// becomes a message naming that ID, and any other journal failure becomes a runtime
			// exception.
			try {
				boardEntry = context.getJournal().getEntry(boardEntryId, context.createCleanJournalRequest());
			} catch (DraftNotVisibleException e) {
				throw new MessageException(e);
			} catch (EntryOutOfRangeException e) {
				throw new MessageException("Invalid board entry ID " + boardEntryId + ".");
			} catch (JournalException e) {
				throw TractionRuntimeException.fromException(e);
			}

			Board board = Board.getInstanceForBoardEntry(boardEntry);
			if (!board.isValid()) throw new MessageException(boardEntry.getTractionId() + " does not appear to be a board entry.");

			// The fallback is NONE, which is reported as a configuration error; NORMAL returns
			// null, so normal columns are submitted with no lock and no existence check.
			ColumnType colType = ObjectsUtil.enumFromString(ColumnType.class, formProps.getProperty(FORM_PROP_NAME_COLUMN_TYPE), ColumnType.NONE);
			switch (colType) {
				case NORMAL:
					return null;
				case END:
					return new NewColumnSubmitStrategyCreator(board, ColumnType.END);
				case ARCHIVE:
					return new NewColumnSubmitStrategyCreator(board, ColumnType.ARCHIVE);
				case NONE:
					throw new ConfigurationException("No column type specified.");
				default:
					throw new ConfigurationException("Can't create an entry of column type " + colType + ".");
			}
		}

		private final Board board;
		private final ColumnType colType;

		private NewColumnSubmitStrategyCreator(Board board, ColumnType colType) {
			this.board = board;
			this.colType = colType;
		}

		/**
		 * Wraps whatever strategy the base class chose for this submit in a new locked wrapper.
		 */
		public final SubmitStrategy getStrategy(SubmitStrategy strategy) {
			return new LockedSubmitStrategy(strategy, board, colType);
		}
	}

	/**
	 * Submit wrapper that holds a lock around the existence check and the submit together, so
	 * concurrent creations of the same column type for one board are checked and submitted one
	 * after another.
	 */
	private static final class LockedSubmitStrategy implements SubmitStrategy {
		/**
		 * Guava striped lock with 4 stripes, created lazily and held weakly; keys hash to a
		 * stripe, so unrelated boards or types can share a lock and wait on each other.
		 */
		private static final Striped<Lock> LOCKS = Striped.lazyWeakLock(4);

		private final SubmitStrategy strategy;
		private final Board board;
		private final ColumnType colType;

		public LockedSubmitStrategy(SubmitStrategy strategy, Board board, ColumnType colType) {
			this.strategy = strategy;
			this.board = board;
			this.colType = colType;
		}

		@Override
		public final void submit(NewContentEntry newEntry) throws AuthenticationException, SubmitException {
			// The key is the board entry's fqid, an underscore and the type name, such as END or
			// ARCHIVE.
			Lock lock = LOCKS.get(getKey());

			try {
				// Waits at most 5 seconds; a timeout or an interrupt is reported as
				// RequestTimeoutException and nothing is submitted.
				if (!lock.tryLock(5000, TimeUnit.MILLISECONDS)) {
					throw new RequestTimeoutException();
				}
			} catch (InterruptedException e) {
				throw new RequestTimeoutException();
			}

			// The finally block runs only once tryLock has succeeded, so each unlock matches
			// exactly one acquired lock.
			try {
				// An existing column of this type stops the submit with the lowercased type name,
				// for example "The archive column already exists for this board."
				if (board.getColumns().has(colType)) {
					throw new MessageException("The " + colType.name().toLowerCase() + " column already exists for this board.");
				} else {
					strategy.submit(newEntry);
				}
			} finally {
				lock.unlock();
			}
		}

		private final String getKey() {
			return board.getBoardEntry().getTractionId().getFqid() + "_" + colType.name();
		}
	}

	/**
	 * Null when no guard applies; otherwise it is used for every submit this source makes.
	 */
	private final NewColumnSubmitStrategyCreator newColSubmit;

	public KanbanColumnEntrySource(Context context, Configuration sourceFactoryConfig, FormDefinition definition,
									GetProperty formSourceConfig, AbstractEntrySource.Parameters params) throws AuthenticationException {

		super(context, sourceFactoryConfig, definition, formSourceConfig, params);
		// The board ID and column type come from the form definition's own properties, read-only,
		// rather than from the form source config handed to super.
		newColSubmit = NewColumnSubmitStrategyCreator.get(context, params, definition.getFormProperties().toReadOnly());
	}

	@Override
	protected final SubmitStrategy getSubmitStrategy(NewContentEntry newEntry, GetProperty newEntryProperties) {
		final SubmitStrategy strategy = super.getSubmitStrategy(newEntry, newEntryProperties);
		// A null creator leaves the base strategy unchanged.
		return newColSubmit == null ? strategy : newColSubmit.getStrategy(strategy);
	}

}
