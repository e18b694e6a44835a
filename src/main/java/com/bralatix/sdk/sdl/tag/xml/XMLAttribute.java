/*
 * Condition that is true when the current element has an attribute with the name= value. The
 * matching attribute node then becomes the current node, along with its name and value variables.
 */
package com.bralatix.sdk.sdl.tag.xml;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Sets the current node (and node variables) to the identified attribute.
 *
 */
public final class XMLAttribute extends AbstractCurrentXMLNodeAttributesBooleanScopeTag {

	public XMLAttribute(Configuration config) {
		super(config);
	}

	public static final String ATTR_NAME = "name";

	protected final boolean onCurrentNodeAttributes(Scope scope, Node node, NamedNodeMap attrs) {
		String name = getAttributeValue(ATTR_NAME, scope);

		// A missing name= logs a warning and makes the condition false, not an error.
		if (name == null) {
			logMissingAttributeWarning(scope, ATTR_NAME);
			return false;
		}
		else {
			Node attr = attrs.getNamedItem(name);
			// When the attribute is absent, the scope is not changed and false is returned.
			if (attr != null) {
				XMLDocument.setNodeVariables(scope, attr);
				return true;
			}

			return false;
		}
	}
}
