/*
 * Loop tag over the direct child nodes of the current DOM node; with no current node, it logs a
 * warning and yields no list.
 */
package com.bralatix.sdk.sdl.tag.xml;

import com.bralatix.sdk.sdl.Scope;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XMLChildNodes extends XMLNodeList {
    @Override
    protected final NodeList getNodeList(Scope scope) {
        Node node = scope.getCurrent(Node.class);
        if (node == null) {
            logMissingObjectWarning(scope, NodeList.class);
            return null;
        }
        return node.getChildNodes();
    }
}
