/*
 * Removes one entry from the static map that VariableCachePut fills and VariableCacheGet reads; it
 * prints nothing and never evaluates child tags.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Removes a HashMap from the global cache.
 */
public final class VariableCacheRemove extends Tag {
  public VariableCacheRemove(Configuration config) {
    super(config);
  }

  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException {
    String variable = getAttributeValue("name", scope, null);
    // Without a name attribute nothing is removed.
    if (variable != null) {
      VariableCachePut.getCache().remove(variable);
    }
  }
}
