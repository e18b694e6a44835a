/*
 * Answers every permission-based project lookup through getActive, which asks the subclass's
 * Permissions object for active projects with the given permissions and orders them with the
 * subclass's defaultSort. Each iterator getter takes one of those sets, or another VisibleProjects
 * getter's result, and wraps it in a CollectionProjectIterator. The find method turns a
 * ProjectQuery into a unified search query and maps the search source's hits back to projects.
 * Subclasses supply getPermissions, searchSource and defaultSort.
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

import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.SequencedSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class AbstractVisibleProjects implements VisibleProjects
{
	protected AbstractVisibleProjects()
	{}

	/**
	 * getActive calls this on every lookup, and nothing is cached in this class.
	 */
	protected abstract Permissions getPermissions();

	/**
	 * May return null, in which case find returns the empty project iterator instead of searching.
	 */
	protected abstract UnifiedSearchSource<Project> searchSource();

	/**
	 * Every getActive result passes through here, so the sorted set it returns is exactly what the
	 * public permission getters hand out.
	 */
	protected abstract SortedSet<? extends Project> defaultSort( Collection<? extends Project> projects );

	/**
	 * UnifiedSearchQuery implementation from ProjectQuery object.
	 */
	public static final class Project2UnifiedSearchQuery
		extends Simple2UnifiedSearchQuery<ProjectQuery> implements UnifiedSearchQuery
	{
		/**
		 * Private, so instances come only from createUnifiedSearchQueryForProjectQuery; the base
		 * adapter receives the query's own match type and the fixed "projects" label.
		 */
		private Project2UnifiedSearchQuery( ProjectQuery query )
		{
			super( query, query.getMatchType(), "projects" );
		}
	}

	public static final UnifiedSearchQuery createUnifiedSearchQueryForProjectQuery( ProjectQuery query )
	{
		return new Project2UnifiedSearchQuery(query);
	}

	/**
	 * A LinkedHashSet keeps the stream's encounter order and drops later duplicates; for example,
	 * a stream A, B, A yields {A, B}.
	 */
	protected static final SequencedSet<? extends Project> toSequencedSet( Stream<? extends Project> projects )
	{
		return projects.collect( Collectors.toCollection(LinkedHashSet::new) );
	}

	/**
	 * Every iterator getter in this class funnels through here.
	 */
	protected static final ProjectIterator toIterator( Iterable<? extends Project> projects )
	{
		return new CollectionProjectIterator( projects );
	}

	@Override
	public final Set<? extends Project> getActive( Set<Permission> permissions ) {
		// Filtering is left to getPermissions and ordering to defaultSort; the single-permission
		// getters below are shorthand calls into getActive.
		return this.defaultSort( getPermissions().getActiveProjects(permissions) );
	}

	@Override
	public final Set<? extends Project> getReadOwn() {
		// READ_OWN and READ are passed together as one set; how a project must match that set is
		// decided by getPermissions.
		return getActive( EnumSet.of(Permission.READ_OWN, Permission.READ) );
	}

	@Override
	public final Set<? extends Project> getAuthor()
	{
		return getActive( Permission.AUTHOR );
	}

	@Override
	public final Set<? extends Project> getAuthorByEmail()
	{
		return getActive( Permission.AUTHOR_EMAIL );
	}

	@Override
	public final Set<? extends Project> getEdit()
	{
		return getActive( Permission.EDIT );
	}

	@Override
	public final Set<? extends Project> getErase()
	{
		return getActive( Permission.ERASE );
	}

	@Override
	public final Set<? extends Project> getReclassify()
	{
		// Reclassifying asks for AUTHOR together with RECLASSIFY, not RECLASSIFY alone.
		return getActive( EnumSet.of(Permission.AUTHOR, Permission.RECLASSIFY) );
	}

	@Override
	public final Set<? extends Project> getReadDrafts()
	{
		return getActive( Permission.READ_DRAFTS );
	}

	@Override
	public final Set<? extends Project> getReadShare()
	{
		return getActive( Permission.SHARE_READ );
	}

	@Override
	public final ProjectIterator getAllIterator()
	{
		return toIterator( getAllVisibleProjects() );
	}

	@Override
	public final ProjectIterator getActiveVisibleIterator()
	{
		return toIterator( getActiveVisible() );
	}

	@Override
	public final ProjectIterator getInactiveVisibleIterator()
	{
		return toIterator( getInactiveVisible() );
	}

	@Override
	public final ProjectIterator getAllIterator( Permission permission )
	{
		return toIterator( getAll(permission) );
	}

	@Override
	public final ProjectIterator getActiveIterator( Permission permission )
	{
		return toIterator( getActive(permission) );
	}

	@Override
	public final ProjectIterator getInactiveIterator( Permission permission )
	{
		return toIterator( getInactive(permission) );
	}

	@Override
	public final ProjectIterator getAccessIterator()
	{
		return toIterator( getAccess() );
	}

	@Override
	public final ProjectIterator getHomepageIterator()
	{
		// Homepage projects are the active projects for READ, AUTHOR and ADMINISTER combined in
		// one set.
		return toIterator( getActive( EnumSet.of(Permission.READ, Permission.AUTHOR, Permission.ADMINISTER) ) );
	}

	@Override
	public final ProjectIterator getMemberOfIterator()
	{
		return toIterator( getMemberOf() );
	}

	@Override
	public final ProjectIterator getAdministerIterator()
	{
		return toIterator( getAdminister() );
	}

	@Override
	public final ProjectIterator getReadIterator()
	{
		return toIterator( getRead() );
	}

	@Override
	public final ProjectIterator getReadOwnIterator() {
		return toIterator( getReadOwn() );
	}

	@Override
	public final ProjectIterator getAuthorIterator()
	{
		return toIterator( getAuthor() );
	}

	@Override
	public final ProjectIterator getAuthorByEmailIterator()
	{
		return toIterator( getAuthorByEmail() );
	}

	@Override
	public final ProjectIterator getEditIterator()
	{
		return toIterator( getEdit() );
	}

	@Override
	public final ProjectIterator getEraseIterator()
	{
		return toIterator( getErase() );
	}

	@Override
	public final ProjectIterator getCommentOnIterator(Project target)
	{
		return toIterator( getCommentOn(target) );
	}

	@Override
	public final ProjectIterator getReclassifyIterator()
	{
		return toIterator( getReclassify() );
	}

	@Override
	public final ProjectIterator getManageNamesIterator()
	{
		return toIterator( getManageNames() );
	}

	@Override
	public final ProjectIterator getReadShareIterator()
	{
		return toIterator( getReadShare() );
	}

	@Override
	public final ProjectIterator getFavoritesIterator()
	{
		return toIterator( getFavorites() );
	}

	@Override
	public final ProjectIterator getIncludedInDigestIterator()
	{
		// The digest iterator is built from getDigestProjects, although the getter names differ.
		return toIterator( getDigestProjects() );
	}

	@Override
	public final ProjectIterator find (ProjectQuery query)
	{
		// The source is fetched once, so the null check and the search both use the same instance.
		UnifiedSearchSource<Project> searchSource = this.searchSource();

		if( searchSource == null )
			return ProjectIterator.EMPTY_PROJECT_ITERATOR;

		Iterable<? extends UnifiedSearchResult<? extends Project>> finder
			= searchSource.getFinder( createUnifiedSearchQueryForProjectQuery(query) );

		// Iterables.transform gives a lazy view, so each search result is mapped to its project by
		// getObject only as the iterator is consumed.
		return new CollectionProjectIterator( Iterables.transform(finder, UnifiedSearchResult::getObject) );
	}
}
