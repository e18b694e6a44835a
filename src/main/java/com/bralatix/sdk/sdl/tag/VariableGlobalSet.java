/*
 * Reuses the VariableLocalSet evaluation, sending each write to global scope; subclasses may
 * extend this class but cannot replace that final hook.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

public class VariableGlobalSet extends VariableLocalSet {
    public VariableGlobalSet(Configuration config) {
        super(config);
    }

  @Override
  public final void set(Scope scope, String name, Object v) {
    // Writes the variable to global scope.
    scope.setGlobalVariable(name, v);
  }
}
