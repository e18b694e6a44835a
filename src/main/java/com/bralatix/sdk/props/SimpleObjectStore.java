/*
 * Object store over a PropStore2 that ForwardingPropStore reaches through delegate(); typed reads
 * convert the raw string with the caller's loader.
 */
package com.bralatix.sdk.props;

/** Basic implementation of ObjectStore.
 */
public final class SimpleObjectStore extends ForwardingPropStore
    implements ObjectStore {

  private final PropStore2 store;

  public SimpleObjectStore(PropStore2 store) {
    this.store = store;
  }

  @Override
  protected final PropStore2 delegate() {
    return store;
  }

  @Override
  public final <T> T getProperty(String propName, GetObject.Loader<T> loader) {
    String  rawValue    =   store.getProperty(propName);

    T ret;
    // A missing property gives null without calling the loader, so loaders never see null.
    if (rawValue == null) {
      ret   =   null;
    } else {
      ret   =   loader.load(rawValue);
    }

    return ret;
  }
}
