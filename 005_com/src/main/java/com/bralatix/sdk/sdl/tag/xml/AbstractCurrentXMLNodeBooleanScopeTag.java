package com.bralatix.sdk.sdl.tag.xml;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

import org.w3c.dom.Node;

/**
 * Boolean scope tag that operates on the current XML DOM node.
 */
public abstract class AbstractCurrentXMLNodeBooleanScopeTag extends BooleanScopeTag {
    /**
     * Final so the non-null node guarantee of onCurrentNode holds for every subclass.
     */
    @Override
    public final boolean isTrue(Scope scope) {
        Node node = scope.getCurrent(Node.class);
        // No current DOM node in scope: warn and fail the tag instead of passing null to
        // subclasses.
        if (node == null) {
            logMissingObjectWarning(scope, Node.class);
            return false;
        }
        return onCurrentNode(scope, node);
    }

    /**
     * Call the postconditional tag with the current Node that's guaranteed to be non-null.
     *
     * @param scope The current Scope.
     * @param node  The current DOM node.
     * @return      Whether the scope tag passes.
     */
    protected abstract boolean onCurrentNode(Scope scope, Node node);
}
