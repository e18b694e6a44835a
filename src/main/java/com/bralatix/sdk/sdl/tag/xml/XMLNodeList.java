/*
 * Base loop tag over a DOM NodeList supplied by a subclass. getValues wraps the list in a
 * NodeListProvider that iterates it by index. modifyScope makes each visited node current, with
 * its name and value variables, before the loop body runs.
 */
package com.bralatix.sdk.sdl.tag.xml;

import com.google.common.collect.Iterators;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Iterator;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class XMLNodeList extends IteratorLoopTag<Node, XMLNodeList.NodeListProvider> {

	/**
	 * Adapts NodeList, which is not Iterable, to the loop tag's Iterable contract.
	 */
	public static class NodeListProvider implements Iterable<Node> {
		private final NodeList nodes;

		/**
		 * Private, so providers are created only by getValues.
		 */
		private NodeListProvider(NodeList nodes) {
			this.nodes = nodes;
		}

		public final Iterator<Node> iterator() {
			// Passes 0 and getLength() - 1 as the first and last positions; for an empty list the
			// second is -1.
			Iterator<Integer> indices = CollectionsUtil.intRangeIterator(0, nodes.getLength() - 1);
			// Each index is mapped to a node only as the iterator advances. Each iterator() call
			// starts over against the list as it is then.
			return Iterators.transform(indices, nodes::item);
		}
	}

	public XMLNodeList(Configuration config) {
		super(config);
	}

	protected abstract NodeList getNodeList(Scope scope);

	@Override
	protected final NodeListProvider getValues(Scope scope, Scope localScope) {
		NodeList nodes = getNodeList(scope);
		// A null list from the subclass is passed on as null values.
		if (nodes == null) {
			return null;
		}
		else {
			return new NodeListProvider(nodes);
		}
	}

	@Override
	protected void modifyScope(Scope scope, NodeListProvider nodes, Node node, int loopCounter) {
		XMLDocument.setNodeVariables(scope, node);
	}
}
