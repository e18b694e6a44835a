/*
 * Boolean scope tag that makes the current node's previous sibling current, and passes only when
 * one exists.
 */
package com.bralatix.sdk.sdl.tag.xml;

import com.bralatix.sdk.sdl.Scope;

import org.w3c.dom.Node;

public class XMLPreviousSibling extends AbstractCurrentXMLNodeBooleanScopeTag {
    @Override
    protected final boolean onCurrentNode(Scope scope, Node node) {
        Node prefious = node.getPreviousSibling();
        XMLDocument.setNodeVariables(scope, prefious);
        return prefious != null;
    }
}
