/*
 * Loop tag over the node set selected by the xpath= expression, evaluated relative to the current
 * DOM node.
 */
package com.bralatix.sdk.sdl.tag.xml;

import com.bralatix.sdk.sdl.Scope;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XMLxpathNodeList extends XMLNodeList {
    @Override
    protected NodeList getNodeList(Scope scope) {
        Node node = scope.getCurrent(Node.class);
        if (node == null) {
            logMissingObjectWarning(scope, Node.class);
            return null;
        }
        String xpath = getAttributeValue(XMLxpathValue.ATTR_XPATH, scope);
        if (xpath == null) {
            logMissingAttributeWarning(scope, XMLxpathValue.ATTR_XPATH);
            return null;
        }

        // A bad expression, or a result that is not a node set, comes back as null and is treated
        // like a missing list.
        return XMLxpathValue.evaluateXpath(this, scope, xpath, node, XPathConstants.NODESET, NodeList.class);
    }
}
