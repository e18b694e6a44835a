/*
 * Prints the string value of the xpath= expression, evaluated against the current Document. It
 * also hosts evaluateXpath, the helper used by the node and node-list XPath tags. That helper
 * turns evaluation and type failures into a logged warning and a null result, so callers need only
 * a null check.
 */
package com.bralatix.sdk.sdl.tag.xml;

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
     * item is the context the expression runs against, and returnType must match expectedReturn
     * for the cast to succeed.
     */
    public static final <T> T evaluateXpath(Tag tag, Scope scope, String xpathExpression, Object item, QName returnType, Class<T> expectedReturn) {
        try {
            // A new factory and XPath object are built on every call.
            final XPath xpath = XPathFactory.newInstance().newXPath();
            final Object returnValue = xpath.evaluate(xpathExpression, item, returnType);
            // Class.cast checks the result against the requested type; a mismatch throws and is
            // caught below, while null passes through.
            return expectedReturn.cast(returnValue);
        } catch (XPathExpressionException e) {
            tag.logWarning(scope, e, "Bad XPath expression '" + xpathExpression + "'");
        } catch (ClassCastException e) {
            tag.logWarning(scope, e, "XPath expression '" + xpathExpression + "' did not give a " + expectedReturn.getName());
        } catch (RuntimeException e) {
            // Catches any other unchecked failure during evaluation, logging it the same way.
            tag.logWarning(scope, e, "Failed to evaluate XPath expression '" + xpathExpression + "'");
        }
        return null;
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        // Unlike the node tags, this runs against the current Document, so relative paths start at
        // the document even inside node loops.
        final Document dom = scope.getCurrent(Document.class);
        if (dom == null) {
            logMissingObjectWarning(scope, Document.class);
            return;
        }

        String xpath = getAttributeValue(ATTR_XPATH, scope);
        if (xpath == null) {
            logMissingAttributeWarning(scope, ATTR_XPATH);
            return;
        }
        printIfNotEmpty(out, evaluateXpath(this, scope, xpath, dom, XPathConstants.STRING, String.class));
    }
}
