/*
 * Adapts an XML element to the property interface: lookups go through XMLUtil.getProperty, and
 * property names come from the element's attribute map.
 */
package com.bralatix.gwt.traction.client.util;

import com.google.gwt.xml.client.Element;
import com.google.gwt.xml.client.NamedNodeMap;
import com.bralatix.gwt.traction.client.props.GetProperty;

public final class XMLAttributes implements GetProperty
{
  private final Element element;

  public XMLAttributes(Element element)
  {
    this.element = element;
  }

  @Override
  public final String getProperty(String name)
  {
    return XMLUtil.getProperty(element, name);
  }

  @Override
  public final String[] getPropertyNames()
  {
    NamedNodeMap attrs = element.getAttributes();
    // The array is sized to the attribute count and filled in the map's order with each
    // attribute's node name.
    String[] ret = new String[attrs.getLength()];

    for (int i=0; i<attrs.getLength(); i++)
      ret[i] = attrs.item(i).getNodeName();

    return ret;
  }

}
