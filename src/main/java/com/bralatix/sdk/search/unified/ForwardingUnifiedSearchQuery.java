/*
 * Implements each UnifiedSearchQuery accessor shown here by handing the call unchanged to the
 * query returned by delegate(). A subclass can therefore wrap an existing query and override only
 * the accessors whose answers it wants to change. Every call re-invokes delegate(), so a subclass
 * that returns a different query over time changes the answers accordingly.
 */
package com.bralatix.sdk.search.unified;

import com.google.common.collect.ForwardingObject;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.GetProperty;

import java.util.SequencedSet;

import javax.annotation.Nonnull;

/**
 * A forwarding &quot;leaf&quot; {@link UnifiedSearchQuery}.
 * 
 */
public abstract class ForwardingUnifiedSearchQuery extends ForwardingObject implements UnifiedSearchQuery {

	/**
	 * Subclasses must return a non-null query here, because every forwarding method below
	 * dereferences it on each call.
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
	public SequencedSet<? extends UnifiedSearchSource<?>> getSources() {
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
