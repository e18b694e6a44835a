/*
 * Limits a store to its local values. Reads use the wrapped store's local lookup and skip its
 * defaults, while the name, key qualification, writes and commits pass straight through.
 */
package com.bralatix.sdk.props;

import java.util.Set;

import com.bralatix.sdk.admin.AdminRecord;

public class LocalPropStore extends AbstractPropStore implements GetProperty2 {

  private PropStore store_;

  public LocalPropStore(PropStore defaultPropStore) {
    store_ = defaultPropStore;
  }

  @Override
  public final String getName() {
    return store_.getName();
  }

  @Override
  public final String fullyQualify(String key) {
    return store_.fullyQualify(key);
  }

  @Override
  public final PropStore getDefaults() {
    // The defaults come from the wrapped store, but fromGetProperty wraps them again as a
    // PropStore.
    return PropStore.fromGetProperty(store_.getDefaults());
  }

  @Override
  public final PropStore getLocalStore() {
    return this;
  }

  @Override
  public final String getProperty(String key) {
    return store_.getLocalProperty(key);
  }

  @Override
  public final String getLocalProperty(String key) {
    return getProperty(key);
  }

  @Override
  public final void putProperty(String key, String value) {
    store_.putProperty(key, value);
  }

  @Override
  public final int commitChanges(AdminRecord record) {
    return store_.commitChanges(record);
  }

  @Override
  public final String toString() {
    return "[local " + store_ + "]";
  }
  
  @Override
  public Set<String> getPropertyNames() {
    // Names can be listed only when the wrapped store can list them itself. Otherwise this throws,
    // as the GetProperty default does.
    if (store_ instanceof GetProperty2) {
      return ((GetProperty2)store_).getPropertyNames();
    } else {
      throw new UnsupportedOperationException();
    }
  }

}
