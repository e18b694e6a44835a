package com.bralatix.kanban.http.rest;

import com.google.common.collect.ImmutableSet;
import com.bralatix.gwt.traction.client.MoveListItemOperation;
import com.bralatix.kanban.Board;
import com.bralatix.kanban.Column;
import com.bralatix.kanban.ColumnType;
import com.bralatix.kanban.GroupedEntryLabelNames;
import com.bralatix.kanban.KanbanUtil;
import com.bralatix.kanban.Swimlane;
import com.bralatix.kanban.SwimlaneAndColumn;
import com.bralatix.kanban.SwimlaneType;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CompletionStatus;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.CustomLabelAction;
import com.bralatix.sdk.CustomLabelActionExecuteException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.admin.AdminOperationException;
import com.bralatix.sdk.edit.NewSingleReclassify;
import com.bralatix.sdk.edit.NoLabelChangesException;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.http.rest.RestWriteUtil;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.util.ResourceUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.list.ListMessageService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The REST logic for board-aware operations: resolving boards, cards and cells, moving, reordering and
 * removing cards, and building a view of a board.
 */
final class KanbanRestService {

    /**
     * These tokens are matched case-insensitively after trimming; anything else is taken as a
     * column FQID.
     */
    static final String COLUMN_TOKEN_START = "start";
    static final String COLUMN_TOKEN_BACKLOG = "backlog";
    static final String COLUMN_TOKEN_END = "end";
    static final String COLUMN_TOKEN_ARCHIVE = "archive";
    static final String SWIMLANE_TOKEN_DEFAULT = "default";

    private KanbanRestService() {
        super();
    }

    /**
     * Resolves a board argument to a valid {@link Board}.
     * 
     * @param context the request context.
     * @param boardIdSpec the board id.
     * @return the resolved board.
     * @throws AuthenticationException if the board cannot be read.
     * @throws JournalException if resolution fails.
     * @throws MessageException if the entry is not a Kanban board.
     */
    static final Board resolveBoard(Context context, String boardIdSpec) throws AuthenticationException,
            JournalException {
        // The id is reduced to its original entry id, so an item id given for the board resolves
        // to its entry.
        TractionId id = RestWriteUtil.parseEntryOrItemId(context, boardIdSpec).getOriginal();
        Entry boardEntry = context.getJournal().getEntry(id, context.createCleanJournalRequest());
        Board board = Board.getInstanceForBoardEntry(boardEntry);
        // Any readable entry resolves, so validity is checked here to reject entries that are not
        // boards.
        if (!board.isValid()) {
            throw new MessageException(boardEntry.getTractionId() + " is not a Kanban board.");
        }
        return board;
    }

    /**
     * Resolves a card identifier to an entry in the current journal.
     * 
     * @param context the request context.
     * @param cardIdSpec the card id.
     * @return the resolved card.
     * @throws AuthenticationException if the card cannot be read.
     * @throws JournalException if resolution fails.
     */
    static final Entry resolveCard(Context context, String cardIdSpec) throws AuthenticationException,
            JournalException {
        TractionId id = RestWriteUtil.parseEntryOrItemId(context, cardIdSpec).getOriginal();
        return context.getJournal().getEntry(id, context.createCleanJournalRequest());
    }

    /**
     * The resolution of a column (and optional swimlane) to the list context that holds cards in that cell.
     */
    record Cell (Column column, Swimlane swimlane, ListContext list) {}

