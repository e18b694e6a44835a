/*
 * Base for output tags that act on the scope's current DOM Node. eval fetches the node, logs a
 * warning and prints nothing if there is none, and otherwise hands the node and writer to
 * onCurrentNode.
 */
package com.bralatix.sdk.sdl.tag.xml;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;

public abstract class AbstractCurrentXMLNodeTag extends Tag {

	public AbstractCurrentXMLNodeTag(Configuration config) {
		super(config);
	}

	public final void eval(Scope scope, PrintWriter out) throws IOException {
		Node node = scope.getCurrent(Node.class);

		if (node == null) {
			logMissingObjectWarning(scope, Node.class);
			return;
		}

		onCurrentNode(scope, out, node);
	}

	/**
	 * Receives a non-null node and writes any output to out.
	 */
	protected abstract void onCurrentNode(Scope scope, PrintWriter out, Node node) throws IOException;
}
