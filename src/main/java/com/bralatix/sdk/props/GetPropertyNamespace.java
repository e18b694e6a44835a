/*
 * Reads another source under a namespace. PropNamespace.ns combines each name with the space and
 * separator before lookup, and PropNamespace lists names for that same space and separator.
 */
package com.bralatix.sdk.props;

import java.util.Set;

/**
 * Wrap a GetPropertyInterface and prepend a namespace
 * 
 */
public class GetPropertyNamespace implements GetProperty2 {
  
  private final String space;
  private final GetProperty get;
  private final char sep;

  public GetPropertyNamespace(String space, GetProperty get) {
    this(space, get, '_');
  }

  public GetPropertyNamespace(String space, GetProperty get, char sep) {
    this.space = space;
    this.get = get;
    this.sep = sep;
  }

  @Override
  public String getProperty(String name) {
    // With no wrapped source, every name gives null instead of failing.
    if (get==null)
      return null;
    else
      return get.getProperty(PropNamespace.ns(this.space, name, this.sep));
  }

  @Override
  public Set<String> getPropertyNames() {
    return PropNamespace.getNamespacedPropertyNames(this.get, this.space, this.sep);
  }

}
