/*
 * Extends the current-node boolean check to attributes. A node without an attribute map makes the
 * condition false, as non-element DOM nodes return null from getAttributes. Otherwise the subclass
 * decides from the map.
 */
package com.bralatix.sdk.sdl.tag.xml;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public abstract class AbstractCurrentXMLNodeAttributesBooleanScopeTag extends AbstractCurrentXMLNodeBooleanScopeTag {

	public AbstractCurrentXMLNodeAttributesBooleanScopeTag(Configuration config) {
		super(config);
	}

	/**
	 * Provides direct access to the attributes provided
	 */
	protected final boolean onCurrentNode(Scope scope, Node node) {
		NamedNodeMap attrs = node.getAttributes();
		if (attrs == null) {
			return false;
		} else {
			return onCurrentNodeAttributes(scope, node, attrs);
		}
	}

	/**
	 * Called only with a non-null attribute map.
	 */
	protected abstract boolean onCurrentNodeAttributes(Scope scope, Node node, NamedNodeMap attrs);
}
