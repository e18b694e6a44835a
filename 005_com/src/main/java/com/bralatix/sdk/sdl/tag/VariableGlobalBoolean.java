package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.sdl.Scope;

/**
 * Override of <variablelocalboolean/>
 */
public final class VariableGlobalBoolean extends VariableLocalBoolean {
  @Override
  public final Object get(Scope scope, String name) {
    // Reads the variable from global scope before the indices are applied.
    return scope.getGlobalVariable(name);
  }
}
