/*
 * Prints the current DOM node's namespace URI through printIfNotEmpty; a node with no namespace
 * gives null.
 */
package com.bralatix.sdk.sdl.tag.xml;

import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;

public final class XMLNamespaceURI extends AbstractCurrentXMLNodeTag {
    @Override
    protected final void onCurrentNode(Scope scope, PrintWriter out, Node node) throws IOException {
        printIfNotEmpty(out, node.getNamespaceURI());
    }
}
