/*
 * Wraps another HasBasicPropertiesQuery and forwards each property-query method to it. The text
 * and settings forwarding comes from ForwardingSimpleSearchQuery. Subclasses supply the delegate
 * and override only the methods whose behavior they change.
 */
package com.bralatix.sdk.search;

import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.util.ActiveStatusFilter;

import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

public abstract class ForwardingHasBasicPropertiesQuery<T extends HasBasicProperties, M>
extends ForwardingSimpleSearchQuery implements HasBasicPropertiesQuery<T, M>
{
  /**
   * Narrows the delegate type so the methods below can call property-query methods without
   * casting.
   */
  @Nonnull
  @Override
  protected abstract HasBasicPropertiesQuery<T, M> delegate();

  /**
   * Forwards rather than using the interface default, so a delegate that overrides hasText keeps
   * its own rule.
   */
  @Override
  public boolean hasText()
  {
    return delegate().hasText();
  }

  @Override
  public ActiveStatusFilter getStatusFilter()
  {
    return delegate().getStatusFilter();
  }

  @Override
  public boolean canAdministerOnly()
  {
    return delegate().canAdministerOnly();
  }

  @Override
  public Predicate<? super T> getCustomFilter()
  {
    return delegate().getCustomFilter();
  }

  @Override
  public Set<M> getMatchFields()
  {
    return delegate().getMatchFields();
  }

  @Override
  public String getAltText()
  {
    return delegate().getAltText();
  }
}
