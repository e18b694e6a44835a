/*
 * Prints the namespace URI of the current node.
 */
package com.bralatix.sdk.sdl.tag.xml;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * Prints the namespace URI of the current node
 *
 */
public final class XMLNamespaceURI extends AbstractCurrentXMLNodeTag {

	public XMLNamespaceURI(Configuration config) {
		super(config);
	}

	@Override
	protected final void onCurrentNode(Scope scope, PrintWriter out, Node node) throws IOException {
		// Null when the node has no namespace.
		printIfNotEmpty(out, node.getNamespaceURI());
	}
}
