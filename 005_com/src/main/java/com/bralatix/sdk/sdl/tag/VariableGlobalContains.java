package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

/**
 * VariableGlobalContains looks the variable up with
 * Scope.getGlobalVariable, and nothing else.
 */
public class VariableGlobalContains extends VariableLocalContains {
    public VariableGlobalContains(Configuration config) {
        super(config);
    }

  @Override
  protected Object getVariable(Scope s, String name) {
    // Looks only in global scope.
    return s.getGlobalVariable(name);
  }
}
