/*
 * Loop tag that runs its children once per attribute of the current DOM node. On each pass, the
 * child scope's current node and node variables are set to that attribute.
 */
package com.bralatix.sdk.sdl.tag.xml;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XMLAttributes extends LoopTag {
    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        int loopcounter = 0;
        Scope s = scope.create(this);

        Node node = scope.getCurrent(Node.class);
        if (node == null)
            logMissingObjectWarning(scope, Node.class);
        else {
            NamedNodeMap attributes = node.getAttributes();
            if (attributes != null) {
                final int length = attributes.getLength();
                final int max = getMaxAttribute(scope);

                // Iteration starts at the skip count and ends when shouldContinueLoop refuses. For
                // example, with 5 attributes and a skip of 2, items 2, 3 and 4 are offered.
                for (int i = getSkipAttribute(scope); i < length; i++) {
                    Node attr = attributes.item(i);
                    // i + 1 < length tells the loop helper whether another attribute follows this
                    // one.
                    if (!shouldContinueLoop(loopcounter++, i + 1 < length, s, max))
                        break;

                    XMLDocument.setNodeVariables(s, attr);
                    evalChildren(s, out);
                }
            }

            // evalNones runs whenever a current node exists, even one with no attributes, and gets
            // the number of shouldContinueLoop calls made.
            evalNones(loopcounter, s, out);
        }
    }
}
