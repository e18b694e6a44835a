/*
 * Prints the base URI of the scope's current node.
 */
package com.bralatix.sdk.sdl.tag.xml;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * Prints the base URI of the current node
 *
 */
public final class XMLBaseURI extends AbstractCurrentXMLNodeTag {

	public XMLBaseURI(Configuration config) {
		super(config);
	}

	@Override
	protected final void onCurrentNode(Scope scope, PrintWriter out, Node node) throws IOException {
		// DOM returns null when no base URI can be determined.
		printIfNotEmpty(out, node.getBaseURI());
	}
}
