/*
 * Boolean scope tag that makes the current node's last child current, and passes only when one
 * exists.
 */
package com.bralatix.sdk.sdl.tag.xml;

import com.bralatix.sdk.sdl.Scope;

import org.w3c.dom.Node;

public final class XMLLastChild extends AbstractCurrentXMLNodeBooleanScopeTag {
    @Override
    protected final boolean onCurrentNode(Scope scope, Node node) {
        Node lastChild = node.getLastChild();
        XMLDocument.setNodeVariables(scope, lastChild);
        return lastChild != null;
    }
}
