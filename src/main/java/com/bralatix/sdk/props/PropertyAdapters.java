package com.bralatix.sdk.props;

import java.util.Set;

import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.admin.AdminRecord;
import com.bralatix.sdk.util.PropertyPackerUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class PropertyAdapters {
  /**
   * Returns a PropStore that unpacks multi-line values from the backing store. Writes to this
   * instance transparently pack multi-line values into the backing store.
   *
   * TODO: can't this just be a default method on PropStore with a very basic impl?
   */
  public static final PropStore2 wrapMultiLinePropertyValues(PropStore2 store) {
    // Values are unpacked on read and packed on write, so the wrapped store holds only packed
    // values.
    PropStore2    ret =   new LeafPropStore2() {
      public final String getProperty(String name) {
        String  raw =   store.getProperty(name);

        // Property names are passed on unchanged; only values are converted.
        String  ret =   PropertyPackerUtil.unpackMultiLineString(raw);

        return ret;
      }

      public final void putProperty(String name, String value) {
        String  packed  =   PropertyPackerUtil.packMultiLineString(value);

        store.putProperty(name, packed);
      }

      public final String getName() {
        return "Multi-line property wrapper [" + store.getName() + "]";
      }

      public final String toString() {
        return "Multi-line property wrapper [" + store.toString() + "]";
      }

      public final int commitChanges(AdminRecord ar) {
        return store.commitChanges(ar);
      }

      public Set<String> getPropertyNames() {
        return store.getPropertyNames();
      }
    };

    return ret;
  }

  /** Returns a PropStore that treats "" values as null, both when reading and when writing.
   *
   * KLUGE: proxies the getPropertyNames() set from the underlying instance - this results
   * in empty values still being listed.
   *
   * @return wrapper whose getProperty() yields null where the underlying value is "", unchanged otherwise
   */
  public static final PropStore2 wrapEmptyStringIsNull(PropStore2 store) {
    PropStore2    ret =   new LeafPropStore2() {
      public final String getProperty(String name) {
        String  raw =   store.getProperty(name);

        // A stored "" reads back as null, so callers cannot tell an empty value from a missing
        // one.
        if ("".equals(raw)) {
          raw   =   null;
        }

        return raw;
      }

      public final void putProperty(String name, String value) {
        // Writing "" passes null to the wrapped store.
        if ("".equals(value)) {
          value   =   null;
        }

        store.putProperty(name, value);
      }

      public final String getName() {
        return "Empty string is null property wrapper [" + store.getName() + "]";
      }

      public final String toString() {
        return "Empty string is null wrapper [" + store.toString() + "]";
      }

      public final int commitChanges(AdminRecord ar) {
        return store.commitChanges(ar);
      }

      public Set<String> getPropertyNames() {
        // Names come straight from the wrapped store, so names whose value reads as null are still
        // listed.
        return store.getPropertyNames();
      }
    };

    return ret;
  }

  /** Null values are written as "" (so nothing is removed). */
  public static final PutProperty wrapNullIsEmptyString(PutProperty put) {
    return (name, value) -> put.putProperty(name, (value == null) ? "" : value);
  }

  /**
   * Values read are unpacked (see {@link PropertyPackerUtil#unpackMultiLineString(String)}).
   */
  public static final GetProperty wrapMultiLinePropertyValues(GetProperty props) {
    return PropertyValueMappingGetProperty.applyPropertyValueTransformer(props,
        (name, raw) -> PropertyPackerUtil.unpackMultiLineString(raw));
  }

  /**
   * Values read are unpacked and values written are packed (see {@link PropertyPackerUtil}).
   */
  public static final GetPutProperty wrapMultiLinePropertyValues(GetPutProperty props) {
    return new AbstractPropertyValueMappingGetPutProperty<GetPutProperty>(props,
        (name, raw) -> PropertyPackerUtil.unpackMultiLineString(raw),
        (name, value) -> PropertyPackerUtil.packMultiLineString(value)) {};
  }

  /**
   * as the PropStore2 version of this method, but returns a get-only instance.
   */
  public static final GetProperty2 wrapMultiLinePropertyValues(GetProperty2 props) {
    // Read-only view: values are unpacked and the name list is taken from the wrapped instance.
    GetProperty2    ret =   new GetProperty2() {
      public final String getProperty(String name) {
        String  raw =   props.getProperty(name);

        String  ret =   PropertyPackerUtil.unpackMultiLineString(raw);

        return ret;
      }

      public Set<String> getPropertyNames() {
        return props.getPropertyNames();
      }
    };

    return ret;
  }

  /**
   * Dupe of PropStore version but in the special case of not wanting
   * the entire get/put stack.
   */
  public static final PutProperty wrapMultiLinePropertyValues(PutProperty put) {
    PutProperty    ret =   new PutProperty() {
      public final void putProperty(String name, String value) {
        String  packed  =   PropertyPackerUtil.packMultiLineString(value);

        put.putProperty(name, packed);
      }
    };

    return ret;
  }

  /** Read-only adapter: property names are parsed as indexes into the passed instance.
   * Names that are not non-negative integers yield null.
   */
  public static final GetProperty fromGetPropertyAt(GetPropertyAt get) {
    GetProperty    ret =   new GetProperty() {
      public final String getProperty(String name) {
        // A name that does not parse becomes -1 and reads as null; "2" reads index 2.
        int     idx =   NativeTypeConversion.stringToInt(name, -1);
        Object  obj =   (idx >= 0) ? get.getPropertyAt(idx) : null;
        // A null element stays null and is not turned into the string "null".
        String  str =   Objects.toString(obj, null);
        return str;
      }

      @Override
      public Set<String> getPropertyNames() {
        final Set<String> names = new java.util.LinkedHashSet<>();
        for (Integer index : get.getPropertyNumbers()) {
          names.add(String.valueOf(index));
        }
        return names;
      }
    };

    return ret;
  }

  /** Takes something containing raw key-value pair data and returns a read-only PropStore for
   * accessing that data. Returns null for null or unsupported input.
   */
  public static final PropStore indexableToPropStore(Object indexable) {
    PropStore ret;

    // Checks run in order, so the most specific interfaces win; a PropStore is returned itself,
    // not wrapped.
    if (indexable == null) {
      ret =   null;
    } else if (indexable instanceof PropStore) {
      ret =   (PropStore) indexable;
    } else if (indexable instanceof GetProperty) {
      ret =   GetPutPropStore.getOnly("GetProperty -> PropStore", (GetProperty) indexable);
    } else if (indexable instanceof GetPropertyAt) {
      ret =   GetPutPropStore.getOnly("GetPropertyAt -> PropStore", PropertyAdapters.fromGetPropertyAt((GetPropertyAt) indexable));
    } else if (indexable instanceof ConfiguredElement) {
      GetProperty config      =   ((ConfiguredElement) indexable).getConfiguration();
      ret  =   GetPutPropStore.getOnly("ConfiguredElement configuration -> PropStore", config);
    } else if (indexable instanceof Map) {
      ret =   MapPropertyStore.fromUnknownMap("Map -> PropStore", (Map) indexable);
    } else if (indexable instanceof List) {
      ret =   GetPutPropStore.getOnly("List -> GetPropertyAt -> PropStore", PropertyAdapters.fromGetPropertyAt(SimplestGetPropertyAt.getInstance((List) indexable)));
    } else if (indexable instanceof Object[]) {
      ret =   GetPutPropStore.getOnly("Object[] -> GetPropertyAt -> PropStore", PropertyAdapters.fromGetPropertyAt(SimplestGetPropertyAt.getInstance((Object[]) indexable)));
    } else if (indexable instanceof Iterable) {
      // Only Iterables that are not a List or array get here; they are keyed by position starting
      // at 0.
      ret =   new MapPropertyStore("Iterable -> indexed Map PropStore", CollectionsUtil.indexedMap((Iterable) indexable, 0));
    } else {
      // Unsupported types are logged and yield null, with no exception thrown.
      Debug.logWarning("indexablePropStore does not know how to cast/convert/adapt instances of " + indexable.getClass()   + " to a PropStore.");
      ret =   null;
    }

    return ret;
  }

}
