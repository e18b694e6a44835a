package com.bralatix.sdk.sdl.tag.xml;

import com.bralatix.sdk.sdl.Scope;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Boolean scope tag that operates on the current XML DOM node, which has a non-null attribute collection .
 */
public abstract class AbstractCurrentXMLNodeAttributesBooleanScopeTag extends AbstractCurrentXMLNodeBooleanScopeTag {
    /**
     * Final so every subclass gets the non-null attribute guarantee its abstract method promises.
     */
    @Override
    protected final boolean onCurrentNode(Scope scope, Node node) {
        // Only element nodes have a non-null attribute map in DOM; any other node type makes this
        // tag fail rather than reach the subclass.
        final NamedNodeMap attributes = node.getAttributes();
        if (attributes == null)
            return false;
        return onCurrentNodeAttributes(scope, node, attributes);
    }

    /**
     * Evaluate the tag with the current XML DOM node and its non-null attribute collection.
     *
     * @param scope  The current Scope.
     * @param node   The current DOM node.
     * @param attrs  The current attributes collection, which is guaranteed to be non-null.
     * @return       Whether the scope tag passes.
     */
    protected abstract boolean onCurrentNodeAttributes(Scope scope, Node node, NamedNodeMap attrs);
}
