package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Evaluates its children in the current scope without creating a new one.
 */
public class PassThroughTag extends UnconfiguredTag
{
  public static final String TAG_NAME_PASS_THROUGH = "passthrough";

  /**
   * Simply invokes {@link #onBeforeEvalChildren(Scope)} followed by {@link #evalChildren(Scope, PrintWriter)} on the current instance.
   */
  @Override
  public final void eval(Scope current, PrintWriter out) throws IOException
  {
    // The hook runs first so that the children see what it sets on the shared scope, since no new
    // scope is created.
    onBeforeEvalChildren(current);
    evalChildren(current, out);
  }

  /**
   * Hook for subclasses to set up state in the <code>current</code> scope before the children are evaluated.
   */
  protected void onBeforeEvalChildren(Scope current)
  {
    // default does nothing
  }

  @Override
  protected String emptyConfigurationName()
  {
    // Name under which this tag counts as configured with no configuration.
    return TAG_NAME_PASS_THROUGH;
  }
}