    /**
     * Resolves a destination cell. The column is given as a Kanban column token ({@value #COLUMN_TOKEN_BACKLOG},
     * {@value #COLUMN_TOKEN_START}, {@value #COLUMN_TOKEN_END}, {@value #COLUMN_TOKEN_ARCHIVE}, or the FQID
     * of an intermediate column). The swimlane, if given, is a swimlane FQID or the token
     * {@value #SWIMLANE_TOKEN_DEFAULT} (which is also the default).
     * 
     * @param context the request context.
     * @param board the board on which the cell is resolved.
     * @param columnSpec the required column token or FQID.
     * @param swimlaneSpec the optional swimlane token or FQID.
     * @return the resolved cell with its list context.
     * @throws MessageException if the column or swimlane token can't be resolved, or the cell doesn't exist.
     */
    static final Cell resolveCell(Context context, Board board, String columnSpec, String swimlaneSpec) {
        Column column = resolveColumn(context, board, columnSpec);
        Swimlane swimlane = resolveSwimlane(context, board, swimlaneSpec);
        // Only a NORMAL swimlane counts as named; a null or default swimlane means the default
        // row.
        boolean named = swimlane != null && swimlane.getType() == SwimlaneType.NORMAL;

        ListContext list;
        // Each column type keeps its cards in a different list: backlog and start hang off the
        // board entry, the others off the column entry.
        switch (column.getType()) {
            case NOT_ON_BOARD:
                // Non-normal columns span every swimlane, so naming a swimlane there is rejected
                // rather than ignored.
                requireDefaultSwimlane(named, column);
                list = KanbanUtil.nobColumnListType().createListContext(board.getBoardEntry());
                break;
            case START:
                requireDefaultSwimlane(named, column);
                list = KanbanUtil.startColumnListType().createListContext(board.getBoardEntry());
                break;
            case NORMAL:
                if (named) {
                    SwimlaneAndColumn cell = SwimlaneAndColumn.getInstance(swimlane, column);
                    // A named swimlane need not cross every normal column; a missing intersection
                    // is reported instead of falling back to the default row.
                    if (cell == null) {
                        throw new MessageException("Swimlane " + swimlane.getDisplayName()
                                + " does not intersect column " + column.getDisplayName() + ".");
                    }
                    list = cell.createListContext(KanbanUtil.namedSwimlaneColumnListType(), context);
                } else {
                    list = KanbanUtil.defaultSwimlaneColumnListType().createListContext(column.getColumnEntry());
                }
                break;
            case END:
            case ARCHIVE:
                requireDefaultSwimlane(named, column);
                list = KanbanUtil.defaultSwimlaneColumnListType().createListContext(column.getColumnEntry());
                break;
            default:
                throw new MessageException("Unsupported column type " + column.getType() + ".");
        }
        return new Cell(column, swimlane, list);
    }

    /**
     * Throws only when a named swimlane was given; the default swimlane always passes.
     */
    private static final void requireDefaultSwimlane(boolean named, Column column) {
        if (named) {
            throw new MessageException("Swimlanes only apply to normal columns, not the "
                    + column.getType().getName() + " column.");
        }
    }

    private static final Column resolveColumn(Context context, Board board, String columnSpec) {
        if (StringUtils.isBlank(columnSpec)) {
            throw new MessageException("A \"column\" is required (an FQID from GET /board, or "
                    + COLUMN_TOKEN_START + "/"
                    + COLUMN_TOKEN_BACKLOG + "/" + COLUMN_TOKEN_END + "/" + COLUMN_TOKEN_ARCHIVE + ").");
        }
        // "nob" is accepted as an alias for the backlog token.
        switch (columnSpec.trim().toLowerCase()) {
            case COLUMN_TOKEN_BACKLOG:
            case "nob":
                Column nob = board.getColumns().getNob();
                // A board may lack any of the special columns, so each lookup is checked and
                // reported by name.
                if (nob == null) {
                    throw new MessageException("Board " + board.getDisplayName()
                            + " has no backlog (not-on-board) column.");
                }
                return nob;
            case COLUMN_TOKEN_START:
                Column start = board.getColumns().getStart();
                if (start == null) {
                    throw new MessageException("Board " + board.getDisplayName() + " has no start column.");
                }
                return start;
            case COLUMN_TOKEN_END:
                Column end = board.getColumns().getEnd();
                if (end == null) {
                    throw new MessageException("Board " + board.getDisplayName() + " has no end column.");
                }
                return end;
            case COLUMN_TOKEN_ARCHIVE:
                Column archive = board.getColumns().getArchive();
                if (archive == null) {
                    throw new MessageException("Board " + board.getDisplayName() + " has no archive column.");
                }
                return archive;
            default:
                // An intermediate column is identified by its FQID.
                TractionId columnId = RestWriteUtil.parseEntryOrItemId(context, columnSpec).getOriginal();
                Column column = board.getColumns().get(columnId);
                if (column == null) {
                    throw new MessageException("No column " + columnSpec + " on board "
                            + board.getDisplayName() + ". GET /traction/rest/board/{id} lists the columns.");
                }
                return column;
        }
    }

