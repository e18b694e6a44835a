/*
 * Appends one or more attachments to an existing entry or item and reports the numbers they
 * received. The target id is parsed, an edit is opened on it, and the next free attachment number
 * is read both before and after the body's attachments are applied; the gap between those two
 * readings is the set of new numbers. The edit is submitted only if that gap is non-empty. The
 * response carries the new version's ids, a permalink URL and the list of numbers.
 */
package com.bralatix.sdk.http.rest;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonObject;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.edit.NewEdit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * Handler for the {@code POST /traction/rest/entry/{target}/attachments} operation.
 */
public final class AppendAttachmentsOperation
{
    private AppendAttachmentsOperation() {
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
        NewEdit ne = context.getSdkFactory().createNewEntryEdit(id);
        // Read before applyAttachments so the numbers handed out during that call can be recovered
        // afterwards.
        int firstNewNumber = ne.getNextAttachmentNumber();
        JsonObject body = RestWriteUtil.readWriteBody(context);
        RestWriteUtil.applyAttachments(context, ne, body);
        // Example: if the next number is 3 before and 5 after, the new attachments are 3 and 4; if
        // nothing was applied it stays 3, last becomes 2, and 2 < 3 triggers the error below.
        int lastNewNumber = ne.getNextAttachmentNumber() - 1;

        if (lastNewNumber < firstNewNumber) {
            throw new MessageException(
                "At least one attachment is required.");
        }

        TractionId newId = ne.submit();
        List<Integer> attachmentNumbers = new ArrayList<>();

        for (
            int number = firstNewNumber;
            number <= lastNewNumber;
            number++
        ) {
            attachmentNumbers.add(number);
        }

        TractionUrlGenerator urlgen
            = context.getUrl().getUrlGenerator();

        // Set before singleEntry is called, so the url placed in the result is generated in
        // permalink mode.
        urlgen.setPermalinkMode(true);
        RestWriteUtil.sendResult(
            context,
            RestWriteUtil.createResult(
                ImmutableMap.of(
                    "tractionId", newId.toString(),
                    "fqid", newId.getFqid(),
                    "url", urlgen.singleEntry(newId),
                    "action", "attached",
                    "attachmentNumbers", attachmentNumbers
                )
            ),
            HttpServletResponse.SC_OK
        );
    }
}
