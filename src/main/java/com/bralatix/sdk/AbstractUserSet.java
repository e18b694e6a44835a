/*
 * Base for UserSet implementations: subclasses supply getFilteredSortedResults and searchSource,
 * getAll, getActive and getInactive pass the matching ActiveStatusFilter to the former, and find
 * wraps a UserQuery tagged "users" and maps search hits to users lazily. Equality compares the
 * associated role first and then the member sets, while hashCode uses only the role. The empty
 * factories return an EmptyUserSet carrying the given role, or null.
 */
package com.bralatix.sdk;

import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.bralatix.sdk.iter.CollectionUserIterator;
import com.bralatix.sdk.iter.UserIterator;
import com.bralatix.sdk.search.UserQuery;
import com.bralatix.sdk.search.unified.Simple2UnifiedSearchQuery;
import com.bralatix.sdk.search.unified.UnifiedSearchQuery;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;
import com.bralatix.sdk.util.ActiveStatusFilter;

import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Abstract base class for UserSet implementations, providing searching and empty sets.
 */
public abstract class AbstractUserSet implements UserSet {
	/**
	 * Holds only a role; it reports itself empty, contains no user under any filter, and has no
	 * search source.
	 */
	private static final class EmptyUserSet extends AbstractUserSet {
		private final Entry.UserRole role;
		private EmptyUserSet( Entry.UserRole role ) {
			this.role = role;
		}

		@Override protected final UserIterator getFilteredSortedResults(
      ActiveStatusFilter activeFilter, SortOrder order ) {
			return UserIterator.EMPTY;
		}

		@Override protected final
		   UnifiedSearchSource<User> searchSource() { return null; }

		@Override public final boolean isEmpty(){ return true; }
		@Override public final boolean contains(User user){ return false; }

		@Override
		public final boolean contains( User s, ActiveStatusFilter filter ) {
			return false;
		}

		@Override public final Entry.UserRole getAssociatedRole(){
			return role;
		}
	}

	/**
	 * Gives a set with a null role, which equals only other AbstractUserSets whose role is also
	 * null and that are empty.
	 */
	public static final UserSet empty() {
		return new EmptyUserSet(null);
	}

	public static final UserSet empty(Entry.UserRole role){
		return new EmptyUserSet(role);
	}

	/* this class is just used to  wrap a  query up in a Unified Search. */
	public final static class User2UnifiedSearchQuery
	extends Simple2UnifiedSearchQuery<UserQuery>  {
		public User2UnifiedSearchQuery( UserQuery q ){
			super(q, q.getMatchType() , "users");
		}
	}

public final static UnifiedSearchQuery createUnifiedSearchQueryForUserQuery(
	UserQuery q ) 
{ return new User2UnifiedSearchQuery(q); }

	@Override
	public final boolean equals(Object o){
		// Only AbstractUserSet subclasses can be equal; any other UserSet implementation compares
		// unequal.
		if( o instanceof AbstractUserSet asu ) {
			if(Objects.equals(this.getAssociatedRole(), asu.getAssociatedRole())){
				if(hasSameMembers(asu)){
					return true;
				}
			}

		}
		return false;
	}

	/**
	 * Two empty sets are equal and one empty set never equals a non-empty one; otherwise each
	 * getAll() result is collected into a set, so {a, b} and {b, a, a} have an empty symmetric
	 * difference and match regardless of order or duplicates.
	 */
	protected boolean hasSameMembers(AbstractUserSet asu)
	{
		if(this.isEmpty()){
			if(asu.isEmpty()){
				return true;
			}
			return false;
		}

		if(asu.isEmpty()){
			return false;
		}

		return Sets.symmetricDifference(
				this.getAll()
				.stream()
				.collect(Collectors.toSet()), 
				asu.getAll()
				.stream()
				.collect(Collectors.toSet())
				).isEmpty();
	}

	@Override
	public final int hashCode()
	{
		// Hashing only the role keeps the contract with equals, since equal sets always share a
		// role; sets with the same role but different members simply collide.
		return Objects.hash(getAssociatedRole());
	}

	public final UserIterator getAll(SortOrder order) {
		return getFilteredSortedResults(ActiveStatusFilter.EITHER, order);
	}

	public final UserIterator getActive(SortOrder order) {
		return getFilteredSortedResults(ActiveStatusFilter.ACTIVE, order);
	}

	public final UserIterator getInactive(SortOrder order) {
		return getFilteredSortedResults(ActiveStatusFilter.INACTIVE, order);
	}

	protected abstract UserIterator
	getFilteredSortedResults(
		ActiveStatusFilter activeStatusFilter, SortOrder sortOrder
	);

	/**
	 * Returns the empty iterator when there is no search source; otherwise results are transformed
	 * lazily as the CollectionUserIterator is consumed.
	 */
	public final UserIterator find( UserQuery query ) {
		UnifiedSearchSource<User> searchSource = searchSource();
		if ( searchSource == null ) return UserIterator.EMPTY;
		UnifiedSearchQuery usearchQuery = 
						createUnifiedSearchQueryForUserQuery( query );
		Iterable<? extends UnifiedSearchResult<? extends User>> finder = 
				searchSource.getFinder( usearchQuery );
		return new CollectionUserIterator(
		Iterables.transform(
			finder,
			UnifiedSearchResult::getObject));
	}

	protected abstract UnifiedSearchSource<User> searchSource();
}
