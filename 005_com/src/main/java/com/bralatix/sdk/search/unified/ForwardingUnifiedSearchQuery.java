package com.bralatix.sdk.search.unified;

import com.google.common.collect.ForwardingObject;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.GetProperty;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Uses the Guava {@link ForwardingObject} functionality to wrap a {@link UnifiedSearchQuery} using the delegate pattern.  This can be used to override some, but not all, functionality of a base query rather than implementing the interface from scratch.
 *
 */
public abstract class ForwardingUnifiedSearchQuery extends ForwardingObject implements UnifiedSearchQuery {

	/**
	 * Subclasses provide the wrapped query; every method that is not overridden passes straight
	 * through to it.
	 */
	@Override
	@Nonnull
	protected abstract UnifiedSearchQuery delegate();

	@Override
	public Context getContext() {
		return delegate().getContext();
	}

	@Override
	public String getText() {
		return delegate().getText();
	}

	@Override
	public int getMaxResults() {
		return delegate().getMaxResults();
	}

	@Override
	public GetProperty getProperties() {
		return delegate().getProperties();
	}

	@Override
	public Set<UnifiedSearchSource<?>> getSources() {
		return delegate().getSources();
	}

	@Override
	public Project getCurrentProject() {
		return delegate().getCurrentProject();
	}

	@Override
	public TractionId getCurrentGoalId() {
		return delegate().getCurrentGoalId();
	}

	@Override
	public TractionId getCurrentMilestoneId() {
		return delegate().getCurrentMilestoneId();
	}

	@Override
	public SearchResultScorer<Object> getSimpleTextMatchingScorer() {
		return delegate().getSimpleTextMatchingScorer();
	}

	@Override
	public SearchResultScorer<Object> getAdvancedTextMatchingScorer() {
		return delegate().getAdvancedTextMatchingScorer();
	}

}
