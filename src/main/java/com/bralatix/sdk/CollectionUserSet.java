package com.bralatix.sdk;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.iter.CollectionUserIterator;
import com.bralatix.sdk.iter.UserIterator;
import com.bralatix.sdk.search.unified.ScoredHit;
import com.bralatix.sdk.search.unified.UnifiedSearchFindContext;
import com.bralatix.sdk.search.unified.UnifiedSearchQuery;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.UserSort;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

/**
 * Implements a UserSet around a Java Collection.
 * There's no constraints on how the collection was generated.
 * Objects are reevaluated each request to handle sorts.
 *
 */
public final class CollectionUserSet
    extends AbstractUserSet {

    /**
     * Generates an user set based on a collection of users.
     * <p>Do we need to check validity here?  The functionality
     * may reference a lot of fields here that may not be
     * initialized (groups etc) so we should be careful.
     *
     * @param users presumptively valid users that live in the
     * expected context.
     * @return Non-null user set.
     */
    public static final UserSet
        getUserSet(Collection<? extends User> users) {
        // This delegates with a null role, so the resulting set carries no associated role. Like
        // the two-argument form, it yields an empty set for a null or empty collection.
        return getUserSet(users, null);
    }

    /**
     * Generates an user set based on a collection of users.
     * <p>Do we need to check validity here?  The functionality
     * may reference a lot of fields here that may not be
     * initialized (groups etc) so we should be careful.
     *
     * @param users presumptively valid users that live in the
     * expected context.
     * @return Non-null user set; empty if the collection is null or empty.
     */
    public static final UserSet
        getUserSet(Collection<? extends User> users, Entry.UserRole role) {
        // A null collection and an empty collection are treated the same way, and both return the
        // shared empty set for the role. The constructor rejects null, so it is reached only with
        // a non-empty collection.
        if (CollectionsUtil.isNullOrEmpty(users)) {
            return AbstractUserSet.empty(role);
        }
        else {
            return new CollectionUserSet(users, role);
        }
    }

    /**
     * Gets a more active collection of users that must be generated
     * by consuming a group membership, not just on passively taking
     * in a request-derived list of real user instances.
     * <p>
     * Groups are expanded to their direct non-group members; user
     * principals are added as they are.
     *
     * @param context Context that may be consulted to gather more
     * information about memberships and revokations.
     * @param viewableMemberships Set of principals that may not
     * be proper titles, and may represent groups.
     * @param role USer role these should have if there isn't enough
     * information to clarify.
     *
     * @return Set of user in memory.
     */
    public static final UserSet getUserSet(
        Context context,
        Collection<? extends Principal> viewableMemberships,
        Entry.UserRole role) {

        // Unlike the overload that takes users, this overload does not accept null. A null
        // membership collection throws here instead of producing an empty set.
        if (viewableMemberships.isEmpty()) {
            return AbstractUserSet.empty(role);
        }
        else {
            // The builder is an ImmutableSet builder, so duplicate users are dropped. Duplicates
            // arise when a user is listed directly and also through a group, or through several
            // groups. Insertion order is kept from the first time each user is seen.
            final ImmutableSet.Builder<User> users =
                ImmutableSet.builder();

            for (Principal curPrincipal : viewableMemberships) {
                if (curPrincipal.isGroup()) {
                    // Each group gets a fresh set, so members are never carried over from one
                    // group to the next. Group members that are themselves groups are skipped
                    // below rather than expanded, so the expansion is exactly one level deep.
                    final Set<Principal> groupMembers = new HashSet<>();
                    curPrincipal.getMembers(context, groupMembers);
                    for (Principal curMember : groupMembers) {
                        // Nested groups are not followed. A member that is a group contributes
                        // nothing, even though it may contain further users.
                        if (!curMember.isGroup()) {
                            addUserFromUserPrincipal(curMember, users);
                        }
                    }
                }
                else {
                    addUserFromUserPrincipal(curPrincipal, users);
                }
            }

            // The builder is routed back through getUserSet rather than the constructor. If every
            // principal was filtered out, for example because all were groups or invalid users,
            // the result is the empty set and not an empty CollectionUserSet.
            return getUserSet(users.build(), role);
        }
    }

    /**
     * Adds a principal to the builder if is represents a user
     * instance.
     *
     * @param user Non-null principal to add if it represents
     * a non-null valid user.
     * @param users Builder to add to
     */
    private static final void addUserFromUserPrincipal(
        Principal user,
        ImmutableSet.Builder<User> users) {
        final User underlying = user.getTractionUser();
        // Principals that have no underlying user, or whose user is not valid, are dropped
        // silently. The resulting set can therefore be smaller than the number of principals, or
        // empty.
        if (underlying != null && underlying.isValid()) {
            users.add(underlying);
        }
    }

    /**
     * Creates a user set that is the valid author of an entry,
     * possibly a group representation.
     *
     * @param entry Entry that must have a valid author.
     * @return User set holding the author.
     *
     */
    public static final UserSet createAuthorSet(Entry entry) {
        // A null author is not guarded here. ImmutableSet.of throws NullPointerException on a null
        // element, so the entry must have an author.
        return createSingletonUserSet(
            entry.getAuthor(), Entry.IntrinsicUserRole.AUTHOR);
    }

    /**
     * Creates a user set from the author of an entry with the
     * updater role, possibly a group representation.
     *
     * @param entry Entry that must have a valid author.
     * @return User set holding the author.
     *
     */
    public static final UserSet createUpdaterSet(Entry entry) {
        // The entry's author is used, not a separate updater. Only the role differs from
        // createAuthorSet.
        return createSingletonUserSet(
            entry.getAuthor(), Entry.IntrinsicUserRole.UPDATER);
    }

    /**
     * Creates a user set that represents a single user.
     *
     * @param user Non-null user.
     * @param associatedRole Role to associate. Null is also an option
     * @return UserSet object holding the user.
     */
    public static final UserSet createSingletonUserSet(
        User user, Entry.UserRole associatedRole) {

        // ImmutableSet.of rejects a null user with a NullPointerException. The singleton is never
        // empty, so this call always builds a CollectionUserSet.
        return getUserSet(ImmutableSet.of(user), associatedRole);
    }

    /**
     * List of users who are assumed to match an underlying list
     * in the parent.  This should presume that paging has
     * already been handled, but not that filtering or sorting
     * are up to the caller.
     */
    private final Set<User> users;

    /**
     * If multiple implicit relationships share group membership
     * proxies, you can fix it with an explicit role.
     */
    private final Entry.UserRole role;

    /**
     * Create a user iterator based on a collection of users.
     * This assumes that the membership of the list has been
     * sorted as much as possible and is a collection mostly
     * because the code needs to routinely sort and filter
     * the capture membership.
     *
     * @param users presumptively valid users that live in the
     * expected context.  Null references here are not allowed.
     * @param role User role for use in filtering
     */
    public CollectionUserSet(
        Collection<? extends User> users, Entry.UserRole role) {
        // Null is rejected before copying, which gives a named message. ImmutableSet.copyOf would
        // also throw on null elements inside the collection.
        Objects.requireNonNull(users, "users");
        // The defensive immutable copy means later changes to the caller's collection do not
        // affect this set. Duplicate users are collapsed, and encounter order is kept.
        this.users = ImmutableSet.copyOf(users);
        this.role = role;
    }

    /**
     * Gets the role passed in on construction.
     *
     * @return Role, possibly null.
     */
    @Override
    public final Entry.UserRole getAssociatedRole() {
        return role;
    }

    /*
     * Filter at request, since we have a backing iterator,
     * then use the plain copy trick.
     */

    @Override
    protected final UserIterator getFilteredSortedResults(
        ActiveStatusFilter state,
        UserSet.SortOrder sort) {

        // Sorting happens before the active-status filter is applied, and both run on every
        // request, so the stored set is never reordered.
        return state.getFilteredIterator(
            new CollectionUserIterator(getSortedUsersList(sort)
        ));
    }

    @Override
    protected final UnifiedSearchSource<User> searchSource() {
        // A new source is created on each call, and it reuses the configuration of the server's
        // user search source. Every search operation it overrides throws, so it supports only the
        // methods it does not override.
        return new SpecificUsersUnifiedSearchSource();
    }

    /**
     * Gets an determinstic set of users that represent users we're
     * interested in, prepared to be properly merged at this level.
     * This is mostly to accomodate {@link ActiveStatusFilter}.
     * <p>
     * Copies the approved viewable set so user code cannot disturb
     * current state, generically.
     *
     * @param sort Sort order to apply
     * @return Non-null list of viewable items in the expected
     * preliminary sort order applied.
     *
     */
    private final List<User>
        getSortedUsersList(UserSet.SortOrder sort) {
        // Create a duplicate of the collection so we can force order
        final List<User> viewable = new ArrayList<>(users);
        // The sort runs on a fresh ArrayList because the stored set is immutable and carries no
        // order of its own. A new list is built on each call.
        UserSort.sort(viewable, sort);

        return viewable;
    }

    /**
     * A version of unfiltered results unified search hack for truely
     * unfiltered results.  The users search query and topper results have
     * lots of user security trimming and such, but they shouldn't be applied
     * here, which really is the surrounding code's job.
     */
    private static final class SpecificUsersUnifiedSearchSource
        extends UnifiedSearchSource<User> {

        public SpecificUsersUnifiedSearchSource() {
            // This looks up the server configuration when the object is constructed. It needs
            // ServerConfiguration and its search factory to be initialised first, or construction
            // fails.
            super(
                ServerConfiguration.getInstance()
                    .getSearchFactory()
                    .getUsersSearchSource()
                    .getConfiguration());
        }

        @Override
        public final Class<User> getResultType() {
            return User.class;
        }

        @Override
        protected final Iterator<
            UnifiedSearchResult<? extends User>> find(
                UnifiedSearchFindContext<User> findContext) {
            // Finding is not supported by this source, and any call throws.
            throw new UnsupportedOperationException();
        }

        @Override
        public final UnifiedSearchResult<User> createSyntheticResult(
            UnifiedSearchQuery query, User syntheticValue) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected final Function<? super User, ScoredHit> createScoredHitProvider(
            UnifiedSearchFindContext<User> findContext) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected final UnifiedSearchResult<? extends User> createResult(
            UnifiedSearchFindContext<User> findContext,
            User match, ScoredHit scoredHit) {
            throw new UnsupportedOperationException();
        }

    };

}
