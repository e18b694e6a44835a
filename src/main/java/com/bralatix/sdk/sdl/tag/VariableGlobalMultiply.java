/*
 * Performs VariableLocalMultiply's arithmetic on a global variable; both the overridden get and
 * set go to the scope's global variables, not the local scope.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

public final class VariableGlobalMultiply extends VariableLocalMultiply {
    public VariableGlobalMultiply(Configuration config) {
        super(config);
    }

  @Override
  public final Object get(Scope scope, String name) {
    return scope.getGlobalVariable(name);
  }
  
  @Override
  public final void set(Scope scope, String name, Object v) {
    scope.setGlobalVariable(name, v);
  }
}
