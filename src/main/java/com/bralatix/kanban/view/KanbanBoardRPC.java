/*
 * Handles Kanban board drag-and-drop and cleanup requests sent as RPC calls, and answers each one
 * with a JSON object holding a success flag and a message. generate() reads every request
 * parameter into one ResultBuilder, checks the request, and then dispatches on the "method"
 * parameter to one list operation. Each operation resolves the lists, entries, board, columns and
 * swimlanes it needs through that builder, changes list membership or labels, and records a
 * confirmation, warnings or an error on the same builder. Whatever the outcome, sendResponse turns
 * the builder into the JSON body and an HTTP status code.
 */
package com.bralatix.kanban.view;

import com.bralatix.sdk.view.ViewAssembly;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.bralatix.gwt.traction.client.MoveListItemOperation;
import com.bralatix.kanban.Board;
import com.bralatix.kanban.Column;
import com.bralatix.kanban.ColumnType;
import com.bralatix.kanban.GroupedEntryLabelNames;
import com.bralatix.kanban.KanbanObject;
import com.bralatix.kanban.KanbanUtil;
import com.bralatix.kanban.Swimlane;
import com.bralatix.kanban.SwimlaneAndColumn;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.CustomLabelAction;
import com.bralatix.sdk.CustomLabelActionExecuteException;
import com.bralatix.sdk.DraftNotVisibleException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.admin.AdminOperationException;
import com.bralatix.sdk.edit.NewSingleReclassify;
import com.bralatix.sdk.edit.NoLabelChangesException;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.list.ListType;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.SearchFilter;
import com.bralatix.sdk.util.DueStatusUtil;
import com.bralatix.sdk.util.JSONUtil;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;

