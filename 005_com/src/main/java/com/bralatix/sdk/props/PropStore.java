package com.bralatix.sdk.props;

import com.bralatix.sdk.admin.AdminRecord;

/** Basic get/put functionality for the PropertyManager, which is what we love to call the Config system these days.
 */
public interface PropStore extends GetProperty, PutProperty {
  // these are the possible return codes indicating the status of the internal
  // or external data stores after a commit operation.
  public static final int COMMIT_NO_CHANGES = 0;
  /**
   * commitChanges returns one of these three codes.
   */
  public static final int COMMIT_ERROR = 1;
  public static final int COMMIT_SUCCESS = 2;
  public static final String NAME_HARD_CODED      = "Hard Coded";

  public String getName();

  /** DUPE spaces?? just pass AssetTypeAttributeClass from MetaData instance? HM?
   */
  String fullyQualify(String name);

  PropStore getDefaults();

  PropStore getLocalStore();

  PropStore getSubSpace(String name);

  PropStore getSubSpace(String name, char sepChar);

  String getProperty(String name);

  String getLocalProperty(String name);

  /**
   * Puts a property into this store. Implementations may place the property into a local store,
   * or may pass the request along to an underlying store.
   */
  void putProperty(String name, String value);

  /**
   * Commit the current changes.
   * 
   * @param ar
   * @return codes indicating successful, failure, or no changes
   */
  int commitChanges(AdminRecord ar);

  // IMPL

  /**
   * @return read-only wrapper
   */
  default ReadOnlyPropStore toReadOnly() {
    // A new wrapper is made on each call; nothing is cached.
    return new ReadOnlyPropStore(this);
  }

  default ReadWritePropStore toReadWrite() {
    ReadWritePropStore  ret;

    // An instance that is already a ReadWritePropStore is returned as is, so it is not wrapped
    // twice.
    if (this instanceof ReadWritePropStore) {
      ret = (ReadWritePropStore) this;
    } else {
      // wrap it
      ret = new ReadWritePropStore(this);
    }

    return ret;
  }

  /** Wrap this instance s/t property names are namespaced with the passed space + an '_' separator
   */
  default PropNamespace getNamespace(String space) {
    // The returned PropNamespace adds "space_" before every name this store sees.
    return new PropNamespace(space, this);
  }

  /** Wrap this instance s/t property names are prefixed with hte passed String.
   */
  default PropStore addPrefix(String prefix) {
    // The returned PropPrefix strips prefix length plus one characters from names before looking
    // them up here.
    return new PropPrefix(prefix, this);
  }

  /** Wrap this instance such that the passed core instance is its defaults.
   */
  default PropLocator withDefaults(PropStore core) {
    // This store comes first and core is given as its defaults.
    PropLocator ret =   new PropLocator(this, core);

    return ret;
  }
}
