package com.bralatix.sdk.http.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.edit.NewSingleReclassify;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * Handles a {@code POST} request to <code>/rest/v1/Entry-1234</code> or
 * <code>/rest/v1/Item-1234</code> and the REST equivalent of {@code Tag}
 * ({@code NewSingleReclassify}); operates only on one entry or item.
 */
public final class ReclassifyOperation
{
    private ReclassifyOperation()
    {
        //nothing
    }

    /**
     * Executes the tagging operation for an Entry or Item.
     *
     * @param   ctx discovered runtime context information; not null
     * @param   tractionId Entry or Item to be tagged; not null; must
     *          represent an entry or item and not something else like a
     *          project or journal.
     *
     * @throws  AuthenticationException if the user is not authorized to tag
     *          the indicated entry/item.
     * @throws  MessageException if an illegal or unsupported reclassification
     *          was requested.
     * @throws  IOException if there were problems interacting with the client
     *          connection
     * @throws  TractionException if there was a problem obtaining the
     *          necessary objects from Traction
     */
    public static final void execute(Context ctx, String tractionId)
        throws TractionException, IOException
    {
        TractionId id = RestWriteUtil.parseEntryOrItemId(ctx, tractionId);
        int idType = id.getType();
        // Type 0 is an entry and type 3 an item; only these two can be reclassified.
        if (idType != 0 && idType != 3)
        {
            throw new MessageException(
                id + " does not refer to an entry or item.");
        }

        Project project = id.getProject();

        JsonObject body = RestWriteUtil.readJsonBody(ctx);

        //allow either a top-level "changes" array or the body itself as a
        //single change
        JsonArray changes;
        // A body with no "changes" member is wrapped as a one-element array, so {"add":[...]} and
        // {"changes":[{"add":[...]}]} behave the same.
        if (body.has("changes"))
        {
            JsonElement changesElm = body.get("changes");
            if (!changesElm.isJsonArray())
            {
                throw new MessageException(
                    "Expected an array for \"changes\".");
            }
            changes = changesElm.getAsJsonArray();
        }
        else
        {
            changes = new JsonArray();
            changes.add(body);
        }

        NewSingleReclassify nsr = ctx.getSdkFactory().createNewSingleReclassify(id);
        int requested = 0;
        for (JsonElement changeElm: changes)
        {
            // Every element must be an object; a single bad element rejects the whole request
            // before anything is submitted.
            if (!changeElm.isJsonObject())
            {
                throw new MessageException(
                    "Expected an array of objects for \"changes\".");
            }

            requested += applyChange(ctx, nsr, project, changeElm.getAsJsonObject());
        }

        // Counts requested labels, not effective changes: an empty "changes" array, or objects
        // with no add or remove, is an error.
        if (requested == 0)
        {
            throw new MessageException("No tag changes specified.");
        }

        // Labels that were requested but change nothing (for example, adding one already present)
        // lead to "unchanged" without submitting.
        if (!nsr.hasChangesToPerform())
        {
            RestWriteUtil.sendResult(
                ctx,
                RestWriteUtil.createResult(ctx, id, "unchanged"),
                HttpServletResponse.SC_OK);
            return;
        }

        nsr.submit();

        RestWriteUtil.sendResult(
            ctx,
            RestWriteUtil.createResult(ctx, id, "tagged"),
            HttpServletResponse.SC_OK);
    }

    /**
     * Applies the additions and removals named in a single outer "changes"
     * array element to the {@link NewSingleReclassify} request.  The array
     * element is a {@link JsonObject} with three properties:
     * <ul>
     * <li>{@code itemId} using JSON type integer.  If not provided,
     *     zero is assumed.
     * <li>{@code add} using JSON type array of string.  If not provided, no
     *     add operation occurs.  Entries must be rapid selectors.
     * <li>{@code remove} using JSON type array of string.  If not provided, no
     *     remove operation occurs.  Entries must be rapid selectors.
     * </ul>
     *
     * @param   ctx discovered context information; not null
     * @param   nsr as-yet-not-submitted NewSingleReclassify instance; not null
     * @param   project where this NSR will be applied; not null
     * @param   change list of labels to be added and removed; not null
     *
     * @return  the number of label changes requested
     *
     * @throws  AuthenticationException if the user is not permitted to make
     *          the change
     */
    private static final int applyChange(
        Context ctx, NewSingleReclassify nsr, Project project, JsonObject change)
        throws AuthenticationException
    {
        // Item 0 addresses the entry itself; without "itemId", labels apply to the entry.
        int itemId = 0;
        JsonElement itemIdElm = change.get("itemId");
        if (itemIdElm != null && !itemIdElm.isJsonNull())
        {
            //negative values are rejected; zero is OK
            itemId = itemIdElm.getAsInt();
            // getAsInt fails on non-numeric values before this check; it truncates fractions, so
            // 1.7 becomes item 1.
            if (itemId < 0)
            {
                throw new MessageException(
                    "\"itemId\" must not be negative.");
            }
        }

        int requested = 0;
        // Adds are queued before removes within one change object; each label counts as one toward
        // the requested total.
        for (String label: RestWriteUtil.getStringList(change, "add"))
        {
            nsr.add(itemId, parseLabel(ctx, project, label));
            requested++;
        }
        for (String label: RestWriteUtil.getStringList(change, "remove"))
        {
            nsr.remove(itemId, parseLabel(ctx, project, label));
            requested++;
        }
        return requested;
    }

    /**
     * Converts a rapid selector (RS) to a LabelName
     */
    private static final LabelName parseLabel(
        Context ctx, Project project, String label)
    {
        try
        {
            return ctx.getRapidSelector().parseLabelName(label, project);
        }
        catch (UnrecognizedLabelException ex)
        {
            // Maps the lookup failure to a client-facing message that repeats the selector as
            // sent.
            throw new MessageException("Unrecognized label: " + label, ex);
        }
    }
}
