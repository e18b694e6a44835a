/*
 * Adapts a TractionResponse's headers to the PropStore interface. Reads use getHeader, writes use
 * setHeader and so replace any earlier value, and the store reports its name as
 * "response-headers".
 */
package com.bralatix.sdk.http;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.admin.AdminRecord;
import com.bralatix.sdk.props.PropStore;

import java.util.Collection;
import java.util.Set;

public final class SimpleHeadersPropStore implements PropStore {

  private final TractionResponse res;
  
  public SimpleHeadersPropStore(TractionResponse res) {
    this.res = res;
  }
  
  @Override
  public final String getProperty(String name) {
    return res.getHeader(name);
  }

  @Override
  public final Set<String> getPropertyNames() {
    final Collection<String> names = res.getHeaderNames();
    // The header-name collection is returned as is when it is already a Set. Otherwise it is
    // copied into an immutable set, which also collapses duplicate names.
    if (names instanceof Set<String>) {
      return (Set<String>)names;
    } else {
      return ImmutableSet.copyOf(names);
    }
  }

  @Override
  public final void putProperty(String name, String value) {
    res.setHeader(name, value);
  }

  @Override
  public final String getName() {
    return "response-headers";
  }

  @Override
  public final int commitChanges(AdminRecord rec) {
    // Writes already go straight to the response, so nothing is committed here; the fixed 2 is
    // returned whatever rec is.
    return 2;
  }

}
