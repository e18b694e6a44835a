/*
 * Runs VariableLocalAppend's logic with get and set routed to the scope's global variables, which
 * the unindexed append path uses to read and store the value.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

public final class VariableGlobalAppend extends VariableLocalAppend {
    public VariableGlobalAppend(Configuration config) {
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
