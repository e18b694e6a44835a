/*
 * Supplies the node list for the inherited iteration by evaluating the xpath attribute as a
 * node-set expression against the current Node in the scope; a missing node or attribute logs a
 * warning and yields null.
 */
package com.bralatix.sdk.sdl.tag.xml;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XMLxpathNodeList extends XMLNodeList {

	public XMLxpathNodeList(Configuration config) {
		super(config);
	}

	@Override
	protected NodeList getNodeList(Scope scope) {
        // The context node comes from the scope, so without an enclosing node there is nothing to
        // evaluate against.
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

        // This is also null when the expression is bad or its result is not a NodeList.
        NodeList nodeList = XMLxpathValue.evaluateXpath(this, scope, xpath, node, XPathConstants.NODESET, NodeList.class);
		return nodeList;
	}
}
