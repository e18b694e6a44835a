/*
 * Base for loop tags over a DOM NodeList. A subclass supplies the list, and this class wraps it in
 * an Iterable. Each node in turn is then made the loop scope's current node, with its node
 * variables set.
 */
package com.bralatix.sdk.sdl.tag.xml;

import com.google.common.collect.Iterators;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Iterator;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class XMLNodeList extends IteratorLoopTag<Node, XMLNodeList.NodeListProvider> {
    public static class NodeListProvider implements Iterable<Node> {
        private final NodeList nodes;

        private NodeListProvider(NodeList nodes) {
            this.nodes = nodes;
        }

        @Override
        public final Iterator<Node> iterator() {
            // Guava's Iterators.transform maps each index to a node through item lazily, so nodes
            // are fetched only as the loop advances.
            return Iterators.transform(CollectionsUtil.intRangeIterator(0, nodes.getLength() - 1), nodes::item);
        }
    }

    @Override
    protected final NodeListProvider getValues(Scope scope, Scope localScope) {
        NodeList nodes = getNodeList(scope);
        // A null list from the subclass, as when no node is current or an XPath fails, is passed
        // on as null values to the loop.
        if (nodes == null)
            return null;
        return new NodeListProvider(nodes);
    }

    @Override
    protected void modifyScope(Scope scope, NodeListProvider tag, Node value, int loopCounter) {
        // The loop scope's current node is replaced on each pass, so children's current-node tags
        // see the item being visited.
        XMLDocument.setNodeVariables(scope, value);
    }

    protected abstract NodeList getNodeList(Scope scope);
}
