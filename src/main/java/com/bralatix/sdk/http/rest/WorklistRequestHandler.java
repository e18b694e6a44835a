/*
 * Serves the REST endpoints for a user's worklist and for the worklist users of one entry. get and
 * post choose an operation from the path parts after the handler's path. A bare path, one keyword,
 * or "users" plus an entry id are the valid shapes, and any other shape raises a not-found
 * message. Per-user operations find the list owner through resolveTargetUser, while per-entry user
 * operations first require server-level worklist manager permission. Reads and changes go through
 * a Worklist built by the SDK factory for one owner, and every reply is an insertion-ordered map
 * sent with status 200.
 */
package com.bralatix.sdk.http.rest;

import com.google.common.collect.ImmutableSet;
import com.google.gson.JsonObject;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.list.Worklist;
import com.bralatix.sdk.util.OrderedListUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * Worklist endpoints.
 *
 * 1. Getting and updating worklists, maintaining worklist order.
 *
 * 2. Getting and replacing worklist users for an entry.
 */
public final class WorklistRequestHandler extends AbstractRestWriteRequestHandler {

    public WorklistRequestHandler(final Configuration config) {
        super(config);
    }
    
    
    @Override
    public final Set<String> getSupportedMethods() {
        // Only these two verbs are advertised, matching the get and post overrides below.
        return ImmutableSet.of("GET", "POST");
    }
    

    // GET worklist
    // GET worklist/users/<I>
    @Override
    public final void get(final Context context)
            throws TractionException, IOException {
        // An empty list means the bare worklist path, as the branch comments note; otherwise each
        // element is one path segment.
        final List<String> parts = RestWriteUtil.getTargetPathParts(context);
        if (parts.isEmpty()) {  // /worklist (a user's worklist)
            getWorklist(context);
            return;
        }

        // /worklist/users/<I> (list users on an entry)
        if (parts.size() == 2 && "users".equals(parts.get(0))) {
            // parts.get(1) is still the raw entry or item id; getWorklistUsers parses it after its
            // permission check.
            getWorklistUsers(context, parts.get(1));
            return;
        }
        // Every other shape falls through to here, for example /worklist/users with no id, or
        // three segments.
        throw notFound();
    }


    // POST worklist/add
    // POST worklist/remove
    // POST worklist/move
    // POST worklist/resetorder
    // POST worklist/users/<I>
    @Override
    public final void post(final Context context)
            throws TractionException, IOException {
        final List<String> parts = RestWriteUtil.getTargetPathParts(context);
        // An unknown single keyword breaks out of the switch, then fails the users check because
        // the size is 1, and ends at notFound.
        if (parts.size() == 1) {
            switch (parts.get(0)) {
                case "add":
                    modifyMembership(context, true);
                    return;
                case "remove":
                    modifyMembership(context, false);
                    return;
                case "move":
                    move(context);
                    return;
                case "resetorder":
                    resetOrder(context);
                    return;
                    
                default:
                    break;
            }
        }

        // /worklist/users/<I> (replace the users of an entry)
        if (parts.size() == 2 && "users".equals(parts.get(0))) {
            // parts.get(1) is the raw entry id; setWorklistUsers checks permission before parsing
            // it.
            setWorklistUsers(context, parts.get(1));
            return;
        }
        // Covers two-part paths not starting with "users" and any path with zero or more than two
        // parts.
        throw notFound();
    }


    // ---------------------------------------------------------
    // Worklist content and order (per user).
    // ---------------------------------------------------------

    /**
     * Get the worklist of a user (or of the authenticated user):
     * the entries on it, in their order on the list.
     */
    private final void getWorklist(final Context context)
            throws TractionException, IOException {
        // GET has no JSON body, so the optional owner comes from the query parameter; blank or
        // absent means the caller's own list.
        final User target = resolveTargetUser(context,
                context.getRequest().getParameter("user"));
        final Worklist worklist = context.getSdkFactory().createWorklist(target);
        // Entries are fetched with the context's default journal request, not one built from this
        // request's parameters.
        final EntrySet entries = worklist.getEntries(context.getDefaultJournalRequest());

        final TractionUrlGenerator urlgen = context.getUrl().getUrlGenerator();
        // Set before the loop so every singleEntry call below produces a permalink-form url.
        urlgen.setPermalinkMode(true);

        final List<Map<String, Object>> entriesOut = new ArrayList<>();
        // EntrySet's iterator is untyped here, hence the cast of each element to Entry.
        final Iterator<?> iterator = entries.iterator();
        while (iterator.hasNext()) {
            final Entry entry = (Entry) iterator.next();
            // LinkedHashMap keeps the JSON fields in insertion order: tractionId, fqid, title,
            // url.
            final Map<String, Object> e = new LinkedHashMap<>();
            final TractionId id = entry.getTractionId();
            e.put("tractionId", id.toString());
            e.put("fqid", id.getFqid());
            e.put("title", entry.getTitleItem().getContentText());
            e.put("url", urlgen.singleEntry(id));
            entriesOut.add(e);
        }

        final Map<String, Object> result = new LinkedHashMap<>();
        result.put("user", target.getName());
        result.put("entries", entriesOut);
        RestWriteUtil.sendResult(context, RestWriteUtil.createResult(result),
                HttpServletResponse.SC_OK);
    }


