package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

/**
 * A Var* tag to provide backwards compatability with the legacy tag set
 */
public class VarAppend extends VariableLocalAppend {
    public VarAppend(Configuration config) {
        super(config);
    }


  @Override
  public void set(Scope s, String name, Object v) {
    // Assigns through Scope.modifyVariable instead of the inherited local set.
    s.modifyVariable(name, v);
  }

}
