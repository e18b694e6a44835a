package com.bralatix.sdk.http.rest;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.TractionId;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * Handles a request to <code>/rest/v1/Entry-1234/properties</code>;
 * responsible for returning a description of the property model.  (Since the
 * properties depend not only on the entry's project but on the entry's
 * classification as well, the properties are reported on an entry-by-entry
 * basis.)
 */
public final class GetEntryPropertiesOperation
{
    private GetEntryPropertiesOperation()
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
     * @throws  TractionException if either the entry or one of its items is
     *          not readable
     * @throws  IOException if there is an error while interacting with the
     *          servlet plumbing
     */
    public static final void execute(Context ctx, String tractionId)
        throws TractionException, IOException
    {
        // Rejects anything that is neither an entry nor an item ID before any journal lookup; the
        // returned ID may still carry an item part.
        TractionId targetId = RestWriteUtil.parseEntryOrItemId(ctx, tractionId);

        //an item ID is reduced to its entry
        Entry entry = ctx.getJournal().getEntry(
            targetId.removeItem(), ctx.getDefaultJournalRequest());

        // Only a "raw" parameter equal to "true" in any letter case turns raw mode on; a missing,
        // empty or other value means false.
        String rawParm = ctx.getRequest().getParameter("raw");
        boolean raw = "true".equalsIgnoreCase(rawParm);
        RestWriteUtil.sendResult(
            ctx,
            RestWriteUtil.createResult(
                RestPmFields.buildPropertiesView(ctx, entry, raw)),
            HttpServletResponse.SC_OK);
    }
}
