// Stands in for the forked Slide WebDAV client library (org.apache.webdav.lib on Apache HttpClient 5)
// that the 003_com code was written against; slide-webdavlib 2.1 on Maven Central does not match.
// Written from the callers.
package org.apache.webdav.lib;

/** The name of a WebDAV property: a namespace URI and a local name. */
public class PropertyName {

    private final String namespaceURI;
    private final String localName;

    public PropertyName(String namespaceURI, String localName) {
        this.namespaceURI = namespaceURI;
        this.localName = localName;
    }

    public String getNamespaceURI() {
        return this.namespaceURI;
    }

    public String getLocalName() {
        return this.localName;
    }

    @Override
    public String toString() {
        return this.namespaceURI + this.localName;
    }
}
