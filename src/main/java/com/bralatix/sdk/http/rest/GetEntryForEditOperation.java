/*
 * Returns an entry's current editable state as JSON so a client can prepare an update. An edit is
 * opened on the target in HTML content format, and its id, project, title, content, labels,
 * attachments, items and next attachment number are copied into an insertion-ordered map. The
 * target's version is added as a base version, together with whether the edit is current. Nothing
 * is submitted; the edit is only read.
 */
package com.bralatix.sdk.http.rest;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.file.FileData;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * Handler for the <code>GET /traction/rest/entry/{target}/edit</code>
 * operation.
 */
public final class GetEntryForEditOperation
{
    private GetEntryForEditOperation() {
        // not instantiable
    }

    public static final void execute(
        Context context,
        String targetIdSpec)
        throws
            TractionException,
            IOException
    {
        TractionId id = RestWriteUtil.parseEntryOrItemId(context, targetIdSpec);
        // HTML is requested when the edit is opened; the "contentFormat" field reports whatever
        // getContentFormat then returns.
        NewEdit ne =
            context.getSdkFactory().createNewEntryEdit(
                id,
                NewContentEntry.ContentFormat.HTML
            );
        Entry target = ne.getTarget();
        Map<String, Object> result = new LinkedHashMap<>();

        result.put("tractionId", ne.getTractionId().toString());
        result.put("fqid", ne.getTractionId().getFqid());
        result.put("project", ne.getProject().getName());
        result.put("title", ne.getTitle());
        result.put("contentFormat", contentFormatToString(ne.getContentFormat()));
        result.put("content", ne.getContent());

        List<String> labels = ne.getLabels();

        // Null labels become an empty list, so the "labels" key is always present.
        result.put("labels", (labels != null) ? labels : ImmutableList.of());

        // "attachments" is always a list. "nextAttachmentNumber" is the number the next added
        // attachment would take, the same value AppendAttachmentsOperation reads before applying
        // attachments.
        result.put("attachments", buildAttachments(ne.getAttachments()));
        result.put("nextAttachmentNumber", ne.getNextAttachmentNumber());

        // Unlike labels and attachments, the "items" key is omitted entirely when getItems is
        // null.
        Map<Integer, String> items = ne.getItems();

        if (items != null) {
            Map<String, String> itemsOut = new LinkedHashMap<>();

            for (Map.Entry<Integer, String> item : items.entrySet()) {
                // Integer keys become strings because JSON object keys are strings; for example,
                // key 2 becomes "2", in the source map's iteration order.
                itemsOut.put(String.valueOf(item.getKey()), item.getValue());
            }

            result.put("items", itemsOut);
        }

        // The target's version is the base version for a later optimistic-lock check:
        result.put("baseVersion", Long.toString(target.getVersionId().getFqid()));
        result.put("isCurrent", ne.isCurrent());
        RestWriteUtil.sendResult(
            context,
            RestWriteUtil.createResult(result),
            HttpServletResponse.SC_OK
        );
    }

    /**
     * Builds one map per FileData. number, filename and contentType are always present, possibly
     * as null, and description appears only when non-null. Null or empty input yields an empty
     * immutable list.
     */
    private static final List<Map<String, Object>> buildAttachments(
        List<FileData> attachments)
    {
        if ((attachments == null) || attachments.isEmpty()) {
            return ImmutableList.of();
        }

        ImmutableList.Builder<Map<String, Object>> ret = ImmutableList.builder();

        for (FileData fd : attachments) {
            Map<String, Object> attachment = new LinkedHashMap<>();

            attachment.put("number", fd.getNumber());
            attachment.put("filename", fd.getFilename());
            attachment.put("contentType", fd.getContentType());

            String description = fd.getDescription();

            if (description != null) {
                attachment.put("description", description);
            }

            ret.add(attachment);
        }

        return ret.build();
    }

    private static final String contentFormatToString(
        NewContentEntry.ContentFormat format)
    {
        // A switch expression over an enum must cover every constant, so a new ContentFormat
        // constant needs its own case here before this compiles.
        return switch (format) {
            case HTML -> "html";
            case TEXT -> "text";
            case UNSPECIFIED -> "unspecified";
        };
    }
}
