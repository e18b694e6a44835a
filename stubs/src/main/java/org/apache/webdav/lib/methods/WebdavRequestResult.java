// Stands in for the forked Slide WebDAV client library (org.apache.webdav.lib on Apache HttpClient 5)
// that the 003_com code was written against; slide-webdavlib 2.1 on Maven Central does not match.
// Written from the callers.
package org.apache.webdav.lib.methods;

/** The status and the processed body of a WebDAV request. */
public class WebdavRequestResult<T> {

    private final int statusCode;
    private final T value;

    public WebdavRequestResult(int statusCode, T value) {
        this.statusCode = statusCode;
        this.value = value;
    }

    public int getResponseStatusCode() {
        return this.statusCode;
    }

    public T get() {
        return this.value;
    }
}
