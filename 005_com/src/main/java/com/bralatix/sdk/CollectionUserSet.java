/*
 * Builds immutable user sets tagged with an optional role: from plain User collections, from
 * principals whose groups are expanded into their non-group members, or as a one-user set for an
 * entry with an author or updater role. Every factory path ends in getUserSet, which returns
 * empty(role) for a null or empty collection and otherwise a CollectionUserSet. Each instance
 * holds a deduplicated immutable copy of its users. Listing sorts a fresh copy on each call and
 * passes it through the active-status filter.
 */
package com.bralatix.sdk;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.admin.Principal;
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
 * A generic {@link UserSet} implementation that wraps an
 * arbitrary collection of {@link User Users}, with a specified
 * (optional) {@link Entry.UserRole}.
 * 
 * <p>Also provided are static methods that can instantiate
 * UserSet objects in a type-safe manner while benefiting
 * from type inference.
 */
public final class CollectionUserSet extends AbstractUserSet {

	public final static UserSet getUserSet(final Collection<? extends User> users) {
		// Passes a null role, so the resulting set carries no associated role.
		return getUserSet(users,null);
	}
	
	public final static UserSet getUserSet(final Collection<? extends User> users, final Entry.UserRole role) {
		// Null and empty input both yield empty(role), so this factory never wraps zero users in a
		// CollectionUserSet.
		if (CollectionsUtil.isNullOrEmpty(users)) {
    		return empty(role);
    	} else {
    		return new CollectionUserSet(users,role);
    	}
	}
	
	public final static UserSet getUserSet(final Context context,
			final Collection<? extends Principal> principals,
			final Entry.UserRole role) {
		// Calling isEmpty means principals must not be null, unlike the User overload, which
		// accepts null.
		if (principals.isEmpty()) return empty(role);
		// The builder drops duplicates, so a user named directly and also reached through a group
		// is kept once.
		final ImmutableSet.Builder<User> users = ImmutableSet.builder();
		for (Principal curPrincipal : principals) {
			if (curPrincipal.isGroup()) {
				// getMembers fills a fresh set; any member that is itself a group is skipped
				// rather than expanded here.
				Set<Principal> members = new HashSet<Principal>();
				curPrincipal.getMembers(context, members);
				for (Principal curMember : members) if (!curMember.isGroup()) addUserFromUserPrincipal(curMember, users);
			} else addUserFromUserPrincipal(curPrincipal, users);
		}
		// If no principal yields a valid user, the built set is empty and this returns
		// empty(role).
		return getUserSet(users.build(),role);
	}
	
	/**
	 * Adds the principal's user only when one exists and reports itself valid; other principals
	 * add nothing.
	 */
	private final static void addUserFromUserPrincipal(final Principal userPrincipal, ImmutableSet.Builder<User> users) {
		User user = userPrincipal.getTractionUser();
		if ((user != null) && (user.isValid())) users.add(user);
	}
	
	public final static UserSet createAuthorSet(final Entry entry) {
		return createSingletonUserSet(entry.getAuthor(), Entry.IntrinsicUserRole.AUTHOR);
	}
	
	public final static UserSet createUpdaterSet(final Entry entry) {
		return createSingletonUserSet(entry.getAuthor(), Entry.IntrinsicUserRole.UPDATER);
	}
	
	public final static UserSet createSingletonUserSet(final User user, final Entry.UserRole role) {
		// Guava's ImmutableSet.of rejects a null element, so user must not be null.
		return getUserSet(ImmutableSet.of(user),role);
	}
	
	/**
	 * Search source whose result type is User; each of its find and result-creation operations
	 * throws UnsupportedOperationException.
	 */
	private final static class SpecificUsersUnifiedSearchSource extends UnifiedSearchSource<User> {

		@Override
		public final Class<User> getResultType() {
			return User.class;
		}

		@Override
		protected final Iterator<UnifiedSearchResult<? extends User>> find(final UnifiedSearchFindContext<User> findContext) {
			throw new UnsupportedOperationException();
		}

		@Override
		public final UnifiedSearchResult<User> createSyntheticResult(final UnifiedSearchQuery query, final User object) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected final Function<? super User, ScoredHit> createScoredHitProvider(final UnifiedSearchFindContext<User> findContext) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected final UnifiedSearchResult<? extends User> createResult(final UnifiedSearchFindContext<User> findContext, final User object, final ScoredHit hit) {
			throw new UnsupportedOperationException();
		}

	}

	private final Set<User> users;
	private final Entry.UserRole role;
	
	public CollectionUserSet(Collection<? extends User> users, final Entry.UserRole role) {
		super();
		// copyOf keeps first-seen order, drops duplicates and throws on null elements;
		// requireNonNull names the parameter when the collection itself is null.
		this.users = ImmutableSet.copyOf(Objects.requireNonNull(users,"users"));
		this.role = role;
	}

	@Override
	public final Entry.UserRole getAssociatedRole() {
		return role;
	}

	@Override
	protected final UserIterator getFilteredSortedResults(final ActiveStatusFilter state, final UserSet.SortOrder sort) {
		return state.getFilteredIterator(new CollectionUserIterator(getSortedUsersList(sort)));
	}

	@Override
	protected final UnifiedSearchSource<User> searchSource() {
		return new SpecificUsersUnifiedSearchSource();
	}

	private final List<User> getSortedUsersList(final UserSet.SortOrder sort) {
		// The stored set is immutable, so sorting works on a new ArrayList; each call sorts its
		// own copy and the field never changes.
		final List<User> copy = new ArrayList<User>(this.users);
		UserSort.sort(copy,sort);
		return copy;
	}

}
