/*
 * Condition that is true when the current node has a last child, which then becomes the current
 * node. Without children it is false and the scope is unchanged.
 */
package com.bralatix.sdk.sdl.tag.xml;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

import org.w3c.dom.Node;

/**
 * Change the current node to its last child
 */
public final class XMLLastChild extends AbstractCurrentXMLNodeBooleanScopeTag {

	public XMLLastChild(Configuration config) {
		super(config);
	}

	@Override
	protected final boolean onCurrentNode(Scope scope, Node node) {
		// Whitespace text before a closing tag counts as the last child.
		node = node.getLastChild();
		XMLDocument.setNodeVariables(scope, node);
		return node != null;
	}
}
