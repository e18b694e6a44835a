/*
 * Prints one attribute value of the current XML node, chosen by this tag's "name" attribute, and
 * falls back to the tag's "default" attribute when the node has no value for it. Without a "name",
 * a warning is logged and nothing is printed.
 */
package com.bralatix.sdk.sdl.tag.xml;

import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XMLAttributeValue extends AbstractCurrentXMLNodeAttributesTag {
    public static final String ATTR_NAME = "name";
    public static final String ATTR_DEFAULT = "default";

    @Override
    protected final void onCurrentNodeAttributes(Scope scope, PrintWriter out, Node node, NamedNodeMap attrs) throws IOException {
        String name = getAttributeValue(ATTR_NAME, scope);
        if (name == null) {
            logMissingAttributeWarning(scope, ATTR_NAME);
            return;
        }
        Node attr = attrs.getNamedItem(name);
        // The default applies when the attribute is missing or has a null value.
        String atttrValue = attr != null ? attr.getNodeValue() : null;
        if (atttrValue == null)
            atttrValue = getAttributeValue(ATTR_DEFAULT, scope);
        // The value may still be null here if no default was given.
        printIfNotEmpty(out, atttrValue);
    }
}
