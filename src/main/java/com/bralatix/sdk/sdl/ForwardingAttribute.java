/*
 * Passes the Attribute methods to the delegate a subclass supplies; isUnnamed is not forwarded but
 * keeps the interface default, which calls getName and so follows any override of it.
 */
package com.bralatix.sdk.sdl;

import com.google.common.collect.ForwardingObject;

/**
 * Partial decorator for {@link Attribute} implementations.
 */
public abstract class ForwardingAttribute extends ForwardingObject
  implements Attribute
{
  /**
   * Called again on each forwarded call, so it must not return null.
   */
  @Override
  protected abstract Attribute delegate();

  @Override
  public String getName() {
    return delegate().getName();
  }
  
  @Override
  public Template getValue() {
    return delegate().getValue();
  }

  @Override
  public String eval(Scope scope) {
    return delegate().eval(scope);
  }
  
  @Override
  public boolean isFixedText() {
    return delegate().isFixedText();
  }
  
  @Override
  public String getFixedText() {
    return delegate().getFixedText();
  }
}
