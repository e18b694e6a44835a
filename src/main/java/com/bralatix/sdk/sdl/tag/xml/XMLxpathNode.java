/*
 * Tests whether the XPath in the xpath attribute selects a node relative to the current XML node,
 * answering false when the attribute is missing or nothing matches.
 */
package com.bralatix.sdk.sdl.tag.xml;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;

public final class XMLxpathNode extends AbstractCurrentXMLNodeBooleanScopeTag {

	public XMLxpathNode(Configuration config) {
		super(config);
	}

	@Override
    protected final boolean onCurrentNode(Scope scope, Node node) {
        String xpath = getAttributeValue(XMLxpathValue.ATTR_XPATH, scope);
        if (xpath == null) {
            logMissingAttributeWarning(scope, XMLxpathValue.ATTR_XPATH);
            return false;
        }

        // evaluateXpath logs and returns null for a bad expression or a failed evaluation, so
        // those cases also make the test false.
        Node targetNode = XMLxpathValue.evaluateXpath(this, scope, xpath, node, XPathConstants.NODE, Node.class);
        // restore the var settings for the original node
        XMLDocument.setNodeVariables(scope, node);
        // Only the presence of a match matters; the selected node itself is not kept.
        return targetNode != null;
    }
}
