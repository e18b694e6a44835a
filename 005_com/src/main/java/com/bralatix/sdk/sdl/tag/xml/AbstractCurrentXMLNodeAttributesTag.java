package com.bralatix.sdk.sdl.tag.xml;

import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Tag that operates on the current XML DOM node, which has a non-null attribute collection .
 */
public abstract class AbstractCurrentXMLNodeAttributesTag extends AbstractCurrentXMLNodeTag {
    /**
     * Final so subclasses always receive a non-null attribute map and never repeat this check.
     */
    @Override
    protected final void onCurrentNode(Scope scope, PrintWriter out, Node node) throws IOException {
        // Non-element nodes return null here; the tag then writes nothing and the subclass is
        // never called.
        final NamedNodeMap attributes = node.getAttributes();
        if (attributes != null)
            onCurrentNodeAttributes(scope, out, node, attributes);
    }

    /**
     * Evaluate the tag with the current XML DOM node and its non-null attribute collection.
     *
     * @param scope  The current Scope.
     * @param out    The output PrintWriter.
     * @param node   The current DOM node.
     * @param attrs  The current attributes collection, which is guaranteed to be non-null.
     * @throws IOException If an exception occurred
     */
    protected abstract void onCurrentNodeAttributes(Scope scope, PrintWriter out, Node node, NamedNodeMap attrs) throws IOException;
}
