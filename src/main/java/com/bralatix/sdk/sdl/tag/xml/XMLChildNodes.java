/*
 * Loop tag over the child nodes of the scope's current node.
 */
package com.bralatix.sdk.sdl.tag.xml;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loops over the child nodes of the current node
 *
 */
public final class XMLChildNodes extends XMLNodeList {

	public XMLChildNodes(Configuration config) {
		super(config);
	}

	@Override
	protected final NodeList getNodeList(Scope scope) {
		Node node = scope.getCurrent(Node.class);

		if (node == null) {
			// With no current node there is no list; the null goes back through getValues.
			logMissingObjectWarning(scope, NodeList.class);
			return null;
		}
		else {
			return node.getChildNodes();
		}
	}
}
