/*
 * Changes user-role assignments on an existing entry or item from a JSON body. The body is read
 * and an edit is opened on the target. The edit is checked against the body's base version before
 * any role is applied. RestPmFields.applyUserRoles reports whether the body named any role, and
 * the edit is submitted only if it did, answering with an "assigned" result.
 */
package com.bralatix.sdk.http.rest;

import com.google.gson.JsonObject;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewEdit;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * Handler for the <code>POST /traction/rest/entry/{target}/assign</code>
 * operation.
 * 
 * <p>The operation fails if the request specifies no user-role changes.
 */
public final class AssignEntryOperation
{
    private AssignEntryOperation() {
        // not instantiable
    }

    public static final void execute(
        Context context,
        String targetIdSpec)
        throws
            TractionException,
            IOException
    {
        JsonObject body = RestWriteUtil.readJsonBody(context);
        TractionId id = RestWriteUtil.parseEntryOrItemId(context, targetIdSpec);
        NewEdit ne = context.getSdkFactory().createNewEntryEdit(id);

        // The base-version check runs before applyUserRoles, so it sees the edit before any role
        // change is made to it.
        RestWriteUtil.checkBaseVersion(body, ne);

        // A false return means the body contained none of the role keys; the message lists the
        // keys a caller may supply.
        if (!RestPmFields.applyUserRoles(context, ne, body)) {
            throw new MessageException(
                "No user-role changes specified."
                + " Provide \"assigned\", \"members\", \"owners\","
                + " and/or \"subscribed\"."
            );
        }

        TractionId newId = ne.submit();

        RestWriteUtil.sendResult(
            context,
            RestWriteUtil.createResult(context, newId, "assigned"),
            HttpServletResponse.SC_OK
        );
    }
}
