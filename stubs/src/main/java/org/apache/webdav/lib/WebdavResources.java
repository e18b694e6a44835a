// Stands in for the forked Slide WebDAV client library (org.apache.webdav.lib on Apache HttpClient 5)
// that the 003_com code was written against; slide-webdavlib 2.1 on Maven Central does not match.
// Written from the callers.
package org.apache.webdav.lib;

import java.util.AbstractList;
import java.util.Collections;
import java.util.List;

/** Members of a collection, in order (an unmodifiable list). */
public class WebdavResources extends AbstractList<WebdavResource> {

    private final List<WebdavResource> resources;

    public WebdavResources(List<WebdavResource> resources) {
        this.resources = Collections.unmodifiableList(resources);
    }

    @Override
    public WebdavResource get(int index) {
        return this.resources.get(index);
    }

    @Override
    public int size() {
        return this.resources.size();
    }
}
