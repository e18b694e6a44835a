/*
 * Forwards each SimpleSearchQuery call except one to the object returned by delegate(), so a
 * subclass can wrap an existing query and override only the methods it changes. Guava's
 * ForwardingObject also routes toString to that delegate.
 */
package com.bralatix.sdk.search;

import com.google.common.collect.ForwardingObject;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.search.unified.SearchResultScorer;

import javax.annotation.Nonnull;

public abstract class ForwardingSimpleSearchQuery extends ForwardingObject implements SimpleSearchQuery
{
  /**
   * Called anew by every forwarded method, so each call reaches whatever query this returns at
   * that moment.
   */
  @Nonnull
  @Override
  protected abstract SimpleSearchQuery delegate();

  @Override
  public Context getContext()
  {
    return delegate().getContext();
  }

  @Override
  public String getText()
  {
    return delegate().getText();
  }

  /**
   * Does not forward: it runs the interface default against this wrapper itself. The result
   * therefore comes from this object's own methods, including any a subclass overrides such as
   * getText. The delegate's own hasQueryText is never consulted.
   */
  @Override
  public boolean hasQueryText()
  {
    return SimpleSearchQuery.super.hasQueryText();
  }

  @Override
  public TextSearchMatchType getMatchType()
  {
    return delegate().getMatchType();
  }

  @Override
  public int getMaxResults()
  {
    return delegate().getMaxResults();
  }

  @Override
  public GetProperty getProperties()
  {
    return delegate().getProperties();
  }

  @Override
  public boolean skipSorting()
  {
    return delegate().skipSorting();
  }

  @Override
  public boolean textMatches(String candidateText)
  {
    return delegate().textMatches(candidateText);
  }

  @Override
  public boolean textMatchesCaseSensitive(String candidateText)
  {
    return delegate().textMatchesCaseSensitive(candidateText);
  }

  @Override
  public boolean textMatchesAny(String... candidateTexts)
  {
    return delegate().textMatchesAny(candidateTexts);
  }

  @Override
  public boolean textMatchesAnyCaseSensitive(String... candidateTexts)
  {
    return delegate().textMatchesAnyCaseSensitive(candidateTexts);
  }

  @Override
  public SearchResultScorer<Object> getSimpleTextMatchingScorer()
  {
    return delegate().getSimpleTextMatchingScorer();
  }

  @Override
  public SearchResultScorer<Object> getAdvancedTextMatchingScorer()
  {
    return delegate().getAdvancedTextMatchingScorer();
  }
}
