package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

/**
 * Gets a global HashMap out of a cache and stores it into a local variable
 */
public final class VariableCacheGet extends Tag {
  public VariableCacheGet(Configuration config) {
    super(config);
  }

  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException {
    String variable = getAttributeValue("name", scope, null);

    Scope s = scope.create(this);
    // With no name or no cached map, no variable is set, but the children still run in the new
    // child scope.
    HashMap<?, ?> v = variable != null ? VariableCachePut.getCache().get(variable) : null;

    if (v != null) {
      s.setVariable(variable, v);
    }

    evalChildren(s, out);
  }
}
