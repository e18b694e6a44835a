// Stands in for the forked Slide WebDAV client library (org.apache.webdav.lib on Apache HttpClient 5)
// that the 003_com code was written against; slide-webdavlib 2.1 on Maven Central does not match.
// Written from the callers.
package org.apache.webdav.lib.methods;

import org.apache.webdav.lib.WebdavException;

/** The server answered a WebDAV request with an error status. */
public class WebdavRequestServerException extends WebdavException {

    private static final long serialVersionUID = 1L;

    private final int statusCode;

    public WebdavRequestServerException(int statusCode, String message) {
        super(statusCode + " " + message);
        this.statusCode = statusCode;
    }

    public int getHttpResponseStatusCode() {
        return this.statusCode;
    }
}
