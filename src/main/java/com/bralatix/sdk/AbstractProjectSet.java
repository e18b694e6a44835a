/*
 * Provides the shared logic for ProjectSet implementations: subclasses supply getProjects,
 * getPermissions, defaultSort and searchSource, and the final finders here route every
 * permission-named lookup through getActiveProjects to those hooks. Array results are wrapped by
 * toIterator, so each iterator getter mirrors an array getter. find wraps a ProjectQuery as a
 * unified-search query tagged "projects" and maps each search hit to its Project as it is
 * iterated. EMPTY is a ready-made set whose overridden methods return only empty arrays, empty
 * iterators or null.
 */
package com.bralatix.sdk;

import com.google.common.collect.Iterables;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.Permissions;
import com.bralatix.sdk.iter.CollectionProjectIterator;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.search.ProjectQuery;
import com.bralatix.sdk.search.unified.Simple2UnifiedSearchQuery;
import com.bralatix.sdk.search.unified.UnifiedSearchQuery;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;
import com.bralatix.sdk.util.ActiveStatusFilter;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

public abstract class AbstractProjectSet implements ProjectSet {

	/**
	 * Shared set with no projects; because searchSource returns null, find on it returns
	 * ProjectIterator.EMPTY_PROJECT_ITERATOR without touching the query.
	 */
	public static final ProjectSet EMPTY = new AbstractProjectSet() {
		@Override public final Project[] getProjects(ActiveStatusFilter status) { return new Project[]{}; }
		@Override public final Project[] getProjects(Permission p, ActiveStatusFilter status) {
			return new Project[]{};
		}

		@Override public final Project[] getMember()        { return new Project[]{}; }
		@Override public final Project[] getAdminister()    { return new Project[]{}; }
		@Override public final Project[] getPostComment(Project tgt) { return new Project[]{}; }
		@Override public final Project[] getDigest()        { return new Project[]{}; }
		@Override public final Project[] getManageNames()   { return new Project[]{}; }
		@Override public final Project[] getFavorites()     { return new Project[]{}; }
		@Override public final Project[] getAddAttachments(){ return new Project[]{}; }
		// Returns null rather than a project, so callers of getDefaultProjectForComments on EMPTY
		// must handle a null result.
		@Override public final Project getDefaultProjectForComments(Project tgt){ return null;}

		// Null here means getActiveProjects(Set) gives an empty array on EMPTY, as it
		// checks getPermissions() for null.
		@Override protected final Permissions getPermissions() { return null; }
		@Override protected final Project[] defaultSort(Project[] results) { return new Project[]{}; }
		@Override protected final UnifiedSearchSource<Project> searchSource() { return null; }

		@Override public final ProjectIterator getCanPostComment(Project tgt) { return toIterator(new Project[]{}); }
		@Override public final ProjectIterator getIncludeInDigest() { return toIterator(new Project[]{}); }
	};

	/* this class is just used to  wrap a  query up in a Unified Search. */
	public final static class Project2UnifiedSearchQuery
	extends Simple2UnifiedSearchQuery<ProjectQuery>
	implements UnifiedSearchQuery {
		/**
		 * Private, so instances are built only through createUnifiedSearchQueryForProjectQuery;
		 * the match type is read from the query, so q must be non-null.
		 */
		private Project2UnifiedSearchQuery( ProjectQuery q ){
			super(q, q.getMatchType() , "projects");
		}
	}
	
  /**
   * Public factory that lets code outside this class turn a ProjectQuery into the unified-search
   * form that find also uses.
   */
  public final static UnifiedSearchQuery
  createUnifiedSearchQueryForProjectQuery( ProjectQuery q ) { 
    return new Project2UnifiedSearchQuery(q); 
  }
  
	// Finders over the whole system
	public final Project[] getAllProjects() { return getProjects(ActiveStatusFilter.EITHER); }
	/**
	 * Single-permission and no-permission finders delegate to the abstract getProjects overloads,
	 * differing only in the ActiveStatusFilter they pass.
	 */
	public final Project[] getActiveProjects() { return getProjects(ActiveStatusFilter.ACTIVE); }
	public final Project[] getInactiveProjects() { return getProjects(ActiveStatusFilter.INACTIVE); }

	// Let a subclass get tie the Project information to the Permissions object that might operate on it.
	protected abstract Permissions getPermissions();

	public final Project[] getAllProjects(Permission p) { return getProjects(p, ActiveStatusFilter.EITHER); }
	public final Project[] getActiveProjects(Permission p) { return getProjects(p,ActiveStatusFilter.ACTIVE); }
	public final Project[] getActiveProjects(Set<Permission> ps) {
		// Only this overload goes straight to getPermissions() rather than getProjects; a null
		// Permissions gives an empty array, otherwise the result is then put through
		// defaultSort.
		Permissions perms = getPermissions();
		if (perms == null) return new Project[]{};
		// toArray with a zero-length array lets the collection allocate one of exactly its size,
		// e.g. three matching projects give a three-element array that defaultSort then orders.
		return defaultSort(perms.getActiveProjects(ps).toArray(new Project[0]));
	}
	public final Project[] getInactiveProjects(Permission p) { return getProjects(p,ActiveStatusFilter.INACTIVE); }

