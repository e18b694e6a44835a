package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * An abstract tag that blocks the current thread of execution until a condition defined by a subclass is met.
 */
public abstract class WaitFor extends Tag {

  /** Call {@link #await} */
  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException {
    // Never writes output; evaluation blocks in await until the subclass returns.
    await(scope);
  }

  /**
   * Block processing until the subclass's condition is met.
   *
   * @param scope current scope
   */
  protected abstract void await(final Scope scope);

}
