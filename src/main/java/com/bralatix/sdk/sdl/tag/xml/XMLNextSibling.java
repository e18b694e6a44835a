/*
 * Condition that is true when the current node has a next sibling, which then becomes the current
 * node. At the last sibling it is false and the scope is unchanged.
 */
package com.bralatix.sdk.sdl.tag.xml;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

import org.w3c.dom.Node;

/**
 * Change the current node to its next sibling
 */
public final class XMLNextSibling extends AbstractCurrentXMLNodeBooleanScopeTag {

	public XMLNextSibling(Configuration config) {
		super(config);
	}

	@Override
	protected final boolean onCurrentNode(Scope scope, Node node) {
		// Attribute nodes have no siblings in DOM, so this is false for them.
		node = node.getNextSibling();
		XMLDocument.setNodeVariables(scope, node);
		return node != null;
	}
}