	public final Project[] getAccess() { return getActiveProjects(Permission.ACCESS); }
	public final Project[] getRead() { return getActiveProjects(Permission.READ); }
	/**
	 * Goes through the Set overload, so it depends on getPermissions rather than getProjects; on a
	 * set whose Permissions is null it returns an empty array.
	 */
	public final Project[] getReadOwn() {
		return getActiveProjects(EnumSet.of(Permission.READ_OWN, Permission.READ));
	}

	public final Project[] getAuthor() { return getActiveProjects(Permission.AUTHOR); }
	public final Project[] getAuthorByEmail() { return getActiveProjects(Permission.AUTHOR_EMAIL); }
	public final Project[] getEdit() { return getActiveProjects(Permission.EDIT); }
	public final Project[] getErase() { return getActiveProjects(Permission.ERASE); }
	/**
	 * Like getReadOwn, this uses the Set overload, so it passes both permissions to
	 * Permissions.getActiveProjects and its result is sorted by defaultSort.
	 */
	public final Project[] getReclassify() {
		return getActiveProjects(EnumSet.of(Permission.AUTHOR,Permission.RECLASSIFY));
	}
	public final Project[] getReadDrafts(){
		return getActiveProjects(Permission.READ_DRAFTS);
	}
	public final Project[] getReadShare(){
		return getActiveProjects(Permission.SHARE_READ);
	}

	abstract protected Project[] defaultSort(Project[] results);
	abstract protected UnifiedSearchSource<Project> searchSource();
	
	/**
	 * Arrays.asList gives a list view backed by the array, so no element copy is made before the
	 * iterator is built.
	 */
	protected final ProjectIterator toIterator(Project[] projects) {
		return toIterator( Arrays.asList(projects));
	}

	protected final ProjectIterator toIterator(Collection<? extends Project> projects) {
		return new CollectionProjectIterator( projects );
	}
	
	/**
	 * The array is sized to the collection, so Collection.toArray fills it in place and the same
	 * array is returned.
	 */
	protected final Project[] toArray(Collection<? extends Project> projects ){
		Project[] resultsAry = new Project[projects.size()];
		projects.toArray(resultsAry);
		return resultsAry;
	}

	// The same methods (with different names), except returning guys of the right type.
	public final ProjectIterator getAll() { return toIterator(getAllProjects()); }
	public final ProjectIterator getActive() { return toIterator(getActiveProjects()); }
	public final ProjectIterator getInactive() { return toIterator(getInactiveProjects()); }

	public final ProjectIterator getAll(Permission p) { return toIterator(getAllProjects(p)); }
	public final ProjectIterator getActive(Permission p) { return toIterator(getActiveProjects(p)); }
	public final ProjectIterator getInactive(Permission p) { return toIterator(getInactiveProjects(p)); }

	public final ProjectIterator getCanAccess() {
		return toIterator(getAccess());
	}
	/**
	 * Passes three permissions through the Set overload, so it gets defaultSort ordering and
	 * yields nothing when getPermissions is null.
	 */
	public final ProjectIterator getHomepage() {
		return toIterator(
				getActiveProjects(EnumSet.of(Permission.READ, Permission.AUTHOR, Permission.ADMINISTER))
				);
	}
	public final ProjectIterator getIsMember() { return toIterator( getMember() ); }
	public final ProjectIterator getCanAdminister() { return toIterator( getAdminister()); }
	public final ProjectIterator getCanRead() { return toIterator(getRead()); }
	public final ProjectIterator getCanReadOwn() { return toIterator(getReadOwn()); }
	public final ProjectIterator getCanPost() { return toIterator( getAuthor() ); }
	public final ProjectIterator getCanPostByEmail() { return toIterator(getAuthorByEmail()); }
	public final ProjectIterator getCanEdit() { return toIterator(getEdit()); }
	public final ProjectIterator getCanExcise() { return toIterator(getErase()); }
	public final ProjectIterator getCanReclassify() { return toIterator(getReclassify()); }
	public final ProjectIterator getCanPerformNamingOperations() { return toIterator(getManageNames()); }
	public final ProjectIterator getCanReadShare() { return toIterator(getReadShare()); }

	public final ProjectIterator getIsFavorite() { return toIterator(getFavorites()); }

	/**
	 * A null searchSource short-circuits to the shared empty iterator; otherwise
	 * Iterables.transform wraps the finder lazily, so getObject runs on each result only as the
	 * returned iterator advances.
	 */
	public final ProjectIterator find( ProjectQuery query ) {
	  UnifiedSearchSource<Project> searchSource = searchSource();
	  if ( searchSource == null ) return ProjectIterator.EMPTY_PROJECT_ITERATOR;
	  UnifiedSearchQuery usearchQuery = 
	          createUnifiedSearchQueryForProjectQuery( query );
	  Iterable<? extends UnifiedSearchResult<? extends Project>> finder = 
	          searchSource.getFinder( usearchQuery );
		return new CollectionProjectIterator(
				Iterables.transform(finder,
						UnifiedSearchResult::getObject));
	}
	
}