    private static final Swimlane resolveSwimlane(Context context, Board board, String swimlaneSpec) {
        // A blank spec and "default" in any case both select the default swimlane.
        if (StringUtils.isBlank(swimlaneSpec) || SWIMLANE_TOKEN_DEFAULT.equalsIgnoreCase(swimlaneSpec.trim())) {
            return board.getSwimlanes().getDefault();
        }
        // A named swimlane is identified by its FQID.
        TractionId swimlaneId = RestWriteUtil.parseEntryOrItemId(context, swimlaneSpec).getOriginal();
        Swimlane swimlane = board.getSwimlanes().get(swimlaneId);
        if (swimlane == null) {
            throw new MessageException("No swimlane " + swimlaneSpec + " on board "
                    + board.getDisplayName() + ". GET /traction/rest/board/{id} lists the swimlanes.");
        }
        return swimlane;
    }

    /**
     * Moves a card to a cell on the board by adding it to the destination cell's list.
     * changeStatus applies the journal's done or todo action according to the column change.
     * 
     * @param context the request context.
     * @param board the board.
     * @param card the card to move.
     * @param destination the destination cell.
     * @param previousSpec optional id of the card to be previous in the destination -- the "top" spec is null,
     * otherwise it's the id of the nearest card above.
     * @param nextSpec optional id of the card to be next in the destination, the "bottom" spec is null,
     * otherwise it's the id of the nearest card below.
     * @param changeStatus flag indicating if a column change should result in automatically setting the completed
     * status via the journal's custom actions.
     * @return map describing the result, for the JSON response.
     * @throws AuthenticationException if the authenticated user cannot perform the operation.
     * @throws JournalException on a data access error.
     * @throws SubmitException if the move fails.
     * @throws AdminOperationException if the move fails.
     */
    static final Map<String, Object> move(Context context, Board board, Entry card, Cell destination,
            String previousSpec, String nextSpec, boolean changeStatus) throws AuthenticationException,
            JournalException, SubmitException, AdminOperationException {
        // The source column is read before the membership change, since afterwards the card would
        // report the destination.
        Column sourceColumn = getCurrentColumn(board, card);

        // Add the card to the destination cell's list.
        ListContext destinationList = destination.list();
        // Adding to the destination list is what moves the card; nothing is removed from the
        // source list here.
        destinationList.getType().modifyMembers(context, destinationList, ImmutableSet.of(card),
                ImmutableSet.of());
        Map<String, Object> result = createCardResult(context, board, card, "board-move");
        result.put("column", getColumnToken(destination.column()));
        result.put("swimlane", getSwimlaneToken(destination.swimlane()));

        // The backlog order is not positioned. A positioning failure is reported as a warning and the
        // rest of the operation continues.
        if ((previousSpec != null || nextSpec != null) && destination.column().getType() != ColumnType.NOT_ON_BOARD) {
            try {
                moveListItem(context, destinationList, card, previousSpec, nextSpec);
            } catch (AuthenticationException | MessageException e) {
                // By this point the card is already in the destination, so a positioning error
                // becomes "positionWarning" instead of failing the whole move.
                result.put("positionWarning", e.getMessage());
            }
        }
        if (changeStatus) {
            // Done after the move; a failure is noted in the result.
            applyStatusForColumnChange(context, card, sourceColumn, destination.column(), result);
        }
        return result;
    }

