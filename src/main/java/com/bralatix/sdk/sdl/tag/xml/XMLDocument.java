/*
 * Parses XML from an xml= string or a file= path and runs the children in a child scope where the
 * parsed Document is current. modifyScopeForXmlDocument resets the error variables, parses, and
 * records any failure in xml.error and xml.error.message. Children run whether or not parsing
 * succeeded, so templates can test those variables. setNodeVariables is the shared helper that
 * other tags in this package use to make a node current and expose its name and value.
 */
package com.bralatix.sdk.sdl.tag.xml;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.JaxpUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Sets the current document and node to a given document.
 *
 */
public class XMLDocument extends Tag {

	public XMLDocument(Configuration config) {
		super(config);
	}

	public static final String ATTR_XML = "xml";
	public static final String ATTR_FILE = "file";

	/**
	 * Names of scope variables that report a missing source or a parse failure.
	 */
	public static final String VAR_XML_ERROR = "xml.error";
	public static final String VAR_XML_ERROR_MESSAGE = "xml.error.message";

	// node variables
	public static final String VAR_XML_NODENAME = "xml.nodename";
	public static final String VAR_XML_NODEVALUE = "xml.nodevalue";
	public static final String VAR_XML_LOCALNAME = "xml.localname";

	public static final String VAR_XML_BASEURI = "xml.baseuri";

	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {
		Scope s = scope.create(this);
		// Attributes are read from the parent scope, while results mostly land in the child scope
		// s.
		modifyScopeForXmlDocument(scope, s);
		evalChildren(s, out);
	}

	protected void modifyScopeForXmlDocument(Scope parentScope, Scope scope) {
		String xml = getAttributeValue(ATTR_XML, parentScope);
		String file = getAttributeValue(ATTR_FILE, parentScope);

		// The reset goes to the parent scope, whereas the error values set below go to the child
		// scope.
		SimpleProperties.saveBoolean(parentScope, VAR_XML_ERROR, false);
		SimpleProperties.saveString(parentScope, VAR_XML_ERROR_MESSAGE, "");

		// With neither source, the error variables are set and no parse is attempted; eval still
		// evaluates the children.
		if (file == null && xml == null) {
			setNoXmlErrorVariables(scope);
			return;
		}

		Exception xcp = null;
		// try-with-resources closes the reader even on failure. Any exception from opening,
		// parsing or closing is captured, not thrown.
		try (Reader reader = getReader(xml, file)) {
			Document dom = JaxpUtil.getDocument(reader);
			// The Document is stored on the parent scope, while its node variables go to the child
			// scope.
			parentScope.setCurrent(Document.class, dom);
			setNodeVariables(scope, dom);
		}
		catch (Exception e) {
			xcp = e;
		}

		setParseErrorVariables(scope, xcp);
	}

	private final static Reader getReader(String xml, String filePath) throws IOException {
		// xml= wins when both attributes are given.
		if (xml != null) {
			return new StringReader(xml);
		}

		if (filePath != null) {
			// The path is used as a plain File, so a relative path resolves against the process
			// working directory.
			return JavaFileUtil.getBufferedUtf8Reader(new File(filePath));
		}

		// Reached only if both inputs are null.
		throw new ConfigurationException("No XML or file path specified.");
	}

	public final static void setNoXmlErrorVariables(Scope scope) {
		SimpleProperties.saveBoolean(scope, VAR_XML_ERROR, true);
		SimpleProperties.saveString(scope, VAR_XML_ERROR_MESSAGE, "No file= or xml= attribute specified");
	}

	public final static void setParseErrorVariables(Scope scope, Exception xcp) {
		// A null exception means success and leaves the flags as reset earlier. A failure's
		// message may itself be null.
		if (xcp != null) {
			Debug.sdl.printStackTrace(xcp);

			SimpleProperties.saveBoolean(scope, VAR_XML_ERROR, true);
			SimpleProperties.saveString(scope, VAR_XML_ERROR_MESSAGE, xcp.getMessage());
		}
	}

	public final static void setNodeVariables(Scope scope, Node node) {
		// Null is ignored, so navigation tags can pass getFirstChild() and similar results
		// straight in; the previous node's variables then stay as they were.
		if (node != null) {
			scope.setVariable(VAR_XML_NODENAME, node.getNodeName());
			// DOM gives null here for elements and documents; only attributes, text and similar
			// nodes carry a value.
			scope.setVariable(VAR_XML_NODEVALUE, node.getNodeValue());
			scope.setCurrent(Node.class, node);
		}
	}
}
