/*
 * Wraps a lookup as a store whose writes are silently dropped, and whose listed names come from a
 * key array fixed at construction, not from the lookup.
 */
package com.bralatix.sdk.props;

import java.util.Set;

import java.util.LinkedHashSet;

import java.util.Arrays;

public class GetPropStore2 extends GetPutPropStore {
  
  private final String[] keys;
 
  public GetPropStore2(GetProperty2 get) {
    this(get.getPropertyNames().toArray(new String[0]), get);
    
  }
  
  public GetPropStore2(String[] keys, GetProperty get) {
    super("GetPropStore2", get, null);
    if (keys==null) this.keys = new String[0];
    else this.keys = keys;
  }
  
  public Set<String> getPropertyNames() {
    // A fresh ordered set on each call, and duplicate keys collapse.
    return new LinkedHashSet<>(Arrays.asList(this.keys));
  }

}