    /**
     * Add or remove an entry on a worklist: body ``entry`` is an
     * entry or item id; optional ``user`` (own worklist if omitted;
     * others require permission to manage their worklist).
     */
    private final void modifyMembership(final Context context,
            final boolean add)
            throws TractionException, IOException {
        // The entry field is required and is parsed before the owner is resolved, so a bad entry
        // id fails before any user lookup or permission check.
        final JsonObject body = RestWriteUtil.readJsonBody(context);
        final TractionId entryId = requireEntryId(context,
                RestWriteUtil.getRequiredString(body, "entry"));
        final User target = resolveTargetUser(context,
                RestWriteUtil.getString(body, "user"));

        final Worklist worklist = context.getSdkFactory().createWorklist(target);
        // The same owner and entry id drive both branches; only the Worklist call and the action
        // string differ.
        if (add) {
            worklist.add(entryId);
        }
        else {
            worklist.remove(entryId);
        }
        // The action string tells the client which of the two operations ran, e.g.
        // "worklist-added".
        sendWorklistResult(context, entryId, target,
                add ? "worklist-added" : "worklist-removed");
    }


    /**
     * Move an entry on a worklist: ``previous`` is the entry it
     * should be directly after (omitted = move to the top);
     * ``next`` is the entry it should be directly before (omitted =
     * move to the bottom). At least one of the two must be given.
     */
    private final void move(final Context context)
            throws TractionException, IOException {
        final JsonObject body = RestWriteUtil.readJsonBody(context);
        final TractionId entryId = requireEntryId(context,
                RestWriteUtil.getRequiredString(body, "entry"));
        final User target = resolveTargetUser(context,
                RestWriteUtil.getString(body, "user"));
        final String previousSpec = RestWriteUtil.getString(body, "previous");
        final String nextSpec = RestWriteUtil.getString(body, "next");

        // Each neighbour is parsed only if given, so an omitted field stays null and means top or
        // bottom as the method comment describes.
        final TractionId previous = (previousSpec == null) ? null :
                requireEntryId(context, previousSpec);
        final TractionId next = (nextSpec == null) ? null :
                requireEntryId(context, nextSpec);
        // With both omitted there is no position to move to, so the request is rejected before the
        // Worklist is touched.
        if (previous == null && next == null) {
            throw new MessageException(
                    "Supply \"previous\" and/or \"next\" (omit \"previous\" for top, \"next\" for bottom).");
        }

        // The Worklist does the reordering; this method only validates and passes the entry and
        // its two neighbours.
        context.getSdkFactory().createWorklist(target).move(entryId, previous, next);
        sendWorklistResult(context, entryId, target, "worklist-moved");
    }


    /**
     * Reset the order of a user's worklist.
     */
    private final void resetOrder(final Context context)
            throws TractionException, IOException {
        // The body carries only the optional owner field; no entry is involved in a reset.
        final JsonObject body = RestWriteUtil.readJsonBody(context);
        final User target = resolveTargetUser(context,
                RestWriteUtil.getString(body, "user"));

        // The reset is applied to the resolved owner's list only, after the permission check for
        // other users.
        context.getSdkFactory().createWorklist(target).resetOrder();

        final Map<String, Object> result = new LinkedHashMap<>();
        result.put("user", target.getName());
        result.put("action", "worklist-order-reset");
        RestWriteUtil.sendResult(context, RestWriteUtil.createResult(result),
                HttpServletResponse.SC_OK);
    }


    // ---------------------------------------------------------
    // Worklist users (per entry).
    // ---------------------------------------------------------

    private final void getWorklistUsers(final Context context,
            final String entryIdSpec)
            throws TractionException, IOException {
        // Permission is checked before the entry id is parsed, so a caller without it gets the
        // permission message even for a bad id.
        checkWorklistManagerX(context);
        final TractionId entryId = requireEntryId(context, entryIdSpec);

        final Map<String, Object> result = new LinkedHashMap<>();
        result.put("tractionId", entryId.toString());
        result.put("users", getWorklistUserNames(context, entryId));
        RestWriteUtil.sendResult(context, RestWriteUtil.createResult(result),
                HttpServletResponse.SC_OK);
    }