import core.traction.list.ListMessageService;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class KanbanBoardRPC extends TractionView {
	public KanbanBoardRPC(ViewAssembly assembly) {
		super(assembly);
	}

	/**
	 * Holds the raw request parameters and also gathers the outcome of one request. Lookups that
	 * need the journal take the Context as an argument, so the builder can be created before the
	 * request is checked. Fatal problems go to error and non-fatal ones to warning. Only error
	 * decides success and the HTTP status.
	 */
	private static final class ResultBuilder {
		public final String methodName;
		public final String listAEncoding;
		public final String listBEncoding;
		public final String targetFqidSpec;
		public final String previousFqidSpec;
		public final String nextFqidSpec;
		public final String boardFqidSpec;
		public final String cleanupSourceColumnSpec;
		public final String cleanupSourceSwimlaneSpec;
		public final String cleanupDestinationSpec;
		/**
		 * Both are loaded at most once per request, on first use by getTargetEntry or getBoard, so
		 * operations that ask for them repeatedly share one journal lookup.
		 */
		private Entry targetEntry;
		private Board board;
		public String confirmationMessage;
		public Exception error;
		public Exception warning;

		ResultBuilder(String methodName, String listAEncoding, String listBEncoding, String targetEntrySpec, String previousFqidSpec, String nextFqidSpec, String boardFqidSpec, String cleanupSourceColumn, String cleanupSourceSwimlane, String cleanupDestinationSpec) {
			this.methodName = methodName;
			this.targetFqidSpec = targetEntrySpec;
			this.previousFqidSpec = previousFqidSpec;
			this.nextFqidSpec = nextFqidSpec;
			this.listAEncoding = listAEncoding;
			this.listBEncoding = listBEncoding;
			this.boardFqidSpec = boardFqidSpec;
			this.cleanupSourceColumnSpec = cleanupSourceColumn;
			this.cleanupSourceSwimlaneSpec = cleanupSourceSwimlane;
			this.cleanupDestinationSpec = cleanupDestinationSpec;			
			confirmationMessage = null;
			error = null;
			warning = null;
		}
		
		public final String getMethodName() {
			return methodName;
		}

		public final String getRequestedListAEncoding() {
			return listAEncoding;
		}

		public final String getRequestedListBEncoding() {
			return listBEncoding;
		}
		
		/**
		 * Warnings do not affect this, so an entry that was added but could not be positioned
		 * still counts as a success.
		 */
		public final boolean wasSuccessful() {
			return error == null;  // no fatal errors therefore success
		}
		
		/**
		 * The status is taken from the recorded error, so a request with no error gets the
		 * helper's default for a null error.
		 */
		public final int getHttpResponseStatusCode() {
			return TractionException.getDefaultHttpResponseStatusCodeForError(error); 
		}
		
		public final String getConfirmationMessage() {
			return confirmationMessage;
		}
		
		public final Exception getError() {
			return error;
		}
		
		public final Exception getWarning() {
			return warning;
		}
		
		public final void setConfirmation(String message) {
			confirmationMessage = message;
		}
		
		/**
		 * The first error stays the primary exception and any later ones are attached as
		 * suppressed. Because of this, the response message comes from the first error only.
		 */
		public final void addError(Exception e) {
			if(error == null) {
				error = e;
			} else {
				error.addSuppressed(e);
			}
		}
		
		public final void addWarning(Exception e) {
			if(warning == null) {
				warning = e;
			} else {
				warning.addSuppressed(e);
			}
		}
		
		public final boolean hasListA() {
			return listAEncoding != null;
		}
		
		public final boolean hasListB() {
			return listBEncoding != null;
		}
		
		/**
		 * The encoding string from the "a" parameter is turned into a ListContext on every call.
		 * Nothing is cached here, unlike the target entry and the board.
		 */
		public final ListContext getListA(Context context) {
			if(listAEncoding == null) {
				throw new MessageException("No list encoding was specified for list A.");
			} else {
				return context.getSdkFactory().createListContext(listAEncoding);
			}
		}
		
		public final ListContext getListB(Context context) {
			if(listBEncoding == null) {
				throw new MessageException("No list encoding was specified for list B.");
			} else {
				return context.getSdkFactory().createListContext(listBEncoding);
			}			
		}
		
		/**
		 * Resolves the "e" parameter through getTargetId, so a missing or unparsable ID raises a
		 * MessageException before any journal access.
		 */
		public final Entry getTargetEntry(Context context) throws AuthenticationException, JournalException {
			if(targetEntry == null) {
				targetEntry = getEntry(context, getTargetId(context));
			} 
			return targetEntry;
		}
		
		public final TractionId getTargetId(Context context) {
			return getId(context, targetFqidSpec, "target");
		}
		
		/**
		 * On the first call the board entry is loaded and wrapped. If it is not a valid Kanban
		 * board, a MessageException is thrown. Later calls return the stored Board.
		 */
		public final Board getBoard(Context context) throws AuthenticationException, JournalException {
			if(board == null) {
				final Entry boardEntry = getEntry(context, getBoardId(context));
				board = Board.getInstanceForBoardEntry(boardEntry);
				if(board.isValid()) {
					return board;
				} else {
					throw new MessageException(boardEntry + " does not appear to be a Kanban board.");
				}
			} else {
				return board;
			}
		}
		
		public final TractionId getBoardId(Context context) {
			return getId(context, boardFqidSpec, "board");
		}
		
		public final boolean hasCleanupSourceColumn() {
			return cleanupSourceColumnSpec != null;
		}
		
		public final boolean hasCleanupSourceSwimlane() {
			return cleanupSourceSwimlaneSpec != null;
		}
		
		public final boolean hasCleanupDestinationColumn() {
			return cleanupDestinationSpec != null;
		}
		
		public final Column getCleanupSourceColumn(Context context) throws AuthenticationException, JournalException {
			if(cleanupSourceColumnSpec == null) {
				throw new MessageException("No source column was specified for the cleanup operation.");
			} else {
				return getColumn(context, cleanupSourceColumnSpec);
			}			
		}
		
		public final Swimlane getCleanupSourceSwimlane(Context context) throws AuthenticationException, JournalException {
			if(cleanupSourceSwimlaneSpec == null) {
				throw new MessageException("No source swimlane was specified for the cleanup operation.");
			} else {
				return getSwimlane(context, cleanupSourceSwimlaneSpec);
			}			
		}
		
		public final Column getCleanupDestinationColumn(Context context) throws AuthenticationException, JournalException {
			if(cleanupDestinationSpec == null) {
				throw new MessageException("No column FQID was specified for column B.");
			} else {				
				return getColumn(context, cleanupDestinationSpec);
			}
		}
		
		/**
		 * Each lookup uses a fresh clean journal request, so filters added to other requests
		 * elsewhere in this class do not apply here.
		 */
		private final Entry getEntry(Context context, TractionId id) throws AuthenticationException, JournalException {
			return context.getJournal().getEntry(id, context.createCleanJournalRequest());			
		}
		
		/**
		 * Long.MIN_VALUE is passed as the conversion fallback and then tested as the "no ID"
		 * marker. A null or non-numeric spec therefore becomes a MessageException that names the
		 * role, for example "No ID was specified for the board entry."
		 */
		private final TractionId getId(Context context, String fqidSpec, String idName) {
			final long fqid = NativeTypeConversion.stringToLong(fqidSpec, Long.MIN_VALUE);
			if(fqid == Long.MIN_VALUE) {
				throw new MessageException("No ID was specified for the " + idName + " entry.");
			} else {
				return context.getSdkFactory().createTractionId(fqid);
			}					
		}
		
		public final MoveListItemOperation getMoveListItemOperationA() {
			return getMoveListItemOperation(this.listAEncoding);
		}
		
		public final MoveListItemOperation getMoveListItemOperationB() {
			return getMoveListItemOperation(this.listBEncoding);
		}
		
		/**
		 * The move operation carries the target, previous and next IDs from the request. The list
		 * encoding is carried under the "list-context" key, so the same IDs can be applied to list
		 * A or list B.
		 */
		private final MoveListItemOperation getMoveListItemOperation(String listEncoding) {
			final HashMap<String, String> data = new HashMap<String, String>();
			data.put("list-context", listEncoding);
			
			return new MoveListItemOperation(targetFqidSpec, previousFqidSpec, nextFqidSpec, data); 	
		}
		
		/**
		 * Builds the JSON body. Success gives success=1 and a confirmation message, which is the
		 * empty string when none was set, plus a warning message if one was recorded. Failure
		 * gives success=0 and the error's message.
		 */
		public Object getResponse() {
			final HashMap<String,Object> data = new HashMap<String, Object>();
			
			if(wasSuccessful()) {
				data.put(RESULT_PROP_NAME_SUCCESS, 1);
				data.put(RESULT_PROP_NAME_SUCCESS_MESSAGE, StringUtils.defaultString(getConfirmationMessage()));
				if(warning != null) {
					data.put(RESULT_PROP_NAME_WARNING_MESSAGE, warning.getMessage());
				}
			} else {
				data.put(RESULT_PROP_NAME_SUCCESS, 0);
				if(error != null) {
					data.put(RESULT_PROP_NAME_ERROR_MESSAGE, error.getMessage());
				} else {
					data.put(RESULT_PROP_NAME_ERROR_MESSAGE, i18n.core("Error"));
				}
			}
			return data;			
		}
		
		/**
		 * Besides numeric column IDs, the spec accepts the keywords "nob", "start", "end" and
		 * "archive". Each keyword picks the board's column of that kind, and a MessageException is
		 * thrown if the board lacks it. Any other text must parse as an ID of a column on this
		 * board.
		 */
		private final Column getColumn(Context context, String columnEntryFqidSpec) throws AuthenticationException, JournalException {
			final Board board = getBoard(context);
			final Column column;
			
			switch(columnEntryFqidSpec) {
			case "nob":
				column = board.getColumns().getNob();
				if(column == null) {
					throw new MessageException("No not-on-board column for board " + board.getBoardEntry() + ".");
				} else {
					return column;
				}
			case "start":
				column = board.getColumns().getStart();
				if(column == null) {
					throw new MessageException("No start column in board " + board.getBoardEntry() + ".");
				} else {
					return column;
				}
			case "end":
				column = board.getColumns().getEnd();
				if(column == null) {
					throw new MessageException("No end column in board " + board.getBoardEntry() + ".");
				} else {
					return column;
				}
			case "archive":		
				column = board.getColumns().getArchive();
				if(column == null) {
					throw new MessageException("No archive column in board " + board.getBoardEntry() + ".");
				} else {
					return column;
				}				
			// A spec that is neither a keyword nor numeric fails in getId, and a numeric ID of a
			// column on another board fails in the null check below.
			default:
				final TractionId columnId = getId(context, columnEntryFqidSpec, "column");
				column = board.getColumns().get(columnId);
				if(column == null) {
					throw new MessageException("No column " + columnId + " in board " + board.getBoardEntry() + ".");
				} else {
					return column;
				}
			}
		}
	
		/**
		 * Only "default" is accepted as a keyword; it returns the board's default swimlane without
		 * a null check. Any other spec must be the ID of a swimlane on this board.
		 */
		private final Swimlane getSwimlane(Context context, String swimlaneEntryFqidSpec) throws AuthenticationException, JournalException {
			final Board board = getBoard(context);
			final Swimlane swimlane;
			
			switch(swimlaneEntryFqidSpec) {
			case "default":
				return board.getSwimlanes().getDefault();
			default:
				final TractionId swimlaneId = getId(context, swimlaneEntryFqidSpec, "column");
				swimlane = board.getSwimlanes().get(swimlaneId);
				if(swimlane == null) {
					throw new MessageException("No swimlane " + swimlaneId + " in board " + board.getBoardEntry() + ".");
				} else {
					return swimlane;
				}
			}			
		}
	}
	
	// Settings
	private static final String SERVER_PROP_NAME_SKIP_CSRF_CHECKS = "kanbanboardrpc_skip_csrf_checks";
	
	// Results
	private static final String RESULT_PROP_NAME_SUCCESS = "success";
	private static final String RESULT_PROP_NAME_SUCCESS_MESSAGE = "successMessage";
	private static final String RESULT_PROP_NAME_WARNING_MESSAGE = "warningMessage";
	private static final String RESULT_PROP_NAME_ERROR_MESSAGE = "errorMessage";

	@Override
	public final void generate() throws IOException {		
		// All parameters are read up front, including ones the chosen method never uses. Missing
		// ones only fail when an operation asks for them.
		final ResultBuilder result = new ResultBuilder(getRequestedMethod(), getRequestedListEncodingA(), getRequestedListEncodingB(), getRequestedTargetFqidSpec(), getRequestedPreviousFqidSpec(), getRequestedNextFqidSpec(), getRequstedBoardFqidSpec(), getRequestedCleanupSourceColumn(), getRequestedCleanupSourceSwimlane(), getRequestedCleanupDestinationColumn());
		
		// A failed request check ends the request before any operation runs. The check's exception
		// still travels back to the client as the error message.
		try {
			checkValidRequestX();
		} catch(final MessageException e) {
			result.addError(e);
			sendResponse(result);
			return;
		}
		
		try {
			performRequestedOperations(result);
		} catch(final AuthenticationException | SubmitException | AdminOperationException | JournalException | TractionRuntimeException e) {
			if(context.getServer().runningInDevMode()) {
				Debug.logError(e, "KanbanBoardRPC operation failed");	
			} else {
				Debug.logWarning(Debug.lists, e, "KanbanBoardRPC operation failed");
			}
			
			result.addError(e);
		}
		Debug.view.println("KanbanBoard operation result: ", result);
		
		sendResponse(result);
	}
	
	@Override
	public final int getVolumeIndex() {
		return 0;
	}

	/**
	 * Unless the server setting named by SERVER_PROP_NAME_SKIP_CSRF_CHECKS is true, the request
	 * must be a POST, its Referer base must match the scheme and host, and the browser ID check
	 * must pass. The first failing check throws, and generate() reports it.
	 */
	private final void checkValidRequestX() {
		if(!context.getServer().getSettings().getBooleanProperty(SERVER_PROP_NAME_SKIP_CSRF_CHECKS)) {		
			try {
				context.getRequest().checkPostX();
			} catch (final MessageException e) {
				Debug.logWarning(Debug.view, e, "KanbanBoardRPC requests must use the POST method");
				throw e;
			}
			
			try {
				context.getRequest().checkReferrerBaseMatchesSchemeAndHostX();
			} catch (final MessageException e) {
				Debug.logWarning(Debug.view, e, "KanbanBoardRPC failed to match the base from the Referer URL with the Scheme/Host");
				throw e;
			}
			
			// Unlike the two checks above, a failure here is thrown without a log entry of its
			// own.
			context.checkBrowserIdX();
		}
	}
	
	private final void performRequestedOperations(ResultBuilder result) throws AuthenticationException, JournalException, SubmitException, AdminOperationException {
		// The method name is matched case-insensitively, so "MoveDone" and "movedone" behave
		// alike. An absent parameter gives the empty string and falls to the
		// unrecognized-operation error.
		final String useMethodName = result.getMethodName().toLowerCase();
		
		switch(useMethodName) {
		case "remove":
			removeFromList(result);
			break;
		case "add":
			addToList(result);
			break;
		case "change":
			changeLists(result);
			break;
		case "move":
			moveWithinList(result);
			break;
		case "movedone":
			moveDone(result);
			break;
		case "removefromboard":
			removeFromBoard(result);
			break;
		default:
			throw new MessageException("Unrecognized operation '" + useMethodName + "'.");
		}
	}
	
	/**
	 * Adds the target entry to list A and then places it between the previous and next entries
	 * given in the request.
	 */
	private final void addToList(final ResultBuilder result) throws AuthenticationException, JournalException, SubmitException, AdminOperationException {	
		final ListContext list = result.getListA(context);
		final Entry entry = result.getTargetEntry(context);
		
		// The first set holds members to add and the second set holds members to remove;
		// removeFromList passes them the other way round.
		list.getType().modifyMembers(context, list, ImmutableSet.of(entry), ImmutableSet.of());
		
		// a failed position change only produces a warning; the entry was still added
		try {
			moveA(result);		
		} catch(AuthenticationException | MessageException e) {
			result.addWarning(e);
		}
		
		result.setConfirmation(entry + " was added to " + list.getDisplayName(context) + ".");
	}
	
	private final void removeFromList(final ResultBuilder result) throws AuthenticationException, JournalException, SubmitException, AdminOperationException {
		final ListContext list = result.getListA(context);		
		final Entry entry = result.getTargetEntry(context);
		
		list.getType().modifyMembers(context, list, ImmutableSet.of(), ImmutableSet.of(entry));
		
		result.setConfirmation(entry + " was removed from " + list.getDisplayName(context) + ".");
	}
	
	/**
	 * Adds the entry to list B and positions it there. List A, the source, is only used to decide
	 * whether a completion-status label action should follow.
	 */
	private final void changeLists(final ResultBuilder result) throws AuthenticationException, JournalException, SubmitException, AdminOperationException {
		final ListContext sourceList = result.getListA(context);
		final ListContext destinationList = result.getListB(context);
		final Entry entry = result.getTargetEntry(context);
		final ListType destinationType = destinationList.getType();
		
		// The confirmation is set right after the membership change, so later positioning or
		// label-action problems show up only as warnings beside it.
		destinationType.modifyMembers(context, destinationList, ImmutableSet.of(entry), ImmutableSet.of());		
		result.setConfirmation(entry + " was added to " + destinationList.getDisplayName(context) + ".");
		
		if(!"kanban_board_nob_column_entries".equals(destinationType.getName())) { // no positioning in the not-on-board column
			try {
				moveB(result);
			} catch(final AuthenticationException | MessageException e) {
				result.addWarning(e);
			}
		}
		
		// Null means no label action applies, either because the request did not ask for one or
		// because the columns do not cross between to-do and done.
		final CustomLabelAction action = getCustomLabelActionForListChange(result, entry, sourceList, destinationList);
		
		if(action != null) { 
			try {
				final NewSingleReclassify reclassify = action.getReclassification(entry.getTitleItem());
				reclassify.submit();				
				Debug.logInfo("Successfully submitted " + reclassify + " received via KanbanBoardRPC changeLists.");
			} catch(final CustomLabelActionExecuteException | TractionRuntimeException e) {
				result.addWarning(e);
			} catch(final NoLabelChangesException e) {
				Debug.logInfo(Debug.lists, e, "KanbanBoardRPC ignoring unnecessary tag change operation in changeLists");				
			}
		}
	}
	
	private final void moveWithinList(final ResultBuilder result) throws AuthenticationException, SubmitException, AdminOperationException, JournalException {
		final ListContext list = result.getListA(context);
		final Entry entry = result.getTargetEntry(context);
		
		moveA(result);
		
		result.setConfirmation(entry + " was moved in list " + list.getDisplayName(context) + ".");
	}
	
	/**
	 * Moves every completed entry from one column or swimlane into the board's end or archive
	 * column. The request's "cd" parameter must name a column of one of those two types.
	 */
	private final void moveDone(final ResultBuilder result) throws SubmitException, AdminOperationException, AuthenticationException, JournalException {		
		final Board board = result.getBoard(context);
		final Column destinationColumn = result.getCleanupDestinationColumn(context);
		final ListContext destinationList;
		
		// The destination list is built from the board's own end or archive column, picked by the
		// destination's type rather than from destinationColumn itself.
		switch(destinationColumn.getType()) {
		case END:
			final Column end = board.getColumns().getEnd();
			if(end != null && end.isValid()) {
				destinationList = KanbanUtil.defaultSwimlaneColumnListType().createListContext(end.getColumnEntry());
			} else {
				throw new MessageException("Board " + board.getBoardEntry() + " does not have an end column.");
			}
			break;
		case ARCHIVE:
			final Column archive = board.getColumns().getArchive();
			if(archive != null && archive.isValid()) {
				destinationList = KanbanUtil.defaultSwimlaneColumnListType().createListContext(archive.getColumnEntry());
			} else {
				throw new MessageException("Board " + board.getBoardEntry() + " does not have an archive column.");
			}
			break;
		default:
			throw new MessageException("Illegal destination column type " + destinationColumn.getType() + ".");
		}
		
		// A source swimlane ("cs") takes precedence over a source column ("cc") when both are
		// given.
		if(result.hasCleanupSourceSwimlane()) {
			moveDoneFromSwimlane(result, board, destinationColumn, destinationList);
		} else {
			moveDoneFromColumn(result, board, destinationColumn, destinationList);
		}	
	}
	
	/**
	 * Takes the target entry off this board by removing the board's label and any column and
	 * swimlane labels that belong to this board. Labels belonging to other boards are kept.
	 */
	private final void removeFromBoard(final ResultBuilder result) throws AuthenticationException, JournalException, SubmitException {
		final Entry target = result.getTargetEntry(context);
		final GroupedEntryLabelNames labelNames = GroupedEntryLabelNames.createInstance(target);
		final Board board = result.getBoard(context);
		
		if(!board.isValid()) {
			throw new MessageException("Missing or invalid board.");
		}
		
		final Entry boardEntry = board.getBoardEntry();
		
		// An entry that lacks this board's label is reported as already off the board, and no
		// reclassify is submitted.
		if(!labelNames.getBoardEntryIds().contains(boardEntry.getTractionId())) {
			result.setConfirmation(target.getTractionId() + " is already not on the board " + board.getBoardEntry().getTractionId() + ".");
			return;
		}
		
		final NewSingleReclassify removeFromBoard = target.createNewSingleReclassify();
		
		// All label removals go into one reclassify, so the board, column and swimlane labels are
		// dropped in one submit.
		removeFromBoard.remove(0, boardEntry.getLabelName());		
		// A column label is removed only when this board has that column, so column labels of
		// other boards the entry is on survive.
		for(final LabelName columnLabelName : labelNames.getColumnLabelNames()) {
			if(board.getColumns().has(columnLabelName.getTractionId())) {
				removeFromBoard.remove(0, columnLabelName);
			}
		}		
		for(final LabelName swimlaneLabelName : labelNames.getSwimlaneLabelNames()) {
			if(board.getSwimlanes().has(swimlaneLabelName.getTractionId())) {
				removeFromBoard.remove(0, swimlaneLabelName);
			}
		}
		 
		try {
			removeFromBoard.submit();
			Debug.logInfo("Successfully submitted " + removeFromBoard + " received via KanbanBoardRPC removeFromBoard");
			result.setConfirmation("Removed " + target.getTitleText() + " from the board.");
		} catch(final NoLabelChangesException e) {
			Debug.logInfo(Debug.lists, e, "KanbanBoardRPC ignoring unnecessary tag change operation in removeFromBoard");
		}
	}
	
	/**
	 * Collects the completed entries from every normal column of the source swimlane and hands
	 * them to moveDoneImpl with the swimlane as the reported source.
	 */
	private final void moveDoneFromSwimlane(final ResultBuilder result, final Board board, final Column destinationColumn, final ListContext destinationList) throws SubmitException, AdminOperationException, AuthenticationException, JournalException {		
		final Swimlane sourceSwimlane = result.getCleanupSourceSwimlane(context);
		moveDoneImpl(result, sourceSwimlane, destinationColumn, destinationList, getDoneEntriesToMove(board, sourceSwimlane));
	}
	
	/**
	 * The source column is optional. Without it, completed entries from the whole board are
	 * gathered, except those already in the destination area.
	 */
	private final void moveDoneFromColumn(final ResultBuilder result, final Board board, final Column destinationColumn, final ListContext destinationList) throws SubmitException, AdminOperationException, AuthenticationException, JournalException {		
		final Column sourceColumn;
				
		if(result.hasCleanupSourceColumn()) {
			sourceColumn = result.getCleanupSourceColumn(context);
		} else {
			sourceColumn = null;
		}
		
		if(sourceColumn != null) {
			if(sourceColumn.equals(destinationColumn)) {
				throw new MessageException("Source column and destination column are the same");
			}
	
			switch(sourceColumn.getType()) {
			case END:
			case NOT_ON_BOARD:
			case START:
			case NORMAL: 
				break;
			// Moving from archive to end is logged as a configuration warning but still carried
			// out.
			case ARCHIVE:
				if(ColumnType.END.equals(destinationColumn.getType())) {
					Debug.logWarning(Debug.lists, new ConfigurationException(), "Moving completed entries from archive to end?");
				}
				break;				
			default:
				throw new MessageException("Unrecognized/unsupported column type " + sourceColumn.getType() + ".");
			}
		}
		
		moveDoneImpl(result, sourceColumn, destinationColumn, destinationList, getDoneEntriesToMove(board, sourceColumn, destinationColumn));		
	}
	
	/**
	 * Adds all given entries to the destination list in one call and then writes a confirmation.
	 * An empty set changes nothing and yields "No entries were moved … to X."
	 */
	private final void moveDoneImpl(final ResultBuilder result, KanbanObject source, final Column destinationColumn, final ListContext destinationList, Set<Entry> entries) throws SubmitException, AdminOperationException, AuthenticationException {	
		// Calling modifyMembers is skipped for an empty set, but the confirmation below is still
		// written.
		if(!entries.isEmpty()) {			
			destinationList.getType().modifyMembers(context, destinationList, entries, ImmutableSet.of());
		}
		
		final StringBuilder confirmation = new StringBuilder();
		
		if(entries.isEmpty()) {
			confirmation.append("No entries were ");
		} else if(entries.size() != 1) {
			// list titles until the text gets long, then summarize the rest
			int len = 0;
			int remaining = entries.size();
			for(Entry entry : entries) {
				final String next = entry.getTitleText();
				remaining--;
				if(len > 0) {
					if(remaining > 0) {
						confirmation.append(", ");
					} else {
						confirmation.append(" and ");
					}
				}
				// Each title adds its length plus 2 for a separator. For titles "Alpha", "Beta"
				// and "Gamma", len becomes 7, 13 and 20, giving "Alpha, Beta and Gamma were moved
				// to Done."
				len += 2;
				len += next.length();
				confirmation.append(next);
				
				// The summary starts only once len passes 100 and titles remain. With ten
				// 50-character titles, len is 104 after the second one, so the text becomes "T1,
				// T2 +8 more were moved …".
				if(len > 100 && remaining > 0) {
					confirmation.append(" +").append(remaining).append(" more");					
					break;
				}				
			}
			confirmation.append(" were "); 
		} else {
			confirmation.append(entries.iterator().next().getTitleText()).append(" was ");
		}

		confirmation.append("moved ");
		
		// The "from" part appears only when a source column or swimlane was given; a board-wide
		// cleanup names just the destination.
		if(source != null) {
			confirmation.append("from ").append(source.getDisplayName()).append(" ");
		}
		confirmation.append("to ").append(destinationColumn.getDisplayName()).append(".");
				
		result.setConfirmation(confirmation.toString());
	}
	
	private final void moveA(final ResultBuilder result) throws AuthenticationException, SubmitException, AdminOperationException {
		move(result.getMoveListItemOperationA());
	}
	
	private final void moveB(final ResultBuilder result) throws AuthenticationException, SubmitException, AdminOperationException {
		move(result.getMoveListItemOperationB());
	}
	
	private final void move(MoveListItemOperation move) throws AuthenticationException, SubmitException, AdminOperationException {	
		ListMessageService.getInstance().moveListItem(context, move);
	}
	
	/**
	 * Finds the completed entries to move into destinationColumn, either from the lists of
	 * sourceColumn or, when it is null, from the whole board.
	 */
	private final Set<Entry> getDoneEntriesToMove(Board board, Column sourceColumn, Column destinationColumn) {
		final JournalRequest jrequest = context.createCleanJournalRequest();		
		final LabelName boardLabelName = board.getBoardEntry().getLabelName();
		
		// A board whose label does not exist yet can have no labeled entries, so the search is
		// skipped.
		if(boardLabelName.isNew()) {
			Debug.logInfo("No done entries to move on this board (the board's entry tag doesn't seem to exist yet).");
			return ImmutableSet.of();
		}
		
		// Here a failed done filter is fatal, because without it every entry on the board would be
		// moved. The swimlane variant below treats the same failure the same way.
		if(SdkServiceUtil.addConjunctionOrSetSearch(jrequest, SearchFilter.createEncoding("tododone", i18n.core("taskform_completion_status_label_option_text_done"))).hadError()) {
			throw new ConfigurationException("Failed to apply task completion status search filter.");
		}
		
		// With a source column, the result is the union of its lists' members under the done
		// filter. The ImmutableSet builder drops an entry that appears in more than one list.
		if(sourceColumn != null) {
			final ImmutableSet.Builder<Entry> members = ImmutableSet.builder();
			for(ListContext sourceList : getSourceLists(board, sourceColumn)) {
				members.addAll(sourceList.getMembers(jrequest).getAllEntries());
			}		
			return members.build();
		} else {
			final Set<LabelName> notColumnLabelNames;
						
			// Without a source column, the entries already in the end column or in the destination
			// column are left out. For an archive destination, only the archive column's entries
			// are left out.
			switch(destinationColumn.getType()) {
			case END:
				final Column end = board.getColumns().getEnd();
				if(end != null && end.isValid()) {
					// If the destination is the end column itself, both label names are the same
					// and ImmutableSet.of keeps one copy.
					notColumnLabelNames = ImmutableSet.of(end.getColumnEntry().getLabelName(), destinationColumn.getColumnEntry().getLabelName());
				} else {
					notColumnLabelNames = ImmutableSet.of(destinationColumn.getColumnEntry().getLabelName());
				}
				break;
			case ARCHIVE:
				final Column archive = board.getColumns().getArchive();
				if(archive != null && archive.isValid()) {
					notColumnLabelNames = ImmutableSet.of(archive.getColumnEntry().getLabelName());
				} else {
					notColumnLabelNames = ImmutableSet.of();
				}
				break;
			default:
				throw new IllegalArgumentException(destinationColumn.getType().toString());			
			}
			
			// When no label is to be excluded, the search is left with just the done filter.
			if(!notColumnLabelNames.isEmpty() && SdkServiceUtil.addConjunctionOrSetSearchForAnyLabel(jrequest, notColumnLabelNames, true).hadError()) {
				throw new ConfigurationException("Failed to apply search to exclude results from certain columns.");
			}

			// The board label together with the done filter and exclusions gives the entries to
			// move. copyOf keeps the journal's order.
			return ImmutableSet.copyOf(context.getJournal().getLabeledEntries(boardLabelName, jrequest));
		}	
		
	}
	
	/**
	 * Same done filter as the column variant, but the members come from the swimlane's per-column
	 * lists.
	 */
	private final Set<Entry> getDoneEntriesToMove(final Board board, final Swimlane sourceSwimlane) {
		final JournalRequest jrequest = context.createCleanJournalRequest();
		
		if(SdkServiceUtil.addConjunctionOrSetSearch(jrequest, SearchFilter.createEncoding("tododone", i18n.core("taskform_completion_status_label_option_text_done"))).hadError()) {
			Debug.logWarning("KanbanBoardRPC getDoneEntriesToMove: failed to apply tododone search filter.");
			throw new ConfigurationException("Failed to apply task completion status search filter.");
		}
		
		final ImmutableSet.Builder<Entry> members = ImmutableSet.builder();
		
		for(ListContext sourceList : getSourceLists(board, sourceSwimlane)) {
			members.addAll(sourceList.getMembers(jrequest).getAllEntries());
		}		
		return members.build();
	}
	
	/**
	 * Maps a column to the lists that hold its cards. End and archive columns have one list keyed
	 * by the column entry. Not-on-board and start columns have one list keyed by the board entry.
	 * A normal column has its default-swimlane list plus one list per swimlane and column pair.
	 */
	private final List<ListContext> getSourceLists(final Board board, final Column sourceColumn) {
		switch(sourceColumn.getType()) {
		case END:
		case ARCHIVE:
			return ImmutableList.of(KanbanUtil.defaultSwimlaneColumnListType().createListContext(sourceColumn.getColumnEntry()));
		case NOT_ON_BOARD:
			return ImmutableList.of(KanbanUtil.nobColumnListType().createListContext(board.getBoardEntry()));
		case START:
			return ImmutableList.of(KanbanUtil.startColumnListType().createListContext(board.getBoardEntry()));
		// The swimlane IDs of every swimlane on the board are passed in, so cards in any named
		// swimlane of this column are included.
		case NORMAL: 
			final ImmutableList.Builder<ListContext> lists = ImmutableList.builder();
			
			lists.add(KanbanUtil.defaultSwimlaneColumnListType().createListContext(sourceColumn.getColumnEntry()));
			
			SwimlaneAndColumn.getSwimlaneAndColumns( 
					board, 
					board.getSwimlanes().getEntries().stream().map(Entry::getTractionId).collect(Collectors.toSet()), 
					sourceColumn.getColumnEntry()
			).forEach( swimCol -> lists.add(swimCol.createListContext(KanbanUtil.namedSwimlaneColumnListType(), context)));
			
			return lists.build();
		default:
			throw new IllegalArgumentException(sourceColumn.toString());			
		}
	}
	
	/**
	 * Only normal columns are visited, so cards of the swimlane in start, end, archive or
	 * not-on-board columns are never collected.
	 */
	private final List<ListContext> getSourceLists(final Board board, final Swimlane sourceSwimlane) {
		final ImmutableList.Builder<ListContext> lists = ImmutableList.builder();
		
		switch(sourceSwimlane.getType()) {
		case DEFAULT:
			for(Column normalColumn : board.getColumns().getNormal()) {
				lists.add(KanbanUtil.defaultSwimlaneColumnListType().createListContext(normalColumn.getColumnEntry()));
			}			
			break;
		case NORMAL:
			for(Column normalColumn : board.getColumns().getNormal()) {
				final SwimlaneAndColumn swimlaneAndColumn = SwimlaneAndColumn.getInstance(sourceSwimlane, normalColumn);
				// A swimlane and column pair with no instance adds no list.
				if(swimlaneAndColumn != null) {
					lists.add(swimlaneAndColumn.createListContext(KanbanUtil.namedSwimlaneColumnListType(), context));
				}
			}
			break;
		default:
			throw new IllegalArgumentException(sourceSwimlane.toString());
		}			
		return lists.build();
	}
	
	/**
	 * Chooses a label action only when the "change_tags" flag is set and both lists resolve to
	 * valid columns. Moving from a to-do column to a done column gives the done action, and the
	 * reverse gives the to-do action. If the entry's labeled status already matches, no action is
	 * returned.
	 */
	private final CustomLabelAction getCustomLabelActionForListChange(final ResultBuilder result, final Entry entry, final ListContext source, final ListContext destination) {
		if(!shouldApplyCustomLabelActionForListChange()) {
			return null;			
		}
		
		final DueStatusUtil.CompletionStatus status = DueStatusUtil.getLabeledStatus(entry);		
		final Column sourceColumn;
		final Column destinationColumn;
		
		try {
			sourceColumn = Column.getInstanceForList(context, source);
			destinationColumn = Column.getInstanceForList(context, destination);
		} catch (AuthenticationException | DraftNotVisibleException | TractionRuntimeException e) {
			result.addWarning(e);
			Debug.logWarning(Debug.lists, e, "Failed to load a column for one of " + source + " or " + destination);
			return null;
		}
		
		if(sourceColumn != null && sourceColumn.isValid() && destinationColumn != null && destinationColumn.isValid()) {
			// Moves between two to-do columns, between two done columns, or involving a column of
			// neither kind fall through and return null.
			if(sourceColumn.getType().isTodoByDefault() && destinationColumn.getType().isDoneByDefault()) {
				if(status == DueStatusUtil.CompletionStatus.Closed ) { // already done
					return null;
				} else {
					return context.getJournal().getJournalProperties().getCustomLabelActionSet(context).getDoneAction();
				}
			} else if(sourceColumn.getType().isDoneByDefault() && destinationColumn.getType().isTodoByDefault()) {
				if(status == DueStatusUtil.CompletionStatus.Open ) { // already to do
					return null;
				} else {
					return context.getJournal().getJournalProperties().getCustomLabelActionSet(context).getTodoAction();
				}
			}						
		}
		
		return null;
	}
	
	/**
	 * The empty-string default keeps the method name non-null for the lowercase call in
	 * performRequestedOperations.
	 */
	private final String getRequestedMethod() {
		return SimpleProperties.loadString(context.getUrl(), "method", "");
	}
	
	private final String getRequestedListEncodingA() {
		return SimpleProperties.loadString(context.getUrl(), "a");
	}
	

	private final String getRequestedListEncodingB() {
		return SimpleProperties.loadString(context.getUrl(), "b");
	}
	
	private final String getRequestedTargetFqidSpec() {
		return SimpleProperties.loadString(context.getUrl(), "e");
	}
	
	private final String getRequestedPreviousFqidSpec() {
		return SimpleProperties.loadString(context.getUrl(), "p");
	}
	
	private final String getRequestedNextFqidSpec() {
		return SimpleProperties.loadString(context.getUrl(), "n");
	}
	
	private final String getRequstedBoardFqidSpec() {
		return SimpleProperties.loadString(context.getUrl(), "kb");
	}
	
	private final String getRequestedCleanupDestinationColumn() {
		return SimpleProperties.loadString(context.getUrl(), "cd");
	}
	
	private final String getRequestedCleanupSourceColumn() {
		return SimpleProperties.loadString(context.getUrl(), "cc");
	}

	private final String getRequestedCleanupSourceSwimlane() {
		return SimpleProperties.loadString(context.getUrl(), "cs");
	}
	
	/**
	 * Read from the "change_tags" URL parameter. When it is false, changeLists alters membership
	 * and position only and leaves completion labels untouched.
	 */
	private final boolean shouldApplyCustomLabelActionForListChange() {
		return SimpleProperties.loadBoolean(context.getUrl(), "change_tags");
	}
	
	/**
	 * Used on every exit path of generate(), so the client gets JSON even for rejected requests.
	 */
	private final void sendResponse(final ResultBuilder result) throws IOException {		
		JSONUtil.sendResponse(
				context, 
				result.getResponse(), 
				result.getHttpResponseStatusCode());
	}
}
