/*
 * Describes a user search: an implementation supplies the UserQuery and permission flags, and
 * default methods derive the rest. asPredicate tests records with UserData.matchesQuery. The other
 * two methods turn scope properties into user sets. Project scope takes a set of project id
 * strings and joins their members. Goal scope takes one long id and joins the owners and members
 * of that entry. Both filter users by the query's status filter.
 */
package core.traction.journal.atom.data;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.UserQuery;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.User_;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public interface UserDataQuery  {

    public UserQuery getUserQuery();

    public boolean canAdmin();

    public boolean canAccessAddressBook();

    public default Predicate<UserData> asPredicate() {
        return data -> data.matchesQuery(this);
    }

    public default Set<User_> getProjectMembers() {

        UserQuery userQuery = getUserQuery();

        // collect the projects whose members must be consulted
        Set<Project> projects
                = SimpleProperties.loadSet(userQuery.getProperties(),
                        "project_members_scope").stream()
                .map(s -> {
                    return userQuery.getContext().getSdkFactory()
                            .createProject(userQuery.getContext(),
                                    NativeTypeConversion.stringToInt(s, -1));
                })
                .collect(Collectors.toSet());

        // With no scope, callers get an immutable empty set; otherwise they get a new mutable
        // HashSet.
        if (projects.isEmpty()) {
            return ImmutableSet.of();
        }

        Set<User_> ret = new HashSet<>();
        // Members of every scoped project are merged, and the set collapses users who appear in
        // several projects.
        for (Project project : projects) {
            UserSet members = project.getMembers(userQuery.getContext());
            members.get(userQuery.getStatusFilter(), UserSet.SortOrder.NONE)
                    .forEachRemaining(u -> ret.add((User_) u));
        }

        return ret;
    }

    public default Set<User_> getGoalOwnersAndMembers() {
        UserQuery userQuery = getUserQuery();

        // A missing property falls back to Long.MIN_VALUE, which the negative check below turns
        // into an empty result.
        long fqid = SimpleProperties.loadLong(userQuery.getProperties(),
                "goal_members_scope", Long.MIN_VALUE);

        if (fqid < 0) {
            return ImmutableSet.of();
        }

        Context context = userQuery.getContext();

        TractionId id = context.getSdkFactory().createTractionId(context, fqid);

        if (!id.isValid()) {
            return ImmutableSet.of();
        }

        Entry goalEntry;
        // A failed fetch is logged as a warning and gives an empty set instead of propagating the
        // exception.
        try {
            goalEntry = context.getJournal().getEntry(id, context.createCleanJournalRequest());
        } catch (AuthenticationException | JournalException ex) {
            Debug.logWarning(Debug.user, ex, "Failed to retrieve goal owners and members for " + id);
            return ImmutableSet.of();
        }

        Set<User_> ret = new HashSet<>();

        // Owners and members are merged into one set, so a user who is both appears once.
        goalEntry.getOwners().get(userQuery.getStatusFilter(), UserSet.SortOrder.NONE)
                .forEachRemaining(u -> ret.add((User_) u));
        goalEntry.getMembers().get(userQuery.getStatusFilter(), UserSet.SortOrder.NONE)
                .forEachRemaining(u -> ret.add((User_) u));

        return ret;
    }


}
