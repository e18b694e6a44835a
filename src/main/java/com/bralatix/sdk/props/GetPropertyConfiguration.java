/*
 * Presents a name-listing property source as a configuration that cannot be changed. Lookups and
 * name lists go straight to the wrapped source, and writes throw. Subspaces wrap a namespaced view
 * of the same source.
 */
package com.bralatix.sdk.props;

import java.util.Set;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.AdminRecord;

import java.util.Map;

/**
 * A thing that wraps and GetProperty interface (with subspaces) and presents itself 
 * as a configuration (that cannot be changed)
 * 
 */

public final class GetPropertyConfiguration extends LeafPropStore2 implements Configuration {
  
  private final String configName;
  private final GetProperty2 props;

  public GetPropertyConfiguration(String configName, GetProperty2 props) {
    this.configName = configName;
    this.props = props;
  }

  @Override
  public final String getProperty(String key) {
    return props.getProperty(key);
  }
  
  @Override
  public final void putProperty(String name, String value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final int commitChanges(AdminRecord rec) {
    // Nothing can change here, so a commit reports zero and uses no part of the record.
    return 0;
  }

  @Override
  public final Set<String> getPropertyNames() {
    return this.props.getPropertyNames();
  }

  @Override
  public final String getName() {
    return this.configName;
  }

  @Override
  public final String getPath() {
    return null;
  }

  @Override
  public final Map<String, String> getTemplateSettings() {
    return null;
  }

  @Override
  public final Configuration getSubSpaceConfiguration(String localName, String configName) {
    // The subspace reads through GetPropertyNamespace with its default '_' separator, over the
    // same source, so it is also read-only.
    return new GetPropertyConfiguration(configName, new GetPropertyNamespace(localName, props));
  }

}
