package com.bralatix.sdk.http.rest;

import com.google.gson.JsonObject;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewStatusChange;
import com.bralatix.sdk.edit.NewStatusChange.StatusChangeAction;
import com.bralatix.sdk.edit.NewStatusChange.StatusChangeKeyword;
import com.bralatix.sdk.http.TractionRequest;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.Strings;

/**
 * Handles a <code>POST</code> (HTTP) request for the
 * <code>publish</code>, <code>unpublish</code>, <code>hide</code>,
 * and <code>show</code> actions on a Traction entry via the REST API.
 *
 * <p>A request may carry a JSON body
 * <pre>
 *   { "version": "&lt;version&gt;" }
 * </pre>
 * selecting which entry version to operate on:
 * <ul>
 * <li><code>publish</code>: <code>draft</code> (default) or
 *     <code>exact</code></li>
 * <li><code>unpublish</code>: <code>published</code> (default) or
 *     <code>exact</code></li>
 * <li><code>hide</code>: <code>draft</code> (default),
 *     <code>published</code>, <code>exact</code>, or <code>all</code></li>
 * <li><code>show</code>: only <code>exact</code></li>
 * </ul>
 * If no body is supplied, or no <code>version</code> is supplied, the
 * respective default version is used.</p>
 */
public final class ModerateEntryOperation
{
    private ModerateEntryOperation()
    {
        //nothing
    }

    /**
     * Executes the operation.
     *
     * @param   ctx discovered context information; not null
     * @param   tractionId ID in the REST request specifying a top-level entry;
     *          not null
     * @param   action keyword for the status-change action; not null
     *
     * @throws  TractionException if there is a problem making the client's
     *          request
     * @throws  IOException if there is an error while interacting with the
     *          servlet plumbing
     */
    public static final void execute(
        Context ctx, String tractionId, NewStatusChange.StatusChangeKeyword action)
        throws TractionException, IOException
    {
        TractionId id =
            RestWriteUtil.parseEntryOrItemId(ctx, tractionId);
        // ENTRY is a top-level entry; item and other IDs are rejected because moderation applies
        // only to whole entries.
        if (id.getType() != TractionId.ENTRY)
        {
            throw new MessageException(id + " does not refer to an entry.");
        }

        // The version is read before the change is created, so a bad body or version value fails
        // without creating a change.
        String version = readOptionalVersion(ctx);

        StatusChangeAction sca = resolveAction(action, version);
        NewStatusChange change = ctx.getSdkFactory()
            .createNewStatusChange(sca, id.getProject());
        // addTarget returning false means the entry's current state does not allow this action;
        // nothing is submitted in that case.
        if (!change.addTarget(id))
        {
            throw new MessageException(
                id + " is not in a state that can be "
                    + pastTense(action) + ".");
        }
        change.submit();

        RestWriteUtil.sendResult(
            ctx,
            RestWriteUtil.createResult(ctx, id, pastTense(action)),
            HttpServletResponse.SC_OK);
    }

    /**
     * Reads the optional JSON request body and extracts the
     * <code>version</code> member.
     *
     * @param   ctx discovered context information; not null
     *
     * @return  The <code>version</code> member of the JSON request body, or
     *          <code>null</code> if the request has no (or an empty or
     *          non-JSON) body, or the body carries no <code>version</code>
     *          member.
     */
    private static final String readOptionalVersion(Context ctx)
    {
        TractionRequest req = ctx.getRequest();
        // The body is parsed only when it is non-empty and declared as JSON (prefix match, any
        // case, so charset suffixes pass); otherwise the default version applies.
        if (req.getContentLength() > 0
            && Strings.CI.startsWith(req.getContentType(), "application/json"))
        {
            JsonObject body = RestWriteUtil.readJsonBody(ctx);
            return RestWriteUtil.getString(body, "version");
        }

        return null;
    }

    /**
     * Maps a moderation verb plus an optional <code>version</code> string to
     * the corresponding {@link StatusChangeAction}.
     */
    private static final StatusChangeAction resolveAction(
        StatusChangeKeyword keyword, String version)
    {
        // Null and blank both become "", which selects each verb's default; trimming and
        // lower-casing make " Draft " equal "draft".
        String v = (version == null) ? "" : version.trim().toLowerCase();
        switch (keyword)
        {
            case PUBLISH:
                switch (v)
                {
                    case "":
                    case "draft":
                    // "current" is accepted as an alias for the default version of publish,
                    // unpublish and hide, but not of show.
                    case "current":
                        return StatusChangeAction.PUBLISH_DRAFT;
                    case "exact":
                        return StatusChangeAction.PUBLISH_EXACT;
                    default:
                        throw badVersion(keyword, version, "draft, exact");
                }

            case UNPUBLISH:
                switch (v)
                {
                    case "":
                    case "published":
                    case "current":
                        return StatusChangeAction.UNPUBLISH_PUBLISHED;
                    case "exact":
                        return StatusChangeAction.UNPUBLISH_EXACT;
                    default:
                        throw badVersion(keyword, version, "published, exact");
                }

            case HIDE:
                switch (v)
                {
                    case "":
                    case "draft":
                    case "current":
                        return StatusChangeAction.HIDE_DRAFT;
                    case "published":
                        return StatusChangeAction.HIDE_PUBLISHED;
                    case "exact":
                        return StatusChangeAction.HIDE_EXACT;
                    case "all":
                        return StatusChangeAction.HIDE_ALL;
                    default:
                        throw badVersion(keyword, version,
                            "draft, published, exact, all");
                }

            case SHOW:
                switch (v)
                {
                    // Show has only the exact form, so an empty version is treated the same as
                    // "exact".
                    case "":
                    case "exact":
                        return StatusChangeAction.SHOW_EXACT;
                    default:
                        throw badVersion(keyword, version, "exact");
                }

            default:
                throw new MessageException("Unsupported moderation action.");
        }
    }

    private static final MessageException badVersion(
        StatusChangeKeyword keyword, String version, String allowed)
    {
        // The error repeats the version as the client sent it, untrimmed, not the normalized form.
        return new MessageException(
            "Unsupported \"version\" value \"" + version
                + "\" for " + keyword.getSimpleName() + "; expected one of: "
                + allowed + ".");
    }

    private static final String pastTense(StatusChangeKeyword keyword)
    {
        switch (keyword)
        {
            case PUBLISH:   return "published";
            case UNPUBLISH: return "unpublished";
            // Hide reports "rejected" rather than "hidden"; this word appears in both the state
            // error message and the result sent to the client.
            case HIDE:      return "rejected";
            case SHOW:      return "shown";
            default:        return keyword.getSimpleName();
        }
    }
}
