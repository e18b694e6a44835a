// Stands in for the forked Slide WebDAV client library (org.apache.webdav.lib on Apache HttpClient 5)
// that the 003_com code was written against; slide-webdavlib 2.1 on Maven Central does not match.
// Written from the callers.
package org.apache.webdav.lib.methods;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.ResponseEntity;

/** The responses of a multistatus body, by href. */
public class ProcessedXMLResponse {

    private final Map<String, ResponseEntity> responses = new LinkedHashMap<String, ResponseEntity>();

    public ProcessedXMLResponse(List<ResponseEntity> responses) {
        for (ResponseEntity r : responses) {
            this.responses.put(r.getHref(), r);
        }
    }

    /** The hrefs of the responses, in document order. */
    public Collection<String> getResponseUrls() {
        return Collections.unmodifiableSet(this.responses.keySet());
    }

    /** The properties of the response with the href; empty when there is none. */
    public Collection<Property> getResponsePropertiesForPath(String href) {
        final ResponseEntity r = this.responses.get(href);
        return (r == null) ? Collections.<Property>emptyList() : r.getProperties();
    }
}
