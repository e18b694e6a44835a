/*
 * Form source for Kanban board entries that adds two behaviors to the standard entry source. When
 * a board is created from an existing template, getRelatedEntryCopySource supplies a copy
 * operation that duplicates the template's labeled column and swimlane entries onto the new board,
 * strips entry-ordering properties from the copies, and rewrites the board's swimlane and column
 * order lists to the copied ids. After a successful submission that is not an edit,
 * onSuccessfulSubmission adds an end and an archive column when the board lacks them, unless the
 * server setting "kanban_board_auto_create_optional_columns" is false.
 */
package com.bralatix.kanban.data;

import com.google.common.collect.ImmutableSet;
import com.bralatix.kanban.Board;
import com.bralatix.kanban.ColumnType;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.sdk.edit.AbstractRelatedEntryCopyOperation;
import core.traction.sdk.edit.RelatedEntryCopyOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.data.AbstractEntrySource;
import tsi.sdk.data.EntrySource;

public final class KanbanBoardEntrySource extends EntrySource {

	/**
	 * Copies the entries that carry the template board's label. The request it receives comes from
	 * createRelatedEntryCopyOperation, which limits results to column and swimlane index types.
	 */
	private static final class BoardColumnAndSwimlaneCopyOperation extends AbstractRelatedEntryCopyOperation {

		private final Board templateBoard;

		private BoardColumnAndSwimlaneCopyOperation(CJournalRequest jrequest, Entry boardTemplateEntry, Entry newEntry) {
			super(jrequest, boardTemplateEntry, newEntry);

			this.templateBoard = Board.getInstanceForBoardEntry(boardTemplateEntry);
		}

		@Override
		public EntryIterator getRelatedEntriesToCopy(Entry boardEntry) {
			// Related entries are found through the board's label; the request's index-type search
			// narrows them to columns and swimlanes.
			return boardEntry.getContext().getJournal().getLabeledEntries(boardEntry.getLabelName(),
					getJournalRequest());
		}

		/**
		 * Drops entry-ordering properties from each copy so the new board starts without the
		 * template's orderings: the board's start column order, every swimlane property starting
		 * with "kanban_column_entries_order_", and the column's default swimlane order. Copies of
		 * other classes are left untouched.
		 */
		@Override
		public void modify(NewEntry copy) {
			GetPutProperty entryProps = copy.getProperties();
			switch (copy.getEntryClass().getName()) {
			case "kanban_board": {
				entryProps.removeProperty("kanban_start_column_entries_order");

				break;
			}
			case "kanban_swimlane": {
				// Every property with the prefix is removed, so a swimlane holding one order
				// property per column loses all of them.
				for (String propName : entryProps.getPropertyNames()) {
					if (StringUtils.startsWith(propName, "kanban_column_entries_order_"))
						entryProps.removeProperty(propName);
				}

				break;
			}
			case "kanban_column": {
				entryProps.removeProperty("kanban_default_swimlane_column_entries_order");

				break;
			}
			}
		}

		@Override
		public boolean modifyEdit(NewEdit edit, Map<TractionId, TractionId> existingId2copyId) {
			switch (edit.getEntryClass().getName()) {
				case "kanban_board":
					return fixBoardOwnedListOrder(edit, existingId2copyId);

				default:
					return false;
			}
		}

		@Override
		public void onSuccess(Entry sourceEntry, TractionId newEntryId) {
		}

		@Override
		public void onFailure(Entry sourceEntry, Exception error) {
			Debug.logWarning(Debug.forms, error, "Failed to copy " + sourceEntry);
		}

		private final boolean fixBoardOwnedListOrder(NewEdit edit, Map<TractionId, TractionId> existingId2copyId) {
			// Both calls are made before the check, with no short-circuit, so each list is
			// rewritten independently.
			boolean modifiedSwimlanesOrder = fixListOrder(edit, existingId2copyId, "kanban_swimlanes_order"),
					modifiedColumnsOrder = fixListOrder(edit, existingId2copyId, "kanban_columns_order");
			if (!modifiedSwimlanesOrder && !modifiedColumnsOrder)
				return false;

			// Add description line to the edit description
			edit.getProperties().appendToProperty("edit_desc", "Updated Kanban list order information.", " ");

			return true;
		}

		/**
		 * Parses the property as a comma-separated list of fqids, maps each through
		 * existingId2copyId, and saves the result in the same order. For example, "10,20,30" where
		 * only 10→110 and 30→130 were copied becomes "110,130". Returns false only when the
		 * property is blank; otherwise true, even if nothing changed.
		 */
		private final boolean fixListOrder(NewEdit edit, Map<TractionId, TractionId> existingId2copyId, String orderPropName) {
			// Load the original (pre-copy) values
			GetPutProperty entryProps = edit.getProperties();
			String orderPropValue = entryProps.getProperty(orderPropName);
			if (StringUtils.isBlank(orderPropValue))
				return false;
			List<Long> originalFqids = new ArrayList<>();
			NativeTypeConversion.stringToList(orderPropValue, originalFqids, false, NativeTypeConversion.STRING2LONG,
					",");

			// Map to the new copy Ids, preserving order
			List<Long> newFqids = new ArrayList<>();
			for (Long swimlaneFqid : originalFqids) {
				// The fqid is turned into a TractionId so it can serve as a key into the id map.
				TractionId originalId = Engine.atoms.getEntryId(swimlaneFqid);
				TractionId newId = existingId2copyId.get(originalId);
				if (newId == null)
					continue; // Skip entries that have no copy

				newFqids.add(newId.getFqid());
			}

			// Save the updated version
			SimpleProperties.saveListSingleProperty(entryProps, orderPropName, newFqids,
					true, false, ",");

			return true;
		}
	}

