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
    private final int totalCount;

    public WebdavResources(List<WebdavResource> resources) {
        this(resources, resources.size());
    }

    /** A page of a listing whose members (after filtering) number totalCount. */
    public WebdavResources(List<WebdavResource> resources, int totalCount) {
        this.resources = Collections.unmodifiableList(resources);
        this.totalCount = totalCount;
    }

    /** The number of members of the whole listing this page was taken from. */
    public int getTotalCount() {
        return this.totalCount;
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
