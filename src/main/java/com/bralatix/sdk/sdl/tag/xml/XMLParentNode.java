/*
 * Condition that is true when the current node has a parent, which then becomes the current node.
 * At the document root it is false and the scope is unchanged.
 */
package com.bralatix.sdk.sdl.tag.xml;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

import org.w3c.dom.Node;

/**
 * Gets the parent for the current node
 *
 */
public final class XMLParentNode extends AbstractCurrentXMLNodeBooleanScopeTag {

	public XMLParentNode(Configuration config) {
		super(config);
	}

	@Override
	protected final boolean onCurrentNode(Scope scope, Node node) {
		// A Document has no parent, and neither does an attribute node in DOM, so both give false.
		node = node.getParentNode();
		XMLDocument.setNodeVariables(scope, node);
		return node != null;
	}
}