    /**
     * Reorders a card within a cell without changing its column or swimlane.
     * 
     * @param context the request context.
     * @param board the board.
     * @param card the card to reorder.
     * @param cell the cell to work with.
     * @param previousSpec optional id of the card to be previous in the destination -- the "top" spec is null,
     * otherwise it's the id of the nearest card above.
     * @param nextSpec optional id of the card to be next in the destination, the "bottom" spec is null,
     * otherwise it's the id of the nearest card below.
     * @return map describing the result, for the JSON response.
     * @throws AuthenticationException if the authenticated user cannot perform the operation.
     * @throws SubmitException if the move fails.
     * @throws AdminOperationException if the move fails.
     */
    static final Map<String, Object> reorder(Context context, Board board, Entry card, Cell cell,
            String previousSpec, String nextSpec) throws AuthenticationException, SubmitException,
            AdminOperationException {
        // Backlog order cannot be set here; the error names the owning task list as its source.
        if (cell.column().getType() == ColumnType.NOT_ON_BOARD) {
            throw new MessageException("The backlog column's order is read-only "
                    + "(it mirrors the owning task list).");
        }
        // With neither neighbour there is nothing to position against, so the request is rejected
        // rather than treated as a no-op.
        if (previousSpec == null && nextSpec == null) {
            throw new MessageException("Supply \"previous\" and/or \"next\" "
                    + "(omit \"previous\" for top, \"next\" for bottom).");
        }
        // Position the card relative to its neighbours.
        moveListItem(context, cell.list(), card, previousSpec, nextSpec);
        Map<String, Object> result = createCardResult(context, board, card, "board-reorder");
        result.put("column", getColumnToken(cell.column()));
        result.put("swimlane", getSwimlaneToken(cell.swimlane()));
        return result;
    }

    /**
     * Removes a card from the board entirely: through a single-entry reclassification, the board entry label
     * and all of this board's column and swimlane labels.
     * 
     * @param context the request context.
     * @param board the board to remove the card from.
     * @param card the card to remove.
     * @return map describing the result, for the JSON response.
     * @throws AuthenticationException if the authenticated user cannot perform the operation.
     * @throws SubmitException if the removal fails.
     */
    static final Map<String, Object> removeFromBoard(Context context, Board board, Entry card)
            throws AuthenticationException, SubmitException {
        GroupedEntryLabelNames labelNames = GroupedEntryLabelNames.createInstance(card);
        Entry boardEntry = board.getBoardEntry();
        Map<String, Object> result = createCardResult(context, board, card, "board-remove");
        // A card not labelled with this board is reported as "unchanged" and no reclassification
        // is submitted.
        if (!labelNames.getBoardEntryIds().contains(boardEntry.getTractionId())) {
            result.put("action", "unchanged");
            return result;
        }
        NewSingleReclassify remove = card.createNewSingleReclassify();
        // Index 0 is passed to every removal, the same position used for each label.
        remove.remove(0, boardEntry.getLabelName());
        // Only remove the column and swimlane labels that belong to this board.
        for (LabelName columnLabelName : labelNames.getColumnLabelNames()) {
            if (board.getColumns().has(columnLabelName.getTractionId())) {
                remove.remove(0, columnLabelName);
            }
        }
        for (LabelName swimlaneLabelName : labelNames.getSwimlaneLabelNames()) {
            if (board.getSwimlanes().has(swimlaneLabelName.getTractionId())) {
                remove.remove(0, swimlaneLabelName);
            }
        }
        try {
            remove.submit();
        } catch (NoLabelChangesException e) {
            result.put("action", "unchanged");
        }
        return result;
    }

    /**
     * Positions an item relative to its peers (given by id) through the ListMessageService.
     */
    private static final void moveListItem(Context context, ListContext list, Entry card, String previousSpec,
            String nextSpec) throws AuthenticationException, SubmitException, AdminOperationException {
        HashMap<String, String> data = new HashMap<String, String>();
        // The list name tells the list service which ordering to change, since one card can be in
        // several lists.
        data.put("list-context", list.getName());
        ListMessageService.getInstance().moveListItem(context,
                new MoveListItemOperation(String.valueOf(card.getTractionId().getFqid()),
                        normalizeFqidSpec(context, previousSpec), normalizeFqidSpec(context, nextSpec), data));
    }

