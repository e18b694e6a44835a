// Stands in for the forked Slide WebDAV client library (org.apache.webdav.lib on Apache HttpClient 5)
// that the 003_com code was written against; slide-webdavlib 2.1 on Maven Central does not match.
// Written from the callers.
package org.apache.webdav.lib;

import org.w3c.dom.Element;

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

    /** The text content of the property. */
    public String getPropertyAsString() {
        return this.element.getTextContent();
    }

    public Element getElement() {
        return this.element;
    }

    @Override
    public String toString() {
        return getName() + "=" + getPropertyAsString();
    }
}
