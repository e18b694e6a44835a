/*
 * Boolean scope tag that makes the current node's parent current, and passes only when a parent
 * exists.
 */
package com.bralatix.sdk.sdl.tag.xml;

import com.bralatix.sdk.sdl.Scope;

import org.w3c.dom.Node;

public final class XMLParentNode extends AbstractCurrentXMLNodeBooleanScopeTag {
    @Override
    protected final boolean onCurrentNode(Scope scope, Node node) {
        Node parent = node.getParentNode();
        XMLDocument.setNodeVariables(scope, parent);
        return parent != null;
    }
}
