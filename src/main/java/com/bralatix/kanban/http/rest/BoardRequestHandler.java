/*
 * Serves the REST operations on one Kanban board and passes each one to KanbanRestService. A GET
 * whose path holds only the board id returns the board view. A POST path holds the board id and
 * then an operation name. The JSON body must name a card, and the operation is move, reorder or
 * remove. Each result is sent back with status 200, and a bad path or operation ends in the same
 * not-found exception.
 */
package com.bralatix.kanban.http.rest;

import com.google.common.collect.ImmutableSet;
import com.google.gson.JsonObject;
import com.bralatix.kanban.Board;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.http.rest.AbstractRestWriteRequestHandler;
import com.bralatix.sdk.http.rest.RestPmFields;
import com.bralatix.sdk.http.rest.RestWriteUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

public final class BoardRequestHandler extends AbstractRestWriteRequestHandler {

    public BoardRequestHandler(Configuration config) {
        super(config);
    }

    @Override
    public final Set<String> getSupportedMethods() {
        return ImmutableSet.of("GET", "POST");
    }

    @Override
    public final void get(Context context) throws TractionException, IOException {
        List<String> parts = RestWriteUtil.getTargetPathParts(context);
        // Exactly one path part, the board id, is accepted here, so a GET on an operation path
        // such as id/move is not found.
        if (parts.size() != 1) {
            throw notFound();
        }
        Board board = KanbanRestService.resolveBoard(context, parts.get(0));
        RestWriteUtil.sendResult(context, RestWriteUtil.createResult(
                KanbanRestService.buildBoardView(context, board)), HttpServletResponse.SC_OK);
    }

    @Override
    public final void post(Context context) throws TractionException, IOException {
        List<String> parts = RestWriteUtil.getTargetPathParts(context);
        // For example, the parts are ["123", "move"]: board 123 and then the operation to run.
        if (parts.size() != 2) {
            throw notFound();
        }
        Board board = KanbanRestService.resolveBoard(context, parts.get(0));
        JsonObject body = RestWriteUtil.readJsonBody(context);
        // The board, the body and the card are all resolved before the switch, so an unknown
        // operation name is only reported after they succeed.
        Entry card = KanbanRestService.resolveCard(context, RestWriteUtil.getRequiredString(body, "card"));

        Map<String, Object> result;
        switch (parts.get(1)) {
            case "move":
                KanbanRestService.Cell destination = KanbanRestService.resolveCell(context, board,
                        RestWriteUtil.getRequiredString(body, "column"),
                        RestWriteUtil.getString(body, "swimlane"));
                result = KanbanRestService.move(context, board, card, destination,
                        RestWriteUtil.getString(body, "previous"),
                        RestWriteUtil.getString(body, "next"),
                        RestPmFields.getBoolean(body, "changeStatus", true));
                break;
            case "reorder":
                KanbanRestService.Cell cell = KanbanRestService.resolveCell(context, board,
                        RestWriteUtil.getRequiredString(body, "column"),
                        RestWriteUtil.getString(body, "swimlane"));
                // The service rejects a backlog cell and needs at least one of "previous" or
                // "next".
                result = KanbanRestService.reorder(context, board, card, cell,
                        RestWriteUtil.getString(body, "previous"),
                        RestWriteUtil.getString(body, "next"));
                break;
            case "remove":
                // No column or swimlane is read, and a card not on this board comes back with
                // action "unchanged".
                result = KanbanRestService.removeFromBoard(context, board, card);
                break;
            default:
                throw notFound();
        }
        RestWriteUtil.sendResult(context, RestWriteUtil.createResult(result), HttpServletResponse.SC_OK);
    }

    /**
     * It returns the exception instead of throwing it, so callers write "throw notFound()" and the
     * compiler sees that the branch ends.
     */
    private static final GenericNotFoundMessageException notFound() {
        return new GenericNotFoundMessageException("Unrecognized board operation.");
    }
}