	/**
	 * Creates a kanban_column entry in the board's project, labeled with the board and given the
	 * column type and a localized subject keyed "kanban_column_<type>_default_title", e.g. "end"
	 * looks up "kanban_column_end_default_title". A submit failure that left no stored entry is
	 * rethrown to the caller.
	 */
	private static final void createColumnEntry(Board board, String columnType)
			throws AuthenticationException, SubmitException {
		Context context = board.getContext();
		Entry boardEntry = board.getBoardEntry();

		NewEntry newColumn = context.getSdkFactory().createNewEntry(boardEntry.getContainingProject());
		newColumn.setEntryClass(ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass("kanban_column"));
		newColumn.setTitle("[[ /token kanban_column_title ]]");
		newColumn.setEntryLabels(ImmutableSet.of(board.getBoardEntry().getTractionId()));

		GetPutProperty props = newColumn.getProperties();
		props.putProperty("kanban_column_type", columnType);
		props.putProperty("kanban_subject", i18n.msg("@kanban",
				"kanban_column_" + columnType + "_default_title"));

		try {
			newColumn.submit();
		} catch (SubmitException e) {
			// A submit can throw after the entry was stored; that case is logged and not
			// rethrown.
			if (newColumn.wasSuccessful()) {
				Debug.logInfo("Successfully submitted " + newColumn + " via KanbanBoardEntrySource post-processing.");
				Debug.logWarning(Debug.forms, e, "New column created");
				return;
			}

			throw e;
		}
	}

	public KanbanBoardEntrySource(Context context, Configuration sourceFactoryConfig,
			FormDefinition definition, GetProperty formSourceConfig, AbstractEntrySource.Parameters params) {
		super(context, sourceFactoryConfig, definition, formSourceConfig, params);
	}

	@Override
	protected final RelatedEntryCopyOperation getRelatedEntryCopySource(NewContentEntry entry, GetProperty values,
			GetPutProperty errors) {
		// No copy is made unless the entry comes from a template whose label name is not new.
		if (!entry.isFromTemplate() || entry.getTemplateId().getLabelName().isNew())
			return null;

		try {
			// Any error while loading either entry or building the operation is reported under
			// "_entry" and yields null, so no related entries are copied.
			Entry templateEntry = AbstractRelatedEntryCopyOperation.tryToLoadEntry(ctx, entry.getTemplateId()),
					newEntry = AbstractRelatedEntryCopyOperation.tryToLoadEntry(ctx, entry.getNewRecordId());

			return createRelatedEntryCopyOperation(templateEntry, newEntry);
		} catch (Exception e) {
			errors.putProperty("_entry", "There was an unexpected error that prevented related entries from being copied: " + e.getMessage());
			Debug.logError(e, "Unexpected error creating GenericRelatedEntryCopyOperation");

			return null;
		}
	}

	@Override
	protected final void onSuccessfulSubmission(GetProperty values, NewContentEntry entry, GetPutProperty errors) {
		super.onSuccessfulSubmission(values, entry, errors);

		// If we're editing, just bail. We don't want to be messing with edits;
		// just the entry that's created when a board is added.
		if (entry instanceof NewEdit)
			return;
		
		// If this behavior has been disabled at the server level, bail early
		if (!ServerConfiguration.getInstance().getServer().getSettings()
				.getBooleanProperty("kanban_board_auto_create_optional_columns", true))
			return;
		
		// We don't necessarily have the board in hand at this point, so load it
		Entry newBoardEntry = AbstractRelatedEntryCopyOperation.tryToLoadEntry(ctx, entry.getNewRecordId());
		// tryToLoadEntry yields null when loading fails; the optional columns are then skipped.
		if (newBoardEntry == null) {
			Debug.logWarning("Can't load board entry from " + entry);
			return;
		}
		Board board = Board.getInstanceForBoardEntry(newBoardEntry);
		if (!board.isValid()) {
			Debug.logWarning("Failed to create Board from entry " + newBoardEntry);
			return;
		}

		// The column set is read once; board.onChanged runs after each created column.
		Board.Columns columns = board.getColumns();

		// End and archive are handled independently, so a failure creating one is logged and the
		// other is still attempted.
		if (!columns.has(ColumnType.END)) {
			try {
				createColumnEntry(board, "end");
				board.onChanged();
			} catch (AuthenticationException | SubmitException e) {
				Debug.logWarning(Debug.forms, "Failed to create end column for " + board);
			}
		}

		if (!columns.has(ColumnType.ARCHIVE)) {
			try {
				createColumnEntry(board, "archive");
				board.onChanged();
			} catch (AuthenticationException | SubmitException e) {
				Debug.logWarning(Debug.forms, "Failed to create archive column for " + board);
			}
		}
	}

	/**
	 * Builds the journal request the copy operation uses to list labeled entries: a clean request
	 * narrowed to column and swimlane index types, with sort order 1.
	 */
	private final RelatedEntryCopyOperation createRelatedEntryCopyOperation(Entry templateEntry, Entry newEntry) {
		JournalRequest jrequest = ctx.createCleanJournalRequest();
		SdkServiceUtil.addConjunctionOrSetSearchForIndexTypes(jrequest,
				ImmutableSet.of("kanban_column", "kanban_swimlane"));
		jrequest.setSortOrder(1);

		return new BoardColumnAndSwimlaneCopyOperation(jrequest, templateEntry, newEntry);
	}
}
