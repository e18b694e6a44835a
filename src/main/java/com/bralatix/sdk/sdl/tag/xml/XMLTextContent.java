/*
 * Prints the text content of the current node.
 */
package com.bralatix.sdk.sdl.tag.xml;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * Prints the text content for an XML node to output.
 *
 */
public final class XMLTextContent extends AbstractCurrentXMLNodeTag {

	public XMLTextContent(Configuration config) {
		super(config);
	}

	@Override
	protected final void onCurrentNode(Scope scope, PrintWriter out, Node node) throws IOException {
		// For elements this joins the text of all descendants; DOM returns null for a Document
		// node.
		printIfNotEmpty(out, node.getTextContent());
	}

}