    private static final String normalizeFqidSpec(Context context, String idSpec) {
        // A blank neighbour becomes null, meaning top for previous and bottom for next.
        if (StringUtils.isBlank(idSpec)) {
            return null;
        }
        // Neighbour ids are reduced to their original entry FQID, as for the card itself.
        return String.valueOf(RestWriteUtil.parseEntryOrItemId(context, idSpec).getOriginal().getFqid());
    }

    private static final Column getCurrentColumn(Board board, Entry card) {
        // Backlog and start membership are checked first because those columns have no column
        // entry to look up.
        if (board.notOnBoard(card)) {
            return board.getColumns().getNob();
        }
        if (board.inStartColumn(card)) {
            return board.getColumns().getStart();
        }
        Entry columnEntry = KanbanUtil.getContainingColumnEntry(card, board.getBoardEntry());
        if (columnEntry == null) {
            // Null means the card is in no column of this board; status handling then does
            // nothing.
            return null;
        }
        return board.getColumns().get(columnEntry.getTractionId());
    }

    /**
     * Applies the custom status action triggered by a column change across the workflow boundary, if any.
     * A failure is logged and reported in the result as a warning.
     */
    private static final void applyStatusForColumnChange(Context context, Entry card, Column sourceColumn,
            Column destinationColumn, Map<String, Object> result) {
        // Without a known source and destination column there is no boundary crossing to judge, so
        // no status change is tried.
        if (sourceColumn == null || !sourceColumn.isValid() || destinationColumn == null
                || !destinationColumn.isValid()) {
            return;
        }
        CompletionStatus status = CompletionStatus.getLabeledStatus(card);
        CustomLabelAction action = null;
        if (sourceColumn.getType().isTodoByDefault() && destinationColumn.getType().isDoneByDefault()) {
            if (status != CompletionStatus.CLOSED) {
                action = context.getJournal().getJournalProperties().getCustomLabelActionSet(context)
                        .getDoneAction();
            }
        } else if (sourceColumn.getType().isDoneByDefault() && destinationColumn.getType().isTodoByDefault()) {
            if (status != CompletionStatus.OPEN) {
                action = context.getJournal().getJournalProperties().getCustomLabelActionSet(context)
                        .getTodoAction();
            }
        }
        if (action == null) {
            return;
        }
        try {
            action.getReclassification(card.getTitleItem()).submit();
            result.put("statusChanged", action.getName());
        } catch (NoLabelChangesException e) {
            // Already in that status. Fine.
        } catch (CustomLabelActionExecuteException | SubmitException | RuntimeException e) {
            Debug.logWarning(Debug.lists, e,
                    "Kanban REST move: status change failed for " + card.getTractionId());
            result.put("statusWarning", e.getMessage());
        }
    }