    /**
     * Replace the worklist users of an entry: body ``users`` is the
     * full desired set of user ids or names. Realized as per-user
     * add/remove operations for the differences only.
     */
    private final void setWorklistUsers(final Context context,
            final String entryIdSpec)
            throws TractionException, IOException {
        // Same order as in getWorklistUsers: permission first, then the entry id, then the body.
        checkWorklistManagerX(context);
        final TractionId entryId = requireEntryId(context, entryIdSpec);
        final JsonObject body = RestWriteUtil.readJsonBody(context);
        // The key must be present, but an empty array is accepted; then desired is empty and the
        // second loop removes the entry from every current user's list.
        if (!body.has("users")) {
            throw new MessageException(
                    "A \"users\" array is required (may be empty to clear).");
        }

        // Every spec is resolved before any list is changed, so one unknown user aborts the whole
        // request without touching any worklist.
        final Set<User> desired = new LinkedHashSet<>();
        for (final String userSpec : RestWriteUtil.getStringList(body, "users")) {
            desired.add(resolveUser(context, userSpec));
        }

        // Current users are read once, by the fqid of the original id, the same key
        // getWorklistUserNames uses.
        final List<User> current = OrderedListUtil.getWorklistUsersForEntry(
                context, String.valueOf(entryId.getOriginal().getFqid()));

        final List<String> added = new ArrayList<>();
        final List<String> removed = new ArrayList<>();
        // Only differences are applied; with current {a, b} and desired {b, c}, c is added, a is
        // removed and b is left as is.
        for (final User u : desired) {
            if (!containsUser(current, u)) {
                context.getSdkFactory().createWorklist(u).add(entryId);
                added.add(u.getName());
            }
        }
        // Iterates the snapshot taken before the additions, so users just added are never
        // considered for removal.
        for (final User u : current) {
            if (!containsUser(desired, u)) {
                context.getSdkFactory().createWorklist(u).remove(entryId);
                removed.add(u.getName());
            }
        }

        final Map<String, Object> result = new LinkedHashMap<>();
        result.put("tractionId", entryId.toString());
        result.put("action", "worklist-users-set");
        result.put("added", added);
        result.put("removed", removed);
        // Read again after the changes, so the reply shows the stored state rather than echoing
        // the requested set.
        result.put("users", getWorklistUserNames(context, entryId));
        RestWriteUtil.sendResult(context, RestWriteUtil.createResult(result),
                HttpServletResponse.SC_OK);
    }
    
    
    /**
     * Returns names in the order the lookup yields users, with an empty list when the entry is on
     * no worklist.
     */
    private static final List<String> getWorklistUserNames(
            final Context context, final TractionId entryId) {
        final List<String> names = new ArrayList<>();
        for (final User u : OrderedListUtil.getWorklistUsersForEntry(
                context, String.valueOf(entryId.getOriginal().getFqid()))) {
            names.add(u.getName());
        }
        return names;
    }


    // ---------------------------------------------------------
    // Helpers.
    // ---------------------------------------------------------

    private static final boolean containsUser(final Iterable<User> users,
            final User user) {
        // Users match by comparing getId() values, which lets a User resolved from the request
        // match one loaded for the entry; the scan is linear.
        for (final User u : users) {
            if (u.getId() == user.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolve the target worklist owner: blank -> the authenticated
     * user; another user -> requires permission to manage that user's
     * worklist.
     */
    private static final User resolveTargetUser(final Context context,
            final String userSpec) throws AuthenticationException {
        // No permission check is needed for the caller's own list.
        if (StringUtils.isBlank(userSpec)) {
            return context.getUser();
        }
        final User target = resolveUser(context, userSpec);
        // Naming yourself explicitly also skips the check, since only the ids are compared.
        if (target.getId() != context.getUser().getId()) {
            context.getSecurityManager().checkManageWorklistX(target);
        }
        return target;
    }
    
    private static final User resolveUser(final Context context,
            final String userSpec) {
        // Either a user id or a name is accepted; a null or invalid result becomes a not-found
        // message quoting the given spec.
        final User user = context.getSdkFactory().createUserFromIdOrName(userSpec);
        if (user == null || !user.isValid()) {
            throw new GenericNotFoundMessageException("Unrecognized user: " + userSpec);
        }
        return user;
    }

    private static final TractionId requireEntryId(final Context context,
            final String entryIdSpec) {
        // Accepts an entry or an item id; every caller here works with the getOriginal() of the
        // parsed id.
        return RestWriteUtil.parseEntryOrItemId(context, entryIdSpec).getOriginal();
    }

    private static final void checkWorklistManagerX(final Context context)
            throws AuthenticationException {
        // This is a single server-level permission, not per user: a worklist manager may read or
        // replace the users of any entry.
        if (!context.getServer().getPermissions(context).isWorklistManager()) {
            throw new MessageException("You can only edit your own worklist.");
        }
    }
    
    private static final void sendWorklistResult(final Context context,
            final TractionId entryId, final User target,
            final String action) throws IOException {
        // Shared reply for add, remove and move: entry ids, owner name and the action string, in
        // that order.
        final Map<String, Object> result = new LinkedHashMap<>();
        result.put("tractionId", entryId.toString());
        result.put("fqid", entryId.getFqid());
        result.put("user", target.getName());
        result.put("action", action);
        RestWriteUtil.sendResult(context, RestWriteUtil.createResult(result),
                HttpServletResponse.SC_OK);
    }
    
    private static final GenericNotFoundMessageException notFound() {
        // Returned rather than thrown, so callers write throw notFound() and the compiler sees the
        // branch end.
        return new GenericNotFoundMessageException("Unrecognized worklist operation.");
    }
    
}
