/*
 * Creates a comment on an existing entry or item from a JSON body. The body's required "target" is
 * parsed to an id, and the project comes from the optional "project" field or, failing that, from
 * the target itself. A new comment is filled from the body's content fields and refused if both
 * its title and its content are blank. Otherwise its attachments are applied and it is submitted,
 * answering with 201 Created.
 */
package com.bralatix.sdk.http.rest;

import com.google.common.collect.ImmutableSet;
import com.google.gson.JsonObject;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewEntry;

import java.io.IOException;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * Request handler for the REST {@code POST /traction/rest/comment} method.
 */
public final class CommentRequestHandler
    extends AbstractRestWriteRequestHandler
{
    public CommentRequestHandler(Configuration config)
    {
        super(config);
    }

    @Override
    public final Set<String> getSupportedMethods() {
        return ImmutableSet.of("POST");
    }

    @Override
    public final void post(Context context)
        throws
            TractionException,
            IOException
    {
        JsonObject body = RestWriteUtil.readWriteBody(context);
        TractionId target
            = RestWriteUtil.parseEntryOrItemId(
                  context,
                  RestWriteUtil.getRequiredString(body, "target")
              );
        String projectSpec = RestWriteUtil.getString(body, "project");
        Project project;

        if (projectSpec != null) {
            project = RestWriteUtil.resolveProject(context, projectSpec);
        } else {
            // infer the project from the target itself
            project = target.getProject();
        }

        NewEntry comment
            = context.getSdkFactory().createNewComment(project, target);

        RestWriteUtil.applyContentFields(context, comment, body);

        // isBlank treats null, empty and whitespace-only strings alike, so the request fails only
        // when both are blank; for example, title "  " with content "ok" passes.
        if (
            StringUtils.isBlank(comment.getTitle())
            && StringUtils.isBlank(comment.getContent())
        ) {
            throw new MessageException(
                "A title or content is required."
            );
        }

        // Attachments are applied only after the blank check, so a request rejected for missing
        // text never reaches applyAttachments.
        RestWriteUtil.applyAttachments(context, comment, body);

        TractionId newId = comment.submit();

        RestWriteUtil.sendResult(
            context,
            RestWriteUtil.createResult(context, newId, "created"),
            HttpServletResponse.SC_CREATED
        );
    }
}
