package com.bralatix.sdk.sdl.tag.xml;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

import org.w3c.dom.Node;

/**
 * Sets the current document and node to the previous sibling node
 *
 */
public class XMLPreviousSibling extends AbstractCurrentXMLNodeBooleanScopeTag {

	public XMLPreviousSibling(Configuration config) {
		super(config);
	}

	@Override
	protected final boolean onCurrentNode(Scope scope, Node node) {
		// The first sibling gives false and leaves the current node unchanged.
		node = node.getPreviousSibling();
		XMLDocument.setNodeVariables(scope, node);
		return node != null;
	}
}
