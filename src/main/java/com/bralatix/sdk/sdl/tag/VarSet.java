package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

/**
 * A Var* tag to provide backwards compatability with the legacy tag set
 */
public class VarSet extends VariableLocalSet {
    public VarSet(Configuration config) {
        super(config);
    }


  @Override
  public void set(Scope s, String name, Object v) {
    // Assigns through Scope.modifyVariable instead of the inherited local set.
    s.modifyVariable(name, v);
  }

}
