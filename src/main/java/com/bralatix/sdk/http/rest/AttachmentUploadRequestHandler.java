/*
 * Accepts file uploads and stages each one for later use, answering with a serverFileId for every
 * file. A multipart request has its CSRF check run and its file parts staged directly. Any other
 * request is read as JSON, either a single attachment object or an "attachments" array, and each
 * object is resolved to a temp file before staging. Every staged file becomes a small map of id,
 * filename and optional content type, and the request fails if nothing was staged.
 */
package com.bralatix.sdk.http.rest;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.file.TempFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

/**
 * REST handler for <code>POST /traction/rest/attachment</code>.
 * 
 * <p>Stages uploaded files server-side and returns a {@code serverFileId} for
 * each, for reference in subsequent entry requests.
 */
public final class AttachmentUploadRequestHandler
    extends AbstractRestWriteRequestHandler
{
    /**
     * Construct an instance from required configuration resources.
     * 
     * @param config
     *     shared configuration
     */
    public AttachmentUploadRequestHandler(Configuration config)
    {
        super(config);
    }

    @Override
    public final Set<String> getSupportedMethods() {
        // Only POST is advertised; the other methods keep the base class behavior of throwing
        // MethodNotImplementedException.
        return ImmutableSet.of("POST");
    }

    /**
     * Stage one or more uploaded files, either as multipart file parts or
     * supplied in a JSON body.
     * 
     * <p>Staged files can later be used only by the current user.
     */
    @Override
    public final void post(Context context)
        throws
            TractionException,
            IOException
    {
        List<Object> stagedFiles = new ArrayList<>();

        // The body format decides the path: multipart parts are staged as uploaded, while every
        // other request body is parsed as JSON.
        if (RestWriteUtil.isMultipart(context.getRequest())) {
            RestWriteUtil.checkMultipartCsrf(context);

            // A null list from getFiles is handled like an empty one, which then reaches the
            // empty-result error below.
            List<? extends TempFile> uploaded = context.getRequest().getFiles();

            if (uploaded != null) {
                for (TempFile tempFile : uploaded) {
                    stagedFiles.add(stage(context, tempFile));
                }
            }
        } else {
            JsonObject body = RestWriteUtil.readJsonBody(context);

            // Objects are resolved and staged in array order, so the "files" array in the response
            // follows the order of the request.
            for (JsonObject attachment : getAttachmentObjects(body)) {
                stagedFiles.add(
                    stage(
                        context,
                        RestWriteUtil.resolveAttachmentTempFile(
                            context,
                            attachment
                        )
                    )
                );
            }
        }

        // Reached with an empty list when a multipart request has no file parts or a JSON
        // "attachments" array is empty.
        if (stagedFiles.isEmpty()) {
            throw new MessageException(
                "At least one file must be supplied, either as a multipart"
                + " file part or via \"contentBase64\"."
            );
        }

        RestWriteUtil.sendResult(
            context,
            RestWriteUtil.createResult(
                ImmutableMap.of("files", stagedFiles)
            ),
            HttpServletResponse.SC_OK
        );
    }

    /**
     * Returns the objects to stage: the body itself when it has no "attachments" key, otherwise
     * each element of that array. Because the whole list is built before the caller's loop starts,
     * a non-array value or a non-object element fails the request before any file is staged.
     */
    private static final List<JsonObject> getAttachmentObjects(JsonObject body) {
        if (!body.has("attachments")) {
            // a body without "attachments" is itself a single attachment
            return List.of(body);
        }

        JsonElement attachments = body.get("attachments");

        if (!attachments.isJsonArray()) {
            throw new MessageException("Expected an array for \"attachments\".");
        }

        List<JsonObject> ret = new ArrayList<>();

        for (JsonElement elm : attachments.getAsJsonArray()) {
            if (!elm.isJsonObject()) {
                throw new MessageException(
                    "Expected an array of objects for \"attachments\"."
                );
            }

            ret.add(elm.getAsJsonObject());
        }

        return ret;
    }

    /**
     * Registers the file with AttachmentStaging and builds its response entry. The LinkedHashMap
     * keeps serverFileId, filename and contentType in that order in the output, and contentType is
     * omitted rather than written as null when the file has none.
     */
    private static final Map<String, String> stage(
        Context context,
        TempFile tempFile)
    {
        String serverFileId = AttachmentStaging.stage(context, tempFile);

        Map<String, String> entry = new LinkedHashMap<>();
        entry.put("serverFileId", serverFileId);
        entry.put("filename", tempFile.getFilename());

        if (tempFile.getContentType() != null) {
            entry.put("contentType", tempFile.getContentType());
        }

        return entry;
    }
}
