package com.bralatix.sdk.http.rest;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionException;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * Handles a GET request to
 * <code>/rest/v1/Entry-1234/actions</code>; responsible for
 * returning the list of available actions.
 */
public final class ListLabelActionsOperation
{
    private ListLabelActionsOperation()
    {
        //nothing
    }

    /**
     * Executes the operation.
     *
     * @param   ctx discovered context information; not null
     * @param   tractionId ID in the REST request specifying an entry or one of
     *          its items; not null
     *
     * @throws  TractionException if the ID cannot be parsed or resolved
     * @throws  IOException if there is an error while interacting with the
     *          servlet plumbing
     */
    public static final void execute(Context ctx, String tractionId)
        throws TractionException, IOException
    {
        // The parsed ID is discarded; the call only validates the ID, so a malformed one fails
        // before the action list is built.
        RestWriteUtil.parseEntryOrItemId(ctx, tractionId);
        RestWriteUtil.sendResult(
            ctx,
            RestWriteUtil.createResult(RestPmFields.buildActionsList(ctx)),
            HttpServletResponse.SC_OK);
    }
}
