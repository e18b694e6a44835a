package com.bralatix.sdk.props;

/**
 * Interface providing just the put side of property access semantics.
 *
 */
public interface PutProperty {
  /**
   * A null value is passed through as is; what it means is up to the implementation.
   */
  public void putProperty(String name, String value);

  /** Removing is putting null. */
  default void removeProperty(String name) {
    putProperty(name, null);
  }

  default void putBooleanProperty(String name, boolean value) {
    putProperty(name, NativeTypeConversion.boolean2string(value));
  }

  default void putIntProperty(String name, int value) {
    putProperty(name, NativeTypeConversion.int2string(value));
  }

  default void putLongProperty(String name, long value) {
    putProperty(name, NativeTypeConversion.long2string(value));
  }

  /** Puts every listed property of source (see {@link GetProperty#getPropertyNames()}). */
  default void putAllProperties(GetProperty source) {
    for (String name : source.getPropertyNames()) {
      putProperty(name, source.getProperty(name));
    }
  }

  /** Puts every listed property of source whose name is not among the exceptions. */
  default void putProperties(GetProperty source, java.util.Collection<?> exceptions) {
    for (String name : source.getPropertyNames()) {
      if (!exceptions.contains(name)) putProperty(name, source.getProperty(name));
    }
  }

  /**
   * Removes every local property; returns whether there was one to remove. Only properties that
   * can also be read (see {@link GetPutProperty#clearLocalProperties()}) know their names.
   *
   * @throws UnsupportedOperationException for write-only properties
   */
  default boolean clearLocalProperties() {
    throw new UnsupportedOperationException("The properties of " + this + " cannot be listed to be cleared");
  }

  /** Writes to the result land here under "namespace_name". */
  default PutProperty getNamespace(String namespace) {
    return (name, value) -> putProperty(SimplePropertyNameMapper.ns(namespace, name), value);
  }
}
