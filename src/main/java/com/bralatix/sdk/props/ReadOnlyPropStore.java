package com.bralatix.sdk.props;

import java.util.Set;

/** A not-quite PropStore that only provides read-only access to the underlying data.
 * Note that this does not implement PropStore itself, but is constructed from one.
 *
 */
public final class ReadOnlyPropStore implements GetObject, GetProperty {
  private final PropStore store;

  /** Read-only access to properties that are not a store (see {@link PropStore#fromGetProperty(GetProperty)}). */
  public ReadOnlyPropStore(GetProperty props) {
    this(PropStore.fromGetProperty(props));
  }

  public ReadOnlyPropStore(PropStore store) {
    // Only the read methods are exposed; putProperty and commitChanges of the store are not
    // reachable from here.
    this.store = store;
  }

  public final String getName() {
    return store.getName();
  }

  /** DUPE spaces?? just pass AssetTypeAttributeClass from MetaData instance? HM?
   */
  public final String fullyQualify(String name) {
    return store.fullyQualify(name);
  }

  // TODO: hm, only "allowed" write operation: swap in a new subspace?
  public final ReadOnlyPropStore getSubSpace(String name) {
    return new ReadOnlyPropStore(store.getSubSpace(name));
  }

  public final ReadOnlyPropStore getSubSpace(String name, char sepChar) {
    return new ReadOnlyPropStore(store.getSubSpace(name, sepChar));
  }

  public final ReadOnlyPropStore getDefaults() {
    PropStore   ret =   PropStore.fromGetProperty(store.getDefaults());

    // A null defaults store stays null and is not wrapped.
    return (ret == null) ? null : new ReadOnlyPropStore(ret);
  }

  public final ReadOnlyPropStore getLocalStore() {
    return new ReadOnlyPropStore(store.getLocalStore());
  }

  public final String getProperty(String name) {
    return store.getProperty(name);
  }

  public final String toString() {
    return "[RO " + store.toString() + "]";
  }

  // GetProperty2
  // ==============================

  public final Set<String> getPropertyNames() {
    // Stores that cannot list names yield null.
    if (store instanceof GetProperty2) {
      return ((GetProperty2) store).getPropertyNames();
    } else {
      return null;
    }
  }

  // GetObject
  // ==============================

  @Override
  public final <T> T getProperty(String propName, GetObject.Loader<T> loader) {
    T ret;

    // A store that loads objects itself is asked directly; otherwise the raw string is loaded.
    if (store instanceof GetObject) {
      ret = ((GetObject) store).getProperty(propName, loader);
    } else {
      String  rawValue    =   getProperty(propName);
      // A missing value gives null without calling the loader.
      if (rawValue == null) {
        ret =   null;
      } else {
        ret =   loader.load(rawValue);
      }
    }

    return ret;
  }

}
