/*
 * Boolean scope tag that evaluates the xpath= expression against the current node. It passes when
 * the expression selects a node, and that node then becomes current.
 */
package com.bralatix.sdk.sdl.tag.xml;

import com.bralatix.sdk.sdl.Scope;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;

public final class XMLxpathNode extends AbstractCurrentXMLNodeBooleanScopeTag {
    @Override
    protected final boolean onCurrentNode(Scope scope, Node node) {
        final String xpath = getAttributeValue(XMLxpathValue.ATTR_XPATH, scope);
        // A missing xpath= attribute fails the tag and leaves the current node unchanged.
        if (xpath == null) {
            logMissingAttributeWarning(scope, XMLxpathValue.ATTR_XPATH);
            return false;
        }
        final Node targetNode = XMLxpathValue.evaluateXpath(this, scope, xpath, node, XPathConstants.NODE, Node.class);
        XMLDocument.setNodeVariables(scope, targetNode);
        return targetNode != null;
    }
}
