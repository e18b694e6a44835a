/*
 * Reuses VariableLocalDefined's test but looks names up with getGlobalVariable; this class and its
 * get stay non-final, so subclasses may override them.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

/**
 * Override of VariableLocalDefined that reads global variables.
 */
public class VariableGlobalDefined extends VariableLocalDefined {
    public VariableGlobalDefined(Configuration config) {
        super(config);
    }

  @Override
    public Object get(Scope scope, String name) {
    return scope.getGlobalVariable(name);
  }
}
