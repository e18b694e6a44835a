/*
 * Wraps a function from scope to string as a template, so evaluating it applies the function to
 * the given scope and then prints or returns the resulting string.
 */
package com.bralatix.sdk.sdl;

import java.io.PrintWriter;
import java.util.Objects;
import java.util.function.Function;

public final class ScopeToValueTemplate implements Template
{
  private final Function<Scope, String> getValue;

  public ScopeToValueTemplate(Function<Scope, String> getValue)
  {
    super();
    this.getValue = Objects.requireNonNull(getValue, "scope-to-value function");
  }

  @Override public final String toString()
  {
    return "ScopeToValueTemplate:" + getValue;
  }

  @Override public final void eval(Scope scope, PrintWriter out)
  {
    // The output is whatever getEvalResult yields, so a null result from the function prints as
    // "null".
    out.print(getEvalResult(scope));
  }

  @Override public final void evalIgnoringOutput(Scope scope)
  {
  }

  @Override public final String getEvalResult(Scope scope)
  {
    return getValue.apply(scope);
  }
}
