package com.bralatix.sdk.sdl.tag.xml;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Prints the value of an attribute to the current node
 *
 */
public class XMLAttributeValue extends AbstractCurrentXMLNodeAttributesTag {

	public XMLAttributeValue(Configuration config) {
		super(config);
	}

	public static final String ATTR_NAME = "name";
	public static final String ATTR_DEFAULT = "default";

	/**
	 * default= is used when the attribute is absent or its value is null.
	 */
	protected final void onCurrentNodeAttributes(Scope scope, PrintWriter out, Node node, NamedNodeMap attrs) throws IOException {
		String name = getAttributeValue(ATTR_NAME, scope);

		if (name == null) {
			logMissingAttributeWarning(scope, ATTR_NAME);
		}
		else {
			Node attr = attrs.getNamedItem(name);
			String val = attr != null ? attr.getNodeValue() : null;

			if (val == null) {
				val = getAttributeValue(ATTR_DEFAULT, scope);
			}

			printIfNotEmpty(out, val);
		}
	}

}
