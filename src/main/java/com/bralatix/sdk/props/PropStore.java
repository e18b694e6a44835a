package com.bralatix.sdk.props;

import com.bralatix.sdk.admin.AdminRecord;

/** Basic get/put functionality for the PropertyManager, which is what we love to call the Config system these days.
 */
public interface PropStore extends GetPutProperty {
  // these are the possible return codes indicating the status of the internal
  // or external data stores after a commit operation.
  public static final int COMMIT_NO_CHANGES = 0;
  /**
   * commitChanges returns one of these three codes.
   */
  public static final int COMMIT_ERROR = 1;
  public static final int COMMIT_SUCCESS = 2;
  public static final String NAME_HARD_CODED      = "Hard Coded";

  /** This store without its defaults; by default a view reading only local values. */
  default PropStore getLocalStore() {
    return new LocalPropStore(this);
  }

  /** The store seen under the namespace name ("name_" + property); null gives this store. */
  default PropStore getSubSpace(String name) {
    return (name == null) ? this : new PropNamespace(name, this);
  }

  default PropStore getSubSpace(String name, char sepChar) {
    return (name == null) ? this : new PropNamespace(name, this, sepChar);
  }

  String getProperty(String name);

  /** The properties as a store: a store as it is, others read-only (writes are dropped); null stays null. */
  static PropStore fromGetProperty(GetProperty props) {
    if (props == null || props instanceof PropStore) return (PropStore) props;
    return GetPutPropStore.getOnly(SimpleProperties.getName(props), props);
  }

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
    // The returned PropPrefix strips the prefix and an '_' from names that begin with them before
    // looking them up here.
    return new PropPrefix(prefix, this);
  }

  @Override
  default PropStore getNamespace(String space, char delim) {
    return PropertyNameMappingPropStore.wrapInNamespace(this, space, delim);
  }

  @Override
  default PropStore getPrefix(String prefix) {
    return PropertyNameMappingPropStore.wrapInPrefix(this, prefix);
  }

  @Override
  default PropStore getPrefix(String prefix, char delim) {
    return PropertyNameMappingPropStore.wrapInPrefix(this, prefix, delim);
  }

  /**
   * Commits the changes; a failed commit ({@link #COMMIT_ERROR}) throws.
   *
   * @return {@link #COMMIT_NO_CHANGES} or {@link #COMMIT_SUCCESS}
   */
  default int commitChangesWithExceptionOnError(AdminRecord ar) {
    final int code = commitChanges(ar);
    if (code == COMMIT_ERROR) {
      throw new com.bralatix.sdk.TractionRuntimeException("Failed to commit the changes to " + getName());
    }
    return code;
  }

  /** A view of this store that refuses writes. */
  default PropStore toImmutable() {
    final PropStore self = this;
    return new LeafPropStore() {
      @Override
      public String getName() {
        return self.getName();
      }
      @Override
      public String getProperty(String name) {
        return self.getProperty(name);
      }
      @Override
      public java.util.Set<String> getPropertyNames() {
        return self.getPropertyNames();
      }
      @Override
      public void putProperty(String name, String value) {
        throw new UnsupportedOperationException("immutable properties: " + self.getName());
      }
      @Override
      public int commitChanges(AdminRecord ar) {
        return COMMIT_NO_CHANGES;
      }
      @Override
      public String toString() {
        return "immutable {" + self + "}";
      }
    };
  }

  /** Wrap this instance such that the passed properties are its defaults (null: no defaults).
   */
  @Override
  default PropLocator withDefaults(GetProperty defaults) {
    if (defaults == null) return new PropLocator(this, null);
    if (defaults instanceof PropStore) return withDefaults((PropStore) defaults);
    return withDefaults(GetPutPropStore.getOnly("defaults", defaults));
  }

  /** Wrap this instance such that the passed core instance is its defaults.
   */
  default PropLocator withDefaults(PropStore core) {
    // This store comes first and core is given as its defaults.
    PropLocator ret =   new PropLocator(this, core);

    return ret;
  }
}
