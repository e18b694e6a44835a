package com.bralatix.sdk.props;

public interface GetProperty extends PropertyCollection {

  public String getProperty(String key);

  /**
   * A property set to null counts as absent; there is no separate stored-null state.
   */
  default boolean hasProperty(String propName) {
    if (getProperty(propName) == null) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * The names of the properties held, if they can be listed.
   *
   * @throws UnsupportedOperationException when these properties cannot list their names
   */
  default java.util.Set<String> getPropertyNames() {
    throw new UnsupportedOperationException("The property names of " + this + " cannot be listed");
  }

  /**
   * The value converted by the loader, which gets the name and the raw value (null when absent).
   * Without a cache every call converts again.
   */
  default <T> T getProperty(String name, PropertyLoader<? extends T> loader, boolean mayUseCache) {
    return loader.apply(name, getProperty(name));
  }

  default String getLocalProperty(String name) {
    return getLocals().getProperty(name);
  }

  /** The properties this one falls back on, or null when there are none. */
  default GetProperty getDefaults() {
    return null;
  }

  /** The properties held here without the defaults; a plain GetProperty is all local. */
  default GetProperty getLocals() {
    return this;
  }

  @Override
  default GetProperty getNamespace(String namespace) {
    return PropertyNameMappingGetProperty.applyPropertyNameMapper(this, SimplePropertyNameMapper.getNamespaceInstanceWithDefaultSeparator(namespace));
  }

  @Override
  default GetProperty getNamespace(String namespace, char delim) {
    return PropertyNameMappingGetProperty.applyPropertyNameMapper(this, SimplePropertyNameMapper.getNamespaceInstanceWithSeparator(namespace, delim));
  }

  @Override
  default GetProperty getPrefix(String pre) {
    return PropertyNameMappingGetProperty.applyPropertyNameMapper(this, SimplePropertyNameMapper.getPrefixInstanceWithDefaultSeparator(pre));
  }

  @Override
  default GetProperty getPrefix(String pre, char delim) {
    return PropertyNameMappingGetProperty.applyPropertyNameMapper(this, SimplePropertyNameMapper.getPrefixInstanceWithSeparator(pre, delim));
  }

  default boolean getBooleanProperty(String name) {
    return SimpleProperties.loadBoolean(this, name);
  }

  default boolean getBooleanProperty(String name, boolean defaultValue) {
    return SimpleProperties.loadBoolean(this, name, defaultValue);
  }

  default int getIntProperty(String name) {
    return SimpleProperties.loadInt(this, name);
  }

  default int getIntProperty(String name, int defaultValue) {
    return SimpleProperties.loadInt(this, name, defaultValue);
  }

  default long getLongProperty(String name) {
    return SimpleProperties.loadLong(this, name);
  }

  default long getLongProperty(String name, long defaultValue) {
    return SimpleProperties.loadLong(this, name, defaultValue);
  }

  /** The value of the first of the names that is set, or null. */
  default String getFirstProperty(String... names) {
    for (String name : names) {
      String value = getProperty(name);
      if (value != null) return value;
    }
    return null;
  }

  /** These properties, falling back on the given defaults; no defaults give this unchanged. */
  default GetProperty withDefaults(GetProperty defaults) {
    if (defaults == null) return this;
    return new AbstractGetPropertyLocator<GetProperty>(this, defaults);
  }

  /** A view that keeps loaded values in a cache of its own. */
  default GetProperty withCache() {
    return withCache(PropertyCache.createInstance());
  }

  /** A view that keeps loaded values (see {@link #getProperty(String, PropertyLoader, boolean)}) in the cache; no cache gives this unchanged. */
  default GetProperty withCache(PropertyCache cache) {
    if (cache == null) return this;
    return new AbstractCachingGetProperty<GetProperty>(this, cache) {};
  }

  /** Every listed property (see {@link #getPropertyNames()}), by name. */
  default java.util.Map<String, String> getAllProperties() {
    java.util.Map<String, String> ret = new java.util.LinkedHashMap<>();
    copyTo(ret);
    return ret;
  }

  default boolean isEmpty() {
    return getPropertyNames().isEmpty();
  }

  default int size() {
    return getPropertyNames().size();
  }

  default void copyTo(java.util.Map<String, String> to) {
    copyTo(to, java.util.Collections.emptySet());
  }

  /** Copies each listed property not named in exceptions into the map. */
  default void copyTo(java.util.Map<String, String> to, java.util.Collection<?> exceptions) {
    for (String name : getPropertyNames()) {
      if (exceptions.contains(name)) continue;
      String value = getProperty(name);
      if (value != null) to.put(name, value);
    }
  }

  /** Calls the consumer with each listed property's name and value. */
  default void forEach(java.util.function.BiConsumer<String, String> consumer) {
    for (String name : getPropertyNames()) {
      consumer.accept(name, getProperty(name));
    }
  }

  /** Gives the current value of the property on each call. */
  default java.util.function.Supplier<String> getPropertySupplier(String name) {
    return () -> getProperty(name);
  }

  /** A view whose values pass through the transformation, given the name and the value. */
  default GetProperty transformingValuesOnRead(java.util.function.BinaryOperator<String> transformation) {
    return PropertyValueMappingGetProperty.applyPropertyValueTransformer(this, transformation);
  }

  /** A read-only configuration over these properties, under their name. */
  default com.bralatix.sdk.Configuration asConfiguration() {
    return asConfiguration(getName());
  }

  default com.bralatix.sdk.Configuration asConfiguration(String name) {
    return SimpleProperties.asConfiguration(this, name);
  }

  default GetProperty toReadOnly() {
    return SimpleProperties.asReadOnly(this);
  }

}
