package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.sdl.Scope;

public final class VariableGlobalGet extends VariableLocalGet {
  @Override
  public final Object get(Scope scope, String name) {
    // Reads the variable from global scope.
    return scope.getGlobalVariable(name);
  }
}
