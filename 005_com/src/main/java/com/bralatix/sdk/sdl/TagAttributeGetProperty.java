/*
 * Exposes a tag's attributes as read-only properties, evaluating each value in the stored scope.
 */
package com.bralatix.sdk.sdl;

import com.bralatix.sdk.props.GetProperties;
import com.bralatix.sdk.props.GetProperty;

import java.util.Collection;

public final class TagAttributeGetProperty implements GetProperty, GetProperties<String> {
  private final Tag tag;
  private final Scope scope;

  public TagAttributeGetProperty(Tag tag_, Scope scope_) {
    tag = tag_;
    scope = scope_;
  }

  @Override
  public final String getProperty(String name) {
    return tag.getAttributeValue(name, scope);
  }
  
  @Override
  public final String[] getPropertyNames() {
    // Several attributes can share a name, so distinct removes repeats while keeping the order in
    // which names first appear.
    return tag.attributes().map(Attribute::getName).distinct().toArray(String[]::new);
  }
  
  @Override
  public final boolean getProperties(String name, Collection<? super String> dst) {
    // Adds the evaluated value of every attribute with this name. It returns true even when none
    // match.
    for(Attribute attr : tag.getAttributesByName(name))
      dst.add(attr.eval(scope));
    
    return true;
  }
}
