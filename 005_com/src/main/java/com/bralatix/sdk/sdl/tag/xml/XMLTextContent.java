/*
 * Prints the current DOM node's text content through printIfNotEmpty; DOM gives null here for
 * document nodes.
 */
package com.bralatix.sdk.sdl.tag.xml;

import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;

public final class XMLTextContent extends AbstractCurrentXMLNodeTag {
    @Override
    protected final void onCurrentNode(Scope scope, PrintWriter out, Node node) throws IOException {
        printIfNotEmpty(out, node.getTextContent());
    }
}
