package com.bralatix.sdk.props;

import java.util.Set;

import java.util.Collection;
import java.util.LinkedHashSet;

public class GetProperty2Locator<G extends GetProperty2> extends GetPropertyLocator<G> implements GetProperty2 {
  
  /**
   * Create a thing that (in order) finds a thing in one 
   * of the two GetProperty2 items passed in to the object
   * (either of which may be null).
   * 
   * @param get1
   * @param get2
   */
  public GetProperty2Locator(G get1, G get2) {
    // A null argument is skipped, so either store may be absent.
    this(getList(get1, get2));
  }

  /**
   * Create a thing that (in order) finds a thing either in one of the 
   * methods of this set or in the defaults
   * 
   * @param get
   */
  public GetProperty2Locator(Collection<G> get) {
    super(get);
  }
  
  @Override
  public Set<String> getPropertyNames() {
    LinkedHashSet<String> ret = new LinkedHashSet<String>();
    // Duplicate names across stores are kept once, in the order first seen, so earlier stores set
    // the listing order.
    for (GetProperty2 g : get) {
      for (String propName : g.getPropertyNames()) {
        ret.add(propName);
      }
    }
    // The result has no duplicates; with no stores it is an empty set, never null.
    return ret;
  }

}
