/*
 * Reads attributes and text from GWT XML elements: each typed getter goes through getProperty,
 * then converts the raw attribute string with a caller default, and getInnerText joins the
 * element's direct text children.
 */
package com.bralatix.gwt.traction.client.util;

import com.google.gwt.xml.client.Element;
import com.google.gwt.xml.client.Node;
import com.google.gwt.xml.client.NodeList;
import com.google.gwt.xml.client.Text;
import com.bralatix.gwt.traction.client.props.NativeTypeConversion;

/**
 * This provides methods to read XML Element data and anything/everything
 * necessary to make working with the API easier while hiding
 * AJAX/Javascript weirdness as necessary.
 *
 *
 */
public final class XMLUtil
{
  public static final String getProperty(Element element, String name)
  {
    return element.getAttribute(name);
  }

  public static final String getAttribute(Element element, String key,
      String def)
  {
    return NativeTypeConversion.string2string(getProperty(element, key), def);
  }

  public static final int getAttributeInt(Element element, String key, int def)
  {
    return NativeTypeConversion.string2int(getProperty(element, key), def);
  }

  public static final boolean getAttributeBoolean(Element element, String key,
      boolean def)
  {
    return NativeTypeConversion.string2boolean(getProperty(element, key), def);
  }

  public static final String getInnerText(Element element)
  {
    // Starts empty, so an element with no text children yields an empty string rather than null.
    String ret = "";

    NodeList children = element.getChildNodes();

    for (int i = 0 ; i < children.getLength() ; i++)
    {
      Node cur = children.item(i);
      int type = cur.getNodeType();

      // Other children, such as nested elements and comments, are skipped, so text inside child
      // elements is not included.
      if (type == 4 || type == 3) // text or cdata node
      {
        // The cast also holds for type 4, since a CDATA section is a kind of Text node.
        Text text = (Text)cur;

        ret += text.getData();
      }
    }

    return (ret);
  }

}
