package com.bralatix.sdk.sdl.tag.xml;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Loops over attributes of the current node
 *
 */
public class XMLAttributes extends LoopTag {

	public XMLAttributes(Configuration config) {
		super(config);
	}

	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {

		int loopcounter = 0;
		// Per-attribute variables are written to s, not to scope.
		Scope s = scope.create(this);
		Node node = scope.getCurrent(Node.class);

		if (node == null) {
			logMissingObjectWarning(scope, Node.class);
		}
		else {
			NamedNodeMap attrsNodes = node.getAttributes();

			if (attrsNodes != null) {
				int length = attrsNodes.getLength();
				int max = getMaxAttribute(scope);

				int skip = getSkipAttribute(scope);
				// skip is a starting index; with 3 attributes and skip=1, items 1 and 2 are
				// visited. A skip at or past the length runs no iterations.
				for (int i = skip; i < length; i++) {
					Node attrNode = attrsNodes.item(i);

					// The counter is post-incremented, so the first check gets 0. The second
					// argument says whether another attribute follows: with length 3, at i=2 it is
					// false.
					if (!shouldContinueLoop(loopcounter++, i + 1 < length, s, max)) {
						break;
					}

					XMLDocument.setNodeVariables(s, attrNode);

					evalChildren(s, out);
				}
			}

			// <none>
			evalNones(loopcounter, s, out);
		}
	}

}
