// Stands in for the forked Slide WebDAV client library (org.apache.webdav.lib on Apache HttpClient 5)
// that the 003_com code was written against; slide-webdavlib 2.1 on Maven Central does not match.
// Written from the callers.
package org.apache.webdav.lib;

import java.util.List;

/** One response of a multistatus: the resource, its status and its properties. */
public class ResponseEntity {

    private final String href;
    private final int statusCode;
    private final String statusMessage;
    private final List<Property> properties;

    public ResponseEntity(String href, int statusCode, String statusMessage, List<Property> properties) {
        this.href = href;
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.properties = properties;
    }

    public String getHref() {
        return this.href;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public String getStatusMessage() {
        return this.statusMessage;
    }

    public List<Property> getProperties() {
        return this.properties;
    }
}
