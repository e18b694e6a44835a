/*
 * Exposes a DOM element's attributes as named properties, treating an empty attribute value as
 * absent.
 */
package com.bralatix.gwt.traction.client.util;

import com.google.gwt.dom.client.Element;
import com.bralatix.gwt.traction.client.props.GetProperty;

public final class HTMLAttributes implements GetProperty
{
  private final Element elm;

  public HTMLAttributes(Element elm)
  {
    this.elm = elm;
  }

  @Override
  public final String getProperty(String name)
  {
    String attribute = elm.getAttribute(name);
    // An empty string becomes null, so callers see a blank attribute and a missing one alike.
    if ("".equals(attribute))
      attribute = null;
    return attribute;
  }

  @Override
  public final String[] getPropertyNames()
  {
    // TODO implement
    return new String[0];
  }

}
