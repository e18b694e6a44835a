/*
 * Implements IncludeRequest as a plain value holder. The factory checks the required scope and
 * target, the private constructor stores every argument unchanged, and the getters return them, so
 * include strategies can read the container, tag, scope, target and function parent name. Errors
 * reported through onError go to an optional handler.
 */
package com.bralatix.sdk.sdl;

import com.google.common.annotations.Beta;

import java.util.Objects;
import java.util.function.Consumer;

/**
 * This provides an IncludeRequest with minimal API/implementation that can be used for creating includes
 *  for Templates without contexts.
 */
@Beta
public final class SimplestIncludeRequest implements IncludeRequest
{
  /**
   * Creates an Include Request.  The scope and target are required; the error handler
   *  may be null, in which case errors are ignored.
   */
  public static final SimplestIncludeRequest createInstance(CompiledTemplate container, Tag tag, Scope scope, String target, boolean wantsCacheable, String functionParentName, Consumer<? super Exception> onError)
  {
    // Only scope and target are checked here, so container, tag and functionParentName may be
    // null. Callers that use the remap strategy still need a non-null tag, because that strategy
    // reads tag attributes.
    Objects.requireNonNull(scope, "Scope");
    Objects.requireNonNull(target, "include target spec");

    return new SimplestIncludeRequest(container, tag, scope, target, wantsCacheable, functionParentName, onError);
  }

  //--------------------------------------------------------------------------

  private final CompiledTemplate container;
  private final Tag tag;
  private final Scope scope;
  private final String targetSpec;
  private final boolean wantsCacheable;
  private final String functionParentName;
  private final Consumer<? super Exception> errorHandler;

  private SimplestIncludeRequest(CompiledTemplate container, Tag tag, Scope scope, String targetSpec, boolean wantsCacheable, String functionParentName, Consumer<? super Exception> errorHandler)
  {
    super();
    this.container = container;
    this.tag = tag;
    this.scope = scope;
    this.targetSpec = targetSpec;
    this.wantsCacheable = wantsCacheable;
    this.functionParentName = functionParentName;
    this.errorHandler = errorHandler;
  }
  
  //--------------------------------------------------------------------------

  @Override public final CompiledTemplate getSource()
  {
    return this.container;
  }

  @Override public final Tag getTag()
  {
    return this.tag;
  }

  @Override public final Scope getScope()
  {
    return this.scope;
  }

  @Override public final String getTargetTemplateSpecification()
  {
    return this.targetSpec;
  }

  @Override public final String getFunctionParentName()
  {
    return this.functionParentName;
  }

  //--------------------------------------------------------------------------

  @Override public final void onError(Exception e)
  {
    // With no handler set, errors are dropped instead of thrown.
    if (errorHandler != null)
    {
      errorHandler.accept(e);
    }
  }

  @Override public final boolean wantsCacheable()
  {
    // This only reports the caller's preference; whether an include is cacheable is set by the
    // Include that gets built.
    return wantsCacheable;
  }
}
