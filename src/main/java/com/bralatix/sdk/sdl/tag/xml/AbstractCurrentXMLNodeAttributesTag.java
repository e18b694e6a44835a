/*
 * Extends the current-node output tag to a node's attributes. Nodes with no attribute map, which
 * in DOM means non-elements, produce no output and no warning. Otherwise the subclass receives the
 * map to print from.
 */
package com.bralatix.sdk.sdl.tag.xml;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Helper tag.
 *
 */
public abstract class AbstractCurrentXMLNodeAttributesTag extends AbstractCurrentXMLNodeTag {

	public AbstractCurrentXMLNodeAttributesTag(Configuration config) {
		super(config);
	}

	/**
	 * Provides direct access to the attributes provided
	 */
	protected final void onCurrentNode(Scope scope, PrintWriter out, Node node) throws IOException {
		NamedNodeMap attrs = node.getAttributes();
		// Skipping is silent here, unlike the missing-node case in the parent class, which logs a
		// warning.
		if (attrs != null) {
			onCurrentNodeAttributes(scope, out, node, attrs);
		}
	}

	protected abstract void onCurrentNodeAttributes(Scope scope, PrintWriter out, Node node, NamedNodeMap attrs) throws IOException;
}
