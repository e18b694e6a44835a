/*
 * Forwards each SimpleSearchQuery call unchanged to the query returned by delegate(), so a
 * subclass can override only the calls it wants to observe or alter. Guava's ForwardingObject also
 * sends toString to the delegate.
 */
package com.bralatix.sdk.search;

import com.google.common.collect.ForwardingObject;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.search.unified.SearchResultScorer;

import javax.annotation.Nonnull;

/**
 * <p>Implementation of {@link SimpleSearchQuery} that simply forwards requests to some
 * other implementation. This implementation is useful for instrumenting the behavior of
 * a query.</p>
 * 
 */
public abstract class ForwardingSimpleSearchQuery extends ForwardingObject implements SimpleSearchQuery {
	/**
	 * Called anew by every forwarded method, so each call reaches whatever query this returns at
	 * that moment; it must not return null.
	 */
	@Override
	@Nonnull
	protected abstract SimpleSearchQuery delegate();
	
	@Override
	public Context getContext() {
		return delegate().getContext();
	}
	
	@Override
	public String getText() {
		return delegate().getText();
	}

	/**
	 * Class methods win over interface defaults, so subclasses that also implement
	 * HasBasicPropertiesQuery use these forwarding versions of hasText, hasRealText and
	 * hasSubstantialText, not that interface's defaults.
	 */
	@Override
	public boolean hasText() {
		return delegate().hasText();
	}

	@Override
	public boolean hasRealText() {
		return delegate().hasRealText();
	}

	@Override
	public boolean hasSubstantialText() {
		return delegate().hasSubstantialText();
	}

	@Override
	public TextSearchMatchType getMatchType() {
		return delegate().getMatchType();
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
	public boolean skipSorting() {
		return delegate().skipSorting();
	}

	@Override
	public boolean textMatches(String candidateText) {
		return delegate().textMatches(candidateText);
	}

	@Override
	public boolean textMatchesCaseSensitive(String candidateText) {
		return delegate().textMatchesCaseSensitive(candidateText);
	}

	/**
	 * The varargs array is passed on as the same reference, so the delegate sees exactly the
	 * caller's array.
	 */
	@Override
	public boolean textMatchesAny(String... candidateTexts) {
		return delegate().textMatchesAny(candidateTexts);
	}

	@Override
	public boolean textMatchesAnyCaseSensitive(String... candidateTexts) {
		return delegate().textMatchesAnyCaseSensitive(candidateTexts);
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
