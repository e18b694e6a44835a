package com.bralatix.sdk.props;

import java.util.Collection;
import java.util.Collections;

/**
 * Read and write access to properties.
 */
public interface GetPutProperty extends GetProperty, PutProperty {

  @Override
  default GetPutProperty getNamespace(String namespace) {
    return PropertyNameMappingGetPutProperty.applyPropertyNameMapper(this, SimplePropertyNameMapper.getNamespaceInstanceWithDefaultSeparator(namespace));
  }

  @Override
  default GetPutProperty getNamespace(String namespace, char delim) {
    return PropertyNameMappingGetPutProperty.applyPropertyNameMapper(this, SimplePropertyNameMapper.getNamespaceInstanceWithSeparator(namespace, delim));
  }

  @Override
  default GetPutProperty getPrefix(String pre) {
    return PropertyNameMappingGetPutProperty.applyPropertyNameMapper(this, SimplePropertyNameMapper.getPrefixInstanceWithDefaultSeparator(pre));
  }

  @Override
  default GetPutProperty getPrefix(String pre, char delim) {
    return PropertyNameMappingGetPutProperty.applyPropertyNameMapper(this, SimplePropertyNameMapper.getPrefixInstanceWithSeparator(pre, delim));
  }

  /**
   * Reads fall back on the defaults, writes go here. No defaults give this unchanged.
   */
  @Override
  default GetPutProperty withDefaults(GetProperty defaults) {
    return GetPutPropertyLocator.getSingleGetPutPropertyOrLocator(this, defaults);
  }

  @Override
  default void putAllProperties(GetProperty source) {
    putProperties(source, Collections.emptySet());
  }

  /**
   * Adds value to the end of the value list stored under name (separated by {@code ","}); an
   * absent or empty value gives a list of value alone.
   */
  default void appendToListProperty(String name, String value) {
    appendToProperty(name, value, NativeTypeConversion.DEFAULT_STRING_LIST_SEPARATOR);
  }

  /** Adds separator and value to the stored value, or stores value when nothing is stored yet. */
  default void appendToProperty(String name, String value, String separator) {
    String current = getProperty(name);
    if (current == null || current.isEmpty()) {
      putProperty(name, value);
    } else {
      putProperty(name, current + separator + value);
    }
  }

  /**
   * Removes every local property; returns whether there was one to remove.
   */
  @Override
  default boolean clearLocalProperties() {
    boolean removed = false;
    for (String name : getLocals().getPropertyNames()) {
      removeProperty(name);
      removed = true;
    }
    return removed;
  }

  /** Puts every entry of the map (keys and values as strings; a null value removes the name). */
  default void copyFrom(java.util.Map<?, ?> map) {
    copyFrom(map, Collections.emptySet());
  }

  /** Puts every entry of the map whose key is not among the exceptions. */
  default void copyFrom(java.util.Map<?, ?> map, Collection<?> exceptions) {
    for (java.util.Map.Entry<?, ?> e : map.entrySet()) {
      if (e.getKey() == null || exceptions.contains(e.getKey())) continue;
      putProperty(e.getKey().toString(), (e.getValue() == null) ? null : e.getValue().toString());
    }
  }

  /** This as read/write properties. */
  default GetPutProperty toReadWrite() {
    return this;
  }

  /** A view that only reads. */
  @Override
  default GetProperty toReadOnly() {
    return SimpleProperties.asReadOnly(this);
  }

  /** A view that only writes. */
  default PutProperty toWriteOnly() {
    final GetPutProperty self = this;
    return new PutProperty() {
      @Override
      public void putProperty(String name, String value) {
        self.putProperty(name, value);
      }
      @Override
      public String toString() {
        return "write-only {" + self + "}";
      }
    };
  }
}