    /**
     * Builds the view of a board: the columns, swimlanes, and a card listing across all cells,
     * with completed tasks included.
     * 
     * @param context the request context.
     * @param board the valid board to build on.
     * @return map describing the board.
     * @throws AuthenticationException if the authenticated user cannot see the board.
     * @throws JournalException on a data access error.
     */
    static final Map<String, Object> buildBoardView(Context context, Board board) throws AuthenticationException,
            JournalException {
        TractionUrlGenerator urlgen = context.getUrl().getUrlGenerator();
        // Permalink mode makes the card and board URLs in the view stable links.
        urlgen.setPermalinkMode(true);
        Map<String, Object> ret = new LinkedHashMap<String, Object>();

        // The board entry.
        Entry boardEntry = board.getBoardEntry();
        Map<String, Object> boardOut = new LinkedHashMap<String, Object>();
        boardOut.put("tractionId", boardEntry.getTractionId().toString());
        boardOut.put("fqid", boardEntry.getTractionId().getFqid());
        boardOut.put("title", boardEntry.getTitleText());
        boardOut.put("url", urlgen.singleEntry(boardEntry.getTractionId()));
        Entry owningEntry = board.getOwningEntry();
        if (owningEntry != null) {
            boardOut.put("owner", owningEntry.getTitleText());
            boardOut.put("ownerTractionId", owningEntry.getTractionId().toString());
        }
        ret.put("board", boardOut);

        // The columns, in presentation order.
        List<Map<String, Object>> columnsOut = new ArrayList<Map<String, Object>>();
        Column nob = board.getColumns().getNob();
        if (nob != null) {
            columnsOut.add(buildColumn(nob, KanbanUtil.nobColumnListType().createListContext(boardEntry)));
        }
        Column start = board.getColumns().getStart();
        if (start != null) {
            columnsOut.add(buildColumn(start, KanbanUtil.startColumnListType().createListContext(boardEntry)));
        }
        for (Column column : board.getColumns().getNormal()) {
            columnsOut.add(buildColumn(column,
                    KanbanUtil.defaultSwimlaneColumnListType().createListContext(column.getColumnEntry())));
        }
        Column end = board.getColumns().getEnd();
        if (end != null) {
            columnsOut.add(buildColumn(end,
                    KanbanUtil.defaultSwimlaneColumnListType().createListContext(end.getColumnEntry())));
        }
        Column archive = board.getColumns().getArchive();
        if (archive != null) {
            columnsOut.add(buildColumn(archive,
                    KanbanUtil.defaultSwimlaneColumnListType().createListContext(archive.getColumnEntry())));
        }
        ret.put("columns", columnsOut);

        // The swimlanes, default first.
        List<Map<String, Object>> swimlanesOut = new ArrayList<Map<String, Object>>();
        Map<String, Object> defaultSwimlane = new LinkedHashMap<String, Object>();
        defaultSwimlane.put("token", SWIMLANE_TOKEN_DEFAULT);
        defaultSwimlane.put("title", board.getDefaultSwimlaneTitle());
        swimlanesOut.add(defaultSwimlane);
        for (Swimlane swimlane : board.getSwimlanes().getNamed()) {
            Map<String, Object> s = new LinkedHashMap<String, Object>();
            s.put("token", String.valueOf(swimlane.getSwimlaneEntry().getTractionId().getFqid()));
            s.put("title", swimlane.getDisplayName());
            swimlanesOut.add(s);
        }
        ret.put("swimlanes", swimlanesOut);

        // The cards, with completed tasks included.
        List<Map<String, Object>> cardsOut = new ArrayList<Map<String, Object>>();
        // Completed tasks are normally hidden from lists; the URL change holds only inside this
        // block and is undone on close.
        try (Resource includeCompleted = includeCompletedTasks(context)) {
            if (nob != null) {
                addCards(context, urlgen, cardsOut, getColumnToken(nob), SWIMLANE_TOKEN_DEFAULT,
                        KanbanUtil.nobColumnListType().createListContext(boardEntry));
            }
            if (start != null) {
                addCards(context, urlgen, cardsOut, getColumnToken(start), SWIMLANE_TOKEN_DEFAULT,
                        KanbanUtil.startColumnListType().createListContext(boardEntry));
            }
            // Normal, end and archive columns all list their default-row cards from the column
            // entry.
            List<Column> entryColumns = new ArrayList<Column>(board.getColumns().getNormal());
            if (end != null) {
                entryColumns.add(end);
            }
            if (archive != null) {
                entryColumns.add(archive);
            }
            for (Column column : entryColumns) {
                addCards(context, urlgen, cardsOut, getColumnToken(column), SWIMLANE_TOKEN_DEFAULT,
                        KanbanUtil.defaultSwimlaneColumnListType().createListContext(column.getColumnEntry()));
            }
            // Named-swimlane cards are listed per intersection; a card in a named row appears with
            // that swimlane token, not "default".
            for (Swimlane swimlane : board.getSwimlanes().getNamed()) {
                for (Column column : board.getColumns().getNormal()) {
                    SwimlaneAndColumn cell = SwimlaneAndColumn.getInstance(swimlane, column);
                    // Swimlanes that don't cross a column are skipped without error, unlike in
                    // resolveCell.
                    if (cell == null) {
                        continue;
                    }
                    addCards(context, urlgen, cardsOut, getColumnToken(column),
                            getSwimlaneToken(swimlane),
                            cell.createListContext(KanbanUtil.namedSwimlaneColumnListType(), context));
                }
            }
        }
        ret.put("cards", cardsOut);
        return ret;
    }

