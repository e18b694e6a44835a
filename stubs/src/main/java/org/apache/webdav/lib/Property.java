// Stands in for the forked Slide WebDAV client library (org.apache.webdav.lib on Apache HttpClient 5)
// that the 003_com code was written against; slide-webdavlib 2.1 on Maven Central does not match.
// Written from the callers.
package org.apache.webdav.lib;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

/** A property from a multistatus response. */
public class Property {

    private final Element element;

    public Property(Element element) {
        this.element = element;
    }

    /** The local name, e.g. "displayname". */
    public String getName() {
        return (this.element.getLocalName() != null) ? this.element.getLocalName() : this.element.getTagName();
    }

    public String getNamespaceURI() {
        return this.element.getNamespaceURI();
    }

    /**
     * The text content of the property; for a value that is markup only (DAV:auto-version's
     * &lt;D:checkout-checkin/&gt;), that markup.
     */
    public String getPropertyAsString() {
        final String text = this.element.getTextContent();
        if (!text.trim().isEmpty()) {
            return text;
        }
        final StringBuilder markup = new StringBuilder();
        for (Node n = this.element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                final LSSerializer serializer = ((DOMImplementationLS) n.getOwnerDocument().getImplementation()).createLSSerializer();
                serializer.getDomConfig().setParameter("xml-declaration", Boolean.FALSE);
                markup.append(serializer.writeToString(n));
            }
        }
        return (markup.length() == 0) ? text : markup.toString();
    }

    public Element getElement() {
        return this.element;
    }

    @Override
    public String toString() {
        return getName() + "=" + getPropertyAsString();
    }
}
