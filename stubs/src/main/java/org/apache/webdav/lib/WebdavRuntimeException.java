// Stands in for the forked Slide WebDAV client library (org.apache.webdav.lib on Apache HttpClient 5)
// that the 003_com code was written against; slide-webdavlib 2.1 on Maven Central does not match.
// Written from the callers.
package org.apache.webdav.lib;

/** Carries a {@link WebdavException} (its cause) out of methods that declare none. */
public class WebdavRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public WebdavRuntimeException(WebdavException cause) {
        super(cause.getMessage(), cause);
    }
}
