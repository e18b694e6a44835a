// Stands in for org.apache.slide.webdav.method.ContentTypeProvider, a class of the patched Apache
// Slide that the code was written against (slide-webdavservlet 2.1 on Maven Central lacks it):
// decides the Content-Type and Content-Disposition that a GET of a resource sends.
package org.apache.slide.webdav.method;

import org.apache.slide.content.NodeRevisionDescriptor;

public interface ContentTypeProvider {

    /** The Content-Type to send for the resource. */
    String getContentType(String resourcePath, NodeRevisionDescriptor revisionDescriptor);

    /** The Content-Disposition to send for the resource, or null for none. */
    String getContentDisposition(String resourcePath, NodeRevisionDescriptor revisionDescriptor);
}
