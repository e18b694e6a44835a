/*
 * Boolean scope tag that looks up the attribute named by the tag's name= attribute on the current
 * DOM node, and passes only if that attribute exists.
 */
package com.bralatix.sdk.sdl.tag.xml;

import com.bralatix.sdk.sdl.Scope;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class XMLAttribute extends AbstractCurrentXMLNodeAttributesBooleanScopeTag {
    public static final String ATTR_NAME = "name";

    @Override
    protected final boolean onCurrentNodeAttributes(Scope scope, Node node, NamedNodeMap attrs) {
        String name = getAttributeValue(ATTR_NAME, scope);
        if (name == null) {
            logMissingAttributeWarning(scope, ATTR_NAME);
            return false;
        }
        Node attr = attrs.getNamedItem(name);
        if (attr != null) {
            // On a match the attribute node becomes the current node, so xml.nodename and
            // xml.nodevalue then describe the attribute.
            XMLDocument.setNodeVariables(scope, attr);
            return true;
        }
        return false;
    }
}
