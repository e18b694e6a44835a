package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.sdl.Scope;

/**
 * Override of <variablelocalsize/>.
 */
public final class VariableGlobalSize extends VariableLocalSize {
  @Override
  public final Object get(Scope scope, String name) {
    // Reads the variable from global scope.
    return scope.getGlobalVariable(name);
  }
}
