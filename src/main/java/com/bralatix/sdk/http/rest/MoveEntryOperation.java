package com.bralatix.sdk.http.rest;

import com.google.gson.JsonObject;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.NewErasure;
import com.bralatix.sdk.edit.RequestedTemplate;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * Handles a POST request to <code>/rest/v1/Entry-1234</code> with
 * a JSON object that asks to move an entry from its project of residence to a
 * different destination project.
 *
 * <p>The entry is copied into the destination project; then all versions of
 * the original entry are erased and its content is replaced with a single
 * <code>[[ /token excise_copy_forward fqid='...' ]]</code> token referring to
 * the new copy.</p>
 *
 * <p>USER RIGHTS: The operation requires MOVEX access for the entry and the
 * destination project.</p>
 */
public final class MoveEntryOperation
{
    private MoveEntryOperation()
    {
        //nothing
    }

    private static final String getForwardToCopiedEntryToken(TractionId id)
    {
        return "[[ /token excise_copy_forward fqid='" + id.getFqid() + "' ]]";
    }

    /**
     * Executes the operation.
     *
     * @param   ctx discovered context information; not null
     * @param   tractionId ID in the REST request specifying an entry; not null
     *
     * @throws  TractionException if there was a problem making the request
     * @throws  IOException if there is an error while interacting with the
     *          servlet plumbing
     */
    public static final void execute(Context ctx, String tractionId)
        throws TractionException, IOException
    {
        TractionId id = RestWriteUtil.parseEntryOrItemId(ctx, tractionId);
        // Only a top-level entry (type ENTRY) can be moved; items are rejected.
        if (id.getType() != TractionId.ENTRY)
        {
            throw new MessageException(id + " does not refer to an entry.");
        }

        JsonObject body = RestWriteUtil.readJsonBody(ctx);
        Project destination = RestWriteUtil.resolveProject(
            ctx,
            RestWriteUtil.getRequiredString(body, "destination"));

        // Rights are checked before any write so that a refused move leaves both projects
        // untouched.
        ctx.getSecurityManager().checkMoveX(id, destination);

        //create a copy of the entry in the destination project
        NewEntry publicCopy = ctx.getSdkFactory().createNewEntryFromEntry(
            destination,
            RequestedTemplate.getInstance(
                id, false, NewContentEntry.ContentFormat.HTML));

        // The copy is submitted first so its new ID exists for the forward token written into the
        // original.
        TractionId newlyCreatedId = publicCopy.submit();

        //erase the original entry and replace its content with a token that
        //forwards to the new copy
        try
        {
            // If erasure fails after the copy succeeded, the copy stays in place; the error names
            // both IDs so the duplicate can be found.
            NewErasure erasure =
                ctx.getSdkFactory().createNewErasure(id.getProject());
            erasure.eraseAllVersions(id);
            erasure.setContent(getForwardToCopiedEntryToken(newlyCreatedId));
            erasure.submit();
        }
        catch (TractionException | RuntimeException ex)
        {
            throw new MessageException(
                "The entry was copied to " + newlyCreatedId
                    + " but the original " + id
                    + " could not be erased: " + ex.getMessage(),
                ex);
        }

        RestWriteUtil.sendResult(
            ctx,
            RestWriteUtil.createResult(ctx, newlyCreatedId, "moved"),
            HttpServletResponse.SC_OK);
    }
}
