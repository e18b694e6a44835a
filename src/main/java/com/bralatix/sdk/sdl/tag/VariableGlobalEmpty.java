/*
 * Runs VariableLocalEmpty's check against a global variable, since the only override, get, reads
 * through the scope's global store.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

/**
 * Override of <variablelocalempty/>
 */
public final class VariableGlobalEmpty extends VariableLocalEmpty {
    public VariableGlobalEmpty(Configuration config) {
        super(config);
    }

  @Override
  public final Object get(Scope scope, String name) {
    return scope.getGlobalVariable(name);
  }
}
