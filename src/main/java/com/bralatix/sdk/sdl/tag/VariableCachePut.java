package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Saves a local HashMap into a global cache for later access.
 */
public final class VariableCachePut extends Tag {
  /**
   * Static, so one cache is shared by every tag and thread; entries leave only through
   * VariableCacheRemove.
   */
  private static final ConcurrentHashMap<String, HashMap<?, ?>> cache =
          new ConcurrentHashMap<String, HashMap<?, ?>>();

  static ConcurrentHashMap<String, HashMap<?, ?>> getCache() {
    return cache;
  }

  public VariableCachePut(Configuration config) {
    super(config);
  }

  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException {
    String variable = getAttributeValue("name", scope, null);
    // A missing name or an unset variable makes the tag do nothing, without any message.
    if (variable == null)
      return;

    Object o = scope.getVariable(variable);
    if (o == null)
      return;

    // A copy of the map is stored, so later changes to the local map do not show in the cache.
    if (o instanceof HashMap)
      getCache().put(variable, new HashMap<Object, Object>((HashMap<?, ?>) o));
    else {
      Debug.sdl.println("Cannot add non-hashmap object of type ", o.getClass().getName(), " to cache ");
    }
  }
}
