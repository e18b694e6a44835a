/*
 * Routes requests under the entry path to single-purpose operation classes, by HTTP method and by
 * the path parts after the handler's prefix. GET and the target-specific POST routes need exactly
 * two parts: a target id and an operation name. POST with no parts creates an entry, PUT takes one
 * part for a full update or two parts ending in "properties", and DELETE takes one part to erase.
 * Any other shape or name ends in a generic not-found error, and on some routes an
 * InvalidTargetMessageException from the operation is rethrown as not-found with the same message.
 */
package com.bralatix.sdk.http.rest;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.InvalidTargetMessageException;
import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.edit.NewStatusChange;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * Handler for <code>/traction/rest/entry/{target}/...</code> operations.
 * 
 * <p>This handler owns only path dispatch; each operation (such as
 * {@link GetEntryForEditOperation}) is implemented in its own class.
 */
public final class EntryRequestHandler
    extends AbstractRestWriteRequestHandler
{
    public EntryRequestHandler(Configuration config)
    {
        super(config);
    }

    @Override
    public final Set<String> getSupportedMethods() {
        return ImmutableSet.of("GET", "POST", "PUT", "DELETE");
    }

    @Override
    public final void get(Context context)
        throws
            TractionException,
            IOException
    {
        // With parts such as [id, "edit"], the first element is passed on as the target spec and
        // the second selects the operation.
        List<String> parts = RestWriteUtil.getTargetPathParts(context);

        if (parts.size() == 2) {
            String targetIdSpec = parts.get(0);

            // An invalid target reported by any of the three GET operations reaches the client as
            // not found.
            try {
                // A name that matches no case leaves the switch without returning and reaches the
                // not-found throw below.
                switch (parts.get(1)) {
                    case "edit" -> {
                        GetEntryForEditOperation.execute(context, targetIdSpec);
                        return;
                    }
                    case "properties" -> {
                        GetEntryPropertiesOperation.execute(context, targetIdSpec);
                        return;
                    }
                    case "actions" -> {
                        ListLabelActionsOperation.execute(context, targetIdSpec);
                        return;
                    }
                }
            } catch (InvalidTargetMessageException e) {
                throw asNotFound(e);
            }
        }

        throw notFound();
    }

    @Override
    public final void post(Context context)
        throws
            TractionException,
            IOException
    {
        List<String> parts = RestWriteUtil.getTargetPathParts(context);

        // An empty parts list means the request named no target, which is the create-entry route.
        if (parts.isEmpty()) {
            CreateEntryOperation.execute(context);
            return;
        }

        if (parts.size() == 2) {
            String targetIdSpec = parts.get(0);

            switch (parts.get(1)) {
                // The move, tags, publish, unpublish, reject and show routes are not wrapped, so
                // an InvalidTargetMessageException from them propagates unchanged instead of
                // becoming not-found.
                case "move" -> {
                    MoveEntryOperation.execute(context, targetIdSpec);
                    return;
                }
                case "tags" -> {
                    ReclassifyOperation.execute(context, targetIdSpec);
                    return;
                }
                case "attachments" -> {
                    try {
                        AppendAttachmentsOperation.execute(context, targetIdSpec);
                        return;
                    } catch (InvalidTargetMessageException e) {
                        throw asNotFound(e);
                    }
                }
                case "dates" -> {
                    try {
                        SetEntryDatesOperation.execute(context, targetIdSpec);
                        return;
                    } catch (InvalidTargetMessageException e) {
                        throw asNotFound(e);
                    }
                }
                case "assign" -> {
                    try {
                        AssignEntryOperation.execute(context, targetIdSpec);
                        return;
                    } catch (InvalidTargetMessageException e) {
                        throw asNotFound(e);
                    }
                }
                case "status" -> {
                    try {
                        SetEntryStatusOperation.execute(context, targetIdSpec);
                        return;
                    } catch (InvalidTargetMessageException e) {
                        throw asNotFound(e);
                    }
                }
                case "publish" -> {
                    ModerateEntryOperation.execute(
                        context,
                        targetIdSpec,
                        NewStatusChange.StatusChangeKeyword.PUBLISH
                    );
                    return;
                }
                case "unpublish" -> {
                    ModerateEntryOperation.execute(
                        context,
                        targetIdSpec,
                        NewStatusChange.StatusChangeKeyword.UNPUBLISH
                    );
                    return;
                }
                // The "reject" route uses the HIDE keyword, and "show" below uses SHOW.
                case "reject" -> {
                    ModerateEntryOperation.execute(
                        context,
                        targetIdSpec,
                        NewStatusChange.StatusChangeKeyword.HIDE
                    );
                    return;
                }
                case "show" -> {
                    ModerateEntryOperation.execute(
                        context,
                        targetIdSpec,
                        NewStatusChange.StatusChangeKeyword.SHOW
                    );
                    return;
                }
            }
        }

        throw notFound();
    }

    @Override
    public final void put(Context context)
        throws
            TractionException,
            IOException
    {
        List<String> parts = RestWriteUtil.getTargetPathParts(context);

        // Both PUT routes share one translation of invalid targets into not-found.
        try {
            if (parts.size() == 1) {
                UpdateEntryOperation.execute(context, parts.get(0));
                return;
            }
            // A two-part PUT matches only when the second part is exactly "properties"; any other
            // two-part path falls through to not-found.
            if ((parts.size() == 2) && "properties".equals(parts.get(1))) {
                UpdateEntryPropertiesOperation.execute(context, parts.get(0));
                return;
            }
        } catch (InvalidTargetMessageException e) {
            throw asNotFound(e);
        }

        throw notFound();
    }

    @Override
    public final void delete(Context context)
        throws
            TractionException,
            IOException
    {
        List<String> parts = RestWriteUtil.getTargetPathParts(context);

        // No translation here, so an invalid target during erasure propagates as thrown by the
        // operation.
        if (parts.size() == 1) {
            EraseEntryOperation.execute(context, parts.get(0));
            return;
        }

        throw notFound();
    }

    /**
     * Returns a new exception on each call; callers throw the returned value themselves.
     */
    private static final GenericNotFoundMessageException notFound() {
        return new GenericNotFoundMessageException(
            "Unrecognized entry operation."
        );
    }

    /**
     * Keeps the original message and attaches the original exception as the cause, so the client
     * sees the same text while the error type becomes not-found.
     */
    private static final GenericNotFoundMessageException asNotFound(
        InvalidTargetMessageException e)
    {
        return new GenericNotFoundMessageException(e.getMessage(), e);
    }
}
