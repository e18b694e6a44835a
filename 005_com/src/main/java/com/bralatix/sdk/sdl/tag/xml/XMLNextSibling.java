/*
 * Boolean scope tag that makes the current node's next sibling current, and passes only when one
 * exists.
 */
package com.bralatix.sdk.sdl.tag.xml;

import com.bralatix.sdk.sdl.Scope;

import org.w3c.dom.Node;

public final class XMLNextSibling extends AbstractCurrentXMLNodeBooleanScopeTag {
    @Override
    protected final boolean onCurrentNode(Scope scope, Node node) {
        Node next = node.getNextSibling();
        XMLDocument.setNodeVariables(scope, next);
        return next != null;
    }
}
