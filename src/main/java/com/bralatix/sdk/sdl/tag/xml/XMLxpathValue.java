/*
 * Evaluates XPath expressions over DOM content. The static helper is shared with the node and
 * node-list tags, and the tag itself prints the string value of its xpath attribute evaluated
 * against the current Document. The helper logs failures as warnings on the calling tag and turns
 * them into null, so callers need only a null check.
 */
package com.bralatix.sdk.sdl.tag.xml;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

public class XMLxpathValue extends Tag {

	public static final String ATTR_XPATH = "xpath";

	/**
	 * Builds a new XPathFactory and XPath on each call, evaluates against item with the requested
	 * return type, then casts to type; a returnType that does not fit type ends in the
	 * ClassCastException branch.
	 */
	public static final <T> T evaluateXpath(Tag tag, Scope scope, String expression, Object item, QName returnType,
			Class<T> type) {
		try {
			XPathFactory xpathFactory = XPathFactory.newInstance();
			XPath xpath = xpathFactory.newXPath();
			Object object = xpath.evaluate(expression, item, returnType);
			return type.cast(object);
		} catch (XPathExpressionException e) {
			tag.logWarning(scope, e, "Bad XPath expression '" + expression + "'");
		} catch (ClassCastException e) {
			tag.logWarning(scope, e, "XPath expression '" + expression + "' did not give a " + type.getName());
		} catch (RuntimeException e) {
			// This catch-all must come after the ClassCastException branch, because
			// ClassCastException is a RuntimeException and Java rejects a general catch before a
			// more specific one.
			tag.logWarning(scope, e, "Failed to evaluate XPath expression '" + expression + "'");
		}
		return null;
	}

	public XMLxpathValue(Configuration config) {
		super(config);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		Document dom = scope.getCurrent(Document.class);
		if (dom == null) {
			logMissingObjectWarning(scope, Document.class);
			return;
		}

		String xpath = getAttributeValue(ATTR_XPATH, scope);
		if (xpath == null) {
			logMissingAttributeWarning(scope, ATTR_XPATH);
			return;
		}

		// The context is the Document itself rather than a current node, so relative paths start
		// from the document root.
		printIfNotEmpty(out, evaluateXpath(this, scope, xpath, dom, XPathConstants.STRING, String.class));
	}
}
