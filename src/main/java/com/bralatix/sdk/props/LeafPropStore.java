package com.bralatix.sdk.props;

/**
 * Represent an object in the PropStore which cannot have subspaces
 * but which may have a local value override (like a plug-in).
 * 
 */

public abstract class LeafPropStore extends AbstractPropStore {

  @Override
  public final PropStore getLocalStore() {
    return this;
  }

  @Override
  public final String fullyQualify(String key) {
    // A leaf has no parent space, so keys are used as given.
    return key;
  }

  @Override
  public final PropStore getDefaults() {
    // A leaf has no defaults, so the local value is the only value.
    return null;
  }

  @Override
  public final String getLocalProperty(String key) {
    // Local and full lookup are the same because there are no defaults to fall back to.
    return getProperty(key);
  }

}
