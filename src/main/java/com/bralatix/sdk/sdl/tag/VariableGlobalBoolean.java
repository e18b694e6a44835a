/*
 * Evaluates the VariableLocalBoolean truth test on a global variable, because the overridden get
 * reads from the scope's global store.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

/**
 * Override of <variablelocalboolean/>
 */
public final class VariableGlobalBoolean extends VariableLocalBoolean {
    public VariableGlobalBoolean(Configuration config) {
        super(config);
    }

  @Override
  public final Object get(Scope scope, String name) {
    return scope.getGlobalVariable(name);
  }
}
