/*
 * Boolean scope tag that makes the current node's first child current, and passes only when such a
 * child exists.
 */
package com.bralatix.sdk.sdl.tag.xml;

import com.bralatix.sdk.sdl.Scope;

import org.w3c.dom.Node;

public final class XMLFirstChild extends AbstractCurrentXMLNodeBooleanScopeTag {
    @Override
    protected final boolean onCurrentNode(Scope scope, Node node) {
        Node firstChild = node.getFirstChild();
        XMLDocument.setNodeVariables(scope, firstChild);
        return firstChild != null;
    }
}
