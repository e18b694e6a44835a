/*
 * Creates a new entry in a project from a JSON body. The project is resolved from the body's
 * "project" field, and a new entry is filled from the body's content fields. The entry must have a
 * non-blank title or content before its attachments are applied and it is submitted. The response
 * is a "created" result with status 201.
 */
package com.bralatix.sdk.http.rest;

import com.google.gson.JsonObject;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewEntry;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * Handler for the <code>POST /traction/rest/entry</code> operation.
 */
public final class CreateEntryOperation
{
    private CreateEntryOperation() {
        // not instantiable
    }

    public static final void execute(Context context)
        throws
            TractionException,
            IOException
    {
        JsonObject body = RestWriteUtil.readWriteBody(context);
        Project project
            = RestWriteUtil.resolveProject(
                  context,
                  RestWriteUtil.getString(body, "project")
              );
        NewEntry entry
            = context.getSdkFactory().createNewEntry(project);

        RestWriteUtil.applyContentFields(context, entry, body);

        if (
            StringUtils.isBlank(entry.getTitle())
            && StringUtils.isBlank(entry.getContent())
        ) {
            throw new MessageException(
                "A title or content is required."
            );
        }

        // As in the comment handler, the title and content check comes before applyAttachments, so
        // an entry with no text fails before attachments are handled.
        RestWriteUtil.applyAttachments(context, entry, body);

        TractionId newId = entry.submit();

        RestWriteUtil.sendResult(
            context,
            RestWriteUtil.createResult(context, newId, "created"),
            HttpServletResponse.SC_CREATED
        );
    }
}
