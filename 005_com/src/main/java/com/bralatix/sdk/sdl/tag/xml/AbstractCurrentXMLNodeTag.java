package com.bralatix.sdk.sdl.tag.xml;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * Tag that operates on the current XML DOM node.
 */
public abstract class AbstractCurrentXMLNodeTag extends Tag {
    /**
     * Final so subclasses can rely on a non-null node.
     */
    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        Node node = scope.getCurrent(Node.class);
        // Missing current node only logs a warning; the tag produces no output.
        if (node == null) {
            logMissingObjectWarning(scope, Node.class);
            return;
        }
        onCurrentNode(scope, out, node);
    }

    /**
     * Called with the current Node that's guaranteed to be non-null.
     *
     * @param scope The current Scope
     * @param out   The output PrintWriter
     * @param node  The current DOM node.
     * @throws IOException If an exception occurred.
     */
    protected abstract void onCurrentNode(Scope scope, PrintWriter out, Node node) throws IOException;
}
