/*
 * Exposes the attributes of the scope's current DOM Node as a property source. getConfig wraps the
 * node's attribute map in a Get. Get's getProperty returns one attribute's value, and
 * getPropertyNames lists every attribute name. A missing current node logs a warning on the
 * calling tag and returns null. A node without attributes still yields a Get, which reports no
 * properties.
 */
package com.bralatix.sdk.sdl.tag.xml;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.tag.ConfigProvider;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.util.LinkedHashSet;
import java.util.Set;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class XMLAttributeProvider implements ConfigProvider {

	public static final String ATTR_NAME = "name";
	public static final String ATTR_DEFAULT = "default";

	/**
	 * Read-only view over an attribute map that may be null.
	 */
	public static final class Get implements GetProperty {
		private final NamedNodeMap attrs;

		public Get(NamedNodeMap attrs) {
			this.attrs = attrs;
		}

		public final String getProperty(String name) {
			// A null map or an unknown name both give null.
			if (attrs != null) {
				Node attr = attrs.getNamedItem(name);
				if (attr != null) {
					return attr.getNodeValue();
				}
			}

			return null;
		}

		public final Set<String> getPropertyNames() {
			if (attrs == null) {
				// A non-element node has no attributes, so it reports an empty, unmodifiable set.
				return ImmutableSet.of();
			}
			else {
				int len = attrs.getLength();
				// A new LinkedHashSet is built on each call, keeping the map's item order.
				Set<String> nodeNames = new LinkedHashSet<>();
				for (int i = 0; i < len; i++) {
					nodeNames.add(attrs.item(i).getNodeName());
				}

				return nodeNames;
			}
		}
	}

	@Override
	public final GetProperty getConfig(Tag tag, Scope scope) {
		Node node = scope.getCurrent(Node.class);
		if (node == null) {
			tag.logMissingObjectWarning(scope, Node.class);
			// Returning null rather than an empty Get lets the caller tell "no node" from "no
			// attributes".
			return null;
		}
		else {
			return new Get(node.getAttributes());
		}
	}

}
