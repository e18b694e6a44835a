package com.bralatix.sdk.sdl;

/**
 * Implemented by tags that expose named values looked up against a scope.
 */
public interface RetrievalTag {
  /**
   * Gets the named value in the given scope.
   */
  public abstract Object get(Scope scope, String name);

}
