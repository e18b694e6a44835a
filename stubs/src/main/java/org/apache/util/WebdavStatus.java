// Stands in for org.apache.util.WebdavStatus (the Slide 1.x/2.0 webdavlib utility, missing from
// slide-webdavlib 2.1 on Maven Central), handing the work to the WebdavStatus of
// slide-webdavservlet 2.1.
package org.apache.util;

public final class WebdavStatus {

    private WebdavStatus() {
    }

    /** The reason phrase of an HTTP or WebDAV status code. */
    public static String getStatusText(int status) {
        return org.apache.slide.webdav.util.WebdavStatus.getStatusText(status);
    }
}
