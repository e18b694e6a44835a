// Stands in for the forked Slide WebDAV client library (org.apache.webdav.lib on Apache HttpClient 5)
// that the 003_com code was written against; slide-webdavlib 2.1 on Maven Central does not match.
// Written from the callers.
package org.apache.webdav.lib.properties;

import java.util.ArrayList;
import java.util.List;

import org.apache.webdav.lib.Lock;
import org.apache.webdav.lib.Property;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** The DAV:lockdiscovery property: the active locks of a resource. */
public class LockDiscoveryProperty extends Property {

    public static final String DAV = "DAV:";

    public LockDiscoveryProperty(Element element) {
        super(element);
    }

    public List<Lock> getActiveLocks() {
        final List<Lock> ret = new ArrayList<Lock>();
        for (Element active : children(getElement(), "activelock")) {
            final Element type = first(active, "locktype");
            final int lockType = ((type != null) && (first(type, "write") != null)) ? Lock.TYPE_WRITE : Lock.TYPE_OTHER;
            final Element owner = first(active, "owner");
            final Element timeout = first(active, "timeout");
            final Element token = first(active, "locktoken");
            final Element tokenHref = (token == null) ? null : first(token, "href");
            ret.add(new Lock(lockType, (owner == null) ? null : owner.getTextContent().trim(),
                    parseTimeout((timeout == null) ? null : timeout.getTextContent().trim()),
                    (tokenHref == null) ? null : tokenHref.getTextContent().trim()));
        }
        return ret;
    }

    /** "Second-N" gives N; "Infinite" or anything else gives -1. */
    private static int parseTimeout(String s) {
        if ((s != null) && s.regionMatches(true, 0, "Second-", 0, 7)) {
            try {
                return Integer.parseInt(s.substring(7));
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    /** The child elements of the local name in the DAV: namespace. */
    public static List<Element> children(Element parent, String localName) {
        final List<Element> ret = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if ((n instanceof Element) && DAV.equals(n.getNamespaceURI()) && localName.equals(n.getLocalName())) {
                ret.add((Element) n);
            }
        }
        return ret;
    }

    /** The first child element of the local name in the DAV: namespace, or null. */
    public static Element first(Element parent, String localName) {
        final List<Element> list = children(parent, localName);
        return list.isEmpty() ? null : list.get(0);
    }
}
