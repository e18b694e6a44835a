/*
 * Wraps another FileRequest of the same file type and forwards each method, setters and getters
 * alike, to delegate(). Sort order, directory option, offset, result limit and filter state
 * therefore live only in the delegate. A value set through this wrapper reads back through it only
 * while delegate() keeps returning the same instance. Because F is shared with the delegate,
 * comparators and predicates pass through without conversion.
 */
package com.bralatix.sdk;

import java.util.Comparator;
import java.util.function.Predicate;

/**
 * A base class for file requests which delegates all methods.
 */
public abstract class ForwardingFileRequest<F extends File> implements FileRequest<F> {

	/**
	 * Gets the file request all calls are forwarded to.
	 *
	 * @return a file request. Must not return null.
	 */
	protected abstract FileRequest<F> delegate();

	// End protected methods.

	/* ************************************************* */
	/* ************ Overridden Interface Methods ******* */
	/* ************************************************* */

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Context getContext() {
		return delegate().getContext();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setSortOrder(SortOrder sortOrder, DirectorySortOption directorySortOption) {
		// Both the sort order and the directory option go over in a single call, since there is no
		// local state to update.
		delegate().setSortOrder(sortOrder, directorySortOption);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setCustomSortOrder(Comparator<? super F> comparator, DirectorySortOption directorySortOption) {
		// The comparator is stored by the delegate, and getCustomComparator later reads it back
		// from there.
		delegate().setCustomSortOrder(comparator, directorySortOption);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SortOrder getSortOrder() {
		return delegate().getSortOrder();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DirectorySortOption getDirectorySortOption() {
		return delegate().getDirectorySortOption();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Comparator<? super F> getCustomComparator() {
		return delegate().getCustomComparator();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setOffset(int offset) {
		// The offset, and the result limit below, are passed as given with no range check here;
		// negative or zero values are left to the delegate.
		delegate().setOffset(offset);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getOffset() {
		return delegate().getOffset();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setMaxResults(int maxResults) {
		delegate().setMaxResults(maxResults);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getMaxResults() {
		return delegate().getMaxResults();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setCustomFilter(Predicate<? super F> matchIfTrue) {
		delegate().setCustomFilter(matchIfTrue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addConjunctionOrSetCustomFilter(Predicate<? super F> matchIfTrue) {
		// All combining with an existing filter happens in the delegate, so getCustomFilter
		// returns whatever predicate the delegate ends up holding.
		delegate().addConjunctionOrSetCustomFilter(matchIfTrue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addDisjunctionOrSetCustomFilter(Predicate<? super F> matchIfTrue) {
		delegate().addDisjunctionOrSetCustomFilter(matchIfTrue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Predicate<? super F> getCustomFilter() {
		return delegate().getCustomFilter();
	}
}
