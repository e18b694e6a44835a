/*
 * Exposes a tag's attributes as properties, evaluating each value against the given scope at the
 * moment it is read.
 */
package com.bralatix.sdk.sdl;

import com.bralatix.sdk.props.GetProperties;
import com.bralatix.sdk.props.GetProperty;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

public final class TagAttributeGetProperty
  implements GetProperty, GetProperties<String>
{
  private final Tag tag;
  private final Scope scope;

  public TagAttributeGetProperty(Tag tag, Scope scope)
  {
    this.tag = tag;
    this.scope = scope;
  }

  @Override public final String getProperty(String name)
  {
    return tag.getAttributeValue(name, scope);
  }

  @Override public final Set<String> getPropertyNames()
  {
    // A LinkedHashSet keeps the attributes in order and merges repeated names into a single entry.
    return tag.attributes().map(Attribute::getName).collect(Collectors.toCollection(LinkedHashSet::new));
  }

  @Override public final boolean getProperties(String name, Collection<? super String> list)
  {
    for (Attribute attr : tag.getAttributesByName(name))
    {
      list.add(attr.eval(scope));
    }
    // Returns true even when no attribute matches and nothing is added.
    return true;
  }
}
