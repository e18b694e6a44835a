/*
 * Applies VariableLocalDefault's behaviour to global variables by routing the inherited get and
 * set calls to the scope's global variable accessors.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

public final class VariableGlobalDefault extends VariableLocalDefault {
    public VariableGlobalDefault(Configuration config) {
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