    private static final Map<String, Object> buildColumn(Column column, ListContext list) {
        Map<String, Object> ret = new LinkedHashMap<String, Object>();
        ret.put("token", getColumnToken(column));
        ret.put("title", column.getDisplayName());
        ret.put("type", getColumnTypeName(column));
        ret.put("listContext", list.getName());
        return ret;
    }

    private static final void addCards(Context context, TractionUrlGenerator urlgen, List<Map<String, Object>> out,
            String columnToken, String swimlaneToken, ListContext list) {
        // A clean request scoped to this cell's list.
        JournalRequest jrequest = context.createCleanJournalRequest();
        jrequest.setList(list);
        EntryIterator entries = list.getMembers(jrequest).getAllEntries();
        while (entries.hasNext()) {
            Entry entry = entries.next();
            Map<String, Object> card = new LinkedHashMap<String, Object>();
            TractionId id = entry.getTractionId();
            card.put("tractionId", id.toString());
            card.put("fqid", id.getFqid());
            card.put("title", entry.getTitleText());
            card.put("status", CompletionStatus.getLabeledStatus(entry).name().toLowerCase());
            card.put("column", columnToken);
            card.put("swimlane", swimlaneToken);
            card.put("url", urlgen.singleEntry(id));
            out.add(card);
        }
    }

    /**
     * Switches the request URL's "ts" property to 0 so that completed tasks are listed. Returns a no-op
     * resource if it is already 0.
     */
    private static final Resource includeCompletedTasks(Context context) {
        // "ts" defaults to 1 when absent, so completed tasks are hidden unless it is explicitly 0.
        int ts = context.getUrl().getIntProperty("ts", 1);
        if (ts == 0) {
            // Already 0: nothing to change or restore, so a no-op resource is returned.
            return ResourceUtil.NO_OP_RESOURCE;
        }
        TractionUrl modifiedUrl = context.getUrl().copy();
        modifiedUrl.putIntProperty("ts", 0);
        return context.changeUrl(modifiedUrl);
    }

    /**
     * End and archive are reported by FQID here, not by their tokens, though resolveColumn accepts
     * either.
     */
    static final String getColumnToken(Column column) {
        // The backlog and start columns have fixed tokens; all others use their FQID.
        switch (column.getType()) {
            case NOT_ON_BOARD:
                return COLUMN_TOKEN_BACKLOG;
            case START:
                return COLUMN_TOKEN_START;
            default:
                return String.valueOf(column.getColumnEntry().getTractionId().getFqid());
        }
    }

    private static final String getColumnTypeName(Column column) {
        switch (column.getType()) {
            case NOT_ON_BOARD:
                // The not-on-board column is reported as the backlog column.
                return COLUMN_TOKEN_BACKLOG;
            default:
                return column.getType().getName();
        }
    }

    /**
     * Gets the token that identifies the swimlane on the board definition. This is the default swimlane,
     *  or the FQID of the swimlane.
     *  @param swimlane - may be null.
     */
    static final String getSwimlaneToken (Swimlane swimlane) {
    	// Null and the default swimlane both give "default", matching what resolveSwimlane
    	// accepts.
    	return (swimlane == null || swimlane.getType() == SwimlaneType.DEFAULT) 
    			? SWIMLANE_TOKEN_DEFAULT : String.valueOf(swimlane.getSwimlaneEntry().getTractionId().getFqid()); 
    }

    private static final Map<String, Object> createCardResult(Context context, Board board, Entry card,
            String action) {
        Map<String, Object> ret = new LinkedHashMap<String, Object>();
        ret.put("tractionId", card.getTractionId().toString());
        ret.put("fqid", card.getTractionId().getFqid());
        ret.put("board", board.getBoardEntry().getTractionId().toString());
        // "action" starts as the operation name and may be overwritten with "unchanged" by
        // removeFromBoard.
        ret.put("action", action);
        return ret;
    }
}
