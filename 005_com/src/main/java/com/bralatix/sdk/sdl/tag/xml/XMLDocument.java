/*
 * Parses XML from the xml= attribute or, failing that, the file named by file=, then evaluates the
 * children in a child scope. Error flags are first reset in the enclosing scope. Any missing-input
 * or parse error is then recorded in the child scope as xml.error and xml.error.message. The
 * static helpers that set these variables and make a node current are shared by the other XML
 * tags.
 */
package com.bralatix.sdk.sdl.tag.xml;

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

public class XMLDocument extends Tag {
    public static final String ATTR_XML = "xml";
    public static final String ATTR_FILE = "file";

    public static final String VAR_XML_ERROR = "xml.error";
    public static final String VAR_XML_ERROR_MESSAGE = "xml.error.message";
    public static final String VAR_XML_NODENAME = "xml.nodename";
    public static final String VAR_XML_NODEVALUE = "xml.nodevalue";
    public static final String VAR_XML_LOCALNAME = "xml.localname";
    public static final String VAR_XML_BASEURI = "xml.baseuri";

    
    /**
     * Construct a document, error variables can be checked in the 'xml.document' scope
     *
     * Scope Variables: xml.error, xml.error.message
     *
     * Scoped Variables: xml.nodename, xml.nodevalue
     */
    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        Scope s = scope.create(this);
        // The scope is filled before the children run, because they read the Document, current
        // node and error variables set here.
        modifyScopeForXmlDocument(scope, s);
        evalChildren(s, out);
    }

    protected void modifyScopeForXmlDocument(Scope parentScope, Scope scope) {
        final String xml = getAttributeValue(ATTR_XML, parentScope);
        final String file = getAttributeValue(ATTR_FILE, parentScope);
        // These cleared defaults go in the enclosing scope, while the error values set below go in
        // the child scope.
        SimpleProperties.saveBoolean(parentScope, VAR_XML_ERROR, false);
        SimpleProperties.saveString(parentScope, VAR_XML_ERROR_MESSAGE, "");

        if (file == null && xml == null) {
            setNoXmlErrorVariables(scope);
            return;
        }

        Exception xcp = null;
        // xml= wins when both attributes are given. try-with-resources closes the reader even when
        // parsing throws.
        try (Reader reader = getReader(xml, file)) {
            final Document dom = JaxpUtil.getDocument(reader);
            // The Document is made current on the enclosing scope, and the Document node itself
            // becomes the child scope's current node.
            parentScope.setCurrent(Document.class, dom);
            setNodeVariables(scope, dom);            
        } catch (Exception ex) {
            xcp = ex;
        }

        // A null exception, meaning parsing succeeded, leaves the error variables as they are.
        setParseErrorVariables(scope, xcp);
    }

    private static final Reader getReader(String xml, String filePath) throws IOException {
        if (xml != null)
            return new StringReader(xml);
        
        if (filePath != null)
            return JavaFileUtil.getBufferedUtf8Reader(new File(filePath));

        // Only reached when both inputs are null, a case modifyScopeForXmlDocument screens out
        // before calling this.
        throw new ConfigurationException("No XML or file path specified.");
    }

    public static final void setNoXmlErrorVariables(Scope scope) {
        SimpleProperties.saveBoolean(scope, VAR_XML_ERROR, true);
        SimpleProperties.saveString(scope, VAR_XML_ERROR_MESSAGE, "No file= or xml= attribute specified");
    }
    
    public static final void setParseErrorVariables(Scope scope, Exception xcp) {
        if (xcp != null) {
            // The stack trace goes to the sdl debug log; the saved message can be null, since
            // Throwable.getMessage may return null.
            Debug.sdl.printStackTrace(xcp);
            SimpleProperties.saveBoolean(scope, VAR_XML_ERROR, true);
            SimpleProperties.saveString(scope, VAR_XML_ERROR_MESSAGE, xcp.getMessage());
        }
    }

    /**
     * A null node changes nothing, so navigation tags can pass a missing result here and test it
     * separately. Otherwise both variables and the current node are set on the given scope.
     */
    public static final void setNodeVariables(Scope scope, Node node) {
        if (node != null) {
            scope.setVariable(VAR_XML_NODENAME, node.getNodeName());
            scope.setVariable(VAR_XML_NODEVALUE, node.getNodeValue());
            scope.setCurrent(Node.class, node);
        }
    }
}
