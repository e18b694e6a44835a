/*
 * Wraps another EntrySet and answers every interface method by calling the same method on
 * delegate() and returning its result unchanged. delegate() is asked again on each call, so a
 * subclass may compute it lazily. Only the methods a subclass overrides differ from the wrapped
 * set.
 */
package com.bralatix.sdk;

import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.iter.ProjectIterator;

/**
 * A forwarding decorator for {@link EntrySet} instances.
 */
public abstract class ForwardingEntrySet implements EntrySet {

	/**
	 * Gets the delegate which all calls should be forwarded to.
	 *
	 * @return The delegate.
	 */
	protected abstract EntrySet delegate();

	// End protected methods.

	/* ************************************* */
	/* ********** Public Interface ********* */
	/* ************************************* */

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CJournalRequest getJournalRequest() {
		return delegate().getJournalRequest();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public LabelNameIterator getLabelNames() {
		return delegate().getLabelNames();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public LabelNameIterator getLabelNames(Project project) {
		return delegate().getLabelNames(project);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ProjectIterator getProjects() {
		return delegate().getProjects();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public EntryIterator getEntries(LabelName[] labels) {
		// The label array is passed to the delegate as the same reference; it is not copied here.
		return delegate().getEntries(labels);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public EntryIterator getEntries(LabelName label) {
		return delegate().getEntries(label);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public EntryIterator getEntries(Project project) {
		return delegate().getEntries(project);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public EntryIterator getAllEntries() {
		return delegate().getAllEntries();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean contains(TractionId id) {
		// contains, containsInline and isEmpty stay forwarded even if a subclass changes which
		// entries the getEntries methods yield. Such a subclass must override these too for the
		// answers to agree.
		return delegate().contains(id);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean containsInline(TractionId id) {
		return delegate().containsInline(id);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEmpty() {
		return delegate().isEmpty();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getUrl(TractionUrlGenerator urlgen) {
		return delegate().getUrl(urlgen);
	}
}
