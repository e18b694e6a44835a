/*
 * Prints the local name of the current node.
 */
package com.bralatix.sdk.sdl.tag.xml;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
* Prints the local name of the current node
*
*/
public final class XMLLocalName extends AbstractCurrentXMLNodeTag {

	public XMLLocalName(Configuration config) {
		super(config);
	}

	@Override
	protected final void onCurrentNode(Scope scope, PrintWriter out, Node node) throws IOException {
		// DOM returns null here for nodes created by non-namespace-aware methods, and for nodes
		// other than elements and attributes.
		printIfNotEmpty(out, node.getLocalName());
	}

}
