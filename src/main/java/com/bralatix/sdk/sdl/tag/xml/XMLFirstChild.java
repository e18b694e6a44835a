/*
 * Condition that is true when the current node has a first child, which then becomes the current
 * node with its variables set. Without children it is false and the scope is unchanged.
 */
package com.bralatix.sdk.sdl.tag.xml;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

import org.w3c.dom.Node;

/**
 * Change the current node to its first child
 *
 */
public final class XMLFirstChild extends AbstractCurrentXMLNodeBooleanScopeTag {

	public XMLFirstChild(Configuration config) {
		super(config);
	}

	@Override
	protected final boolean onCurrentNode(Scope scope, Node node) {
		// For an element, whitespace text between tags counts as a child, so this may be a text
		// node.
		node = node.getFirstChild();
		XMLDocument.setNodeVariables(scope, node);
		return node != null;
	}
}
