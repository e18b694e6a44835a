package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Scope;

/**
 * A tag that is <code>true</code> if its content of type <b>T</b> is non<code>null</code> on the current scope object.
 *
 * The implementing tag must provide the implementation to retrieving the Content of type T and the enclosing tag is true if the retrieved object if <b>nonnull</b>.
 */
public abstract class ScopeHasCurrent<T> extends BooleanTag
{

  @Override
  public final boolean isTrue(Scope current)
  {
    // Any non-null value counts, including an empty collection or string.
    return getCurrent(current) != null;
  }

  protected abstract T getCurrent(Scope current);
}
