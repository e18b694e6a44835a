/*
 * Makes a boolean scope condition depend on the DOM Node the scope currently holds. A missing node
 * logs a warning and yields false; otherwise onCurrentNode decides.
 */
package com.bralatix.sdk.sdl.tag.xml;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

import org.w3c.dom.Node;

public abstract class AbstractCurrentXMLNodeBooleanScopeTag extends BooleanScopeTag {

	public AbstractCurrentXMLNodeBooleanScopeTag(Configuration config) {
		super(config);
	}

	public final boolean isTrue(Scope scope) {
		Node node = scope.getCurrent(Node.class);

		if (node == null) {
			logMissingObjectWarning(scope, Node.class);
			return false;
		}

		return onCurrentNode(scope, node);
	}

	/**
	 * Receives a non-null node; a subclass may move the current node as a side effect.
	 */
	protected abstract boolean onCurrentNode(Scope scope, Node node);
}
