/*
 * Keeps the inherited VariableLocalInit logic and overrides only its set hook, so the value it
 * assigns lands in global scope.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

public final class VariableGlobalInit extends VariableLocalInit {
    public VariableGlobalInit(Configuration config) {
        super(config);
    }

  @Override
  public final void set(Scope scope, String name, Object v) {
    // Initialises the variable in global scope.
    scope.setGlobalVariable(name, v);
  }
}
