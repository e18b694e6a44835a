/*
 * Supplies configuration from the view assembly of the scope's context, ignoring the tag argument,
 * so every tag in one scope gets the same configuration.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

/**
 * Returns the view configuration.
 */
public final class ViewConfigProvider implements ConfigProvider {

  /**
   * {@inheritDoc}
   */
  public final GetProperty getConfig(final Tag tag, final Scope scope) {
    return scope.getContext().getViewAssembly().getConfiguration();
  }
}
