/*
 * Holds the settings for automatic attachment capture as mutable state: a list of URL strings, an
 * optional base URI and one set of HTTP credentials. The setters only store values, while getURIs
 * parses the strings each time it is called and resolves them against whatever base URI is set at
 * that moment, so setBaseURI and setURIs may be called in either order. The LinkedHashSet keeps
 * the URLs in their listed order and drops entries that resolve to the same URI.
 */
package com.bralatix.sdk.edit;

import com.bralatix.sdk.util.httpclient.HttpCredentials;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ClassicMutableAutomaticAttachmentCaptureOptions implements
        NewContentEntry.AutomaticAttachmentCaptureOptions 
{
    private HttpCredentials credentials = null;
    private final List<String> urls = new ArrayList<>();
    private URI baseUrl = null; 

    @Override
    public final Set<URI> getURIs() {
        // Each URL is taken relative to the base URI, when there is one; one that is not a valid URI is
        // logged and left out.
        final Set<URI> ret = new LinkedHashSet<>();
        for (final String url : this.urls) {
            try {
                final URI uri = new URI(url.trim());
                ret.add(this.baseUrl == null ? uri : this.baseUrl.resolve(uri));
            } catch (final URISyntaxException e) {
                Debug.logWarning(Debug.edit, e, "Failed to capture the attachment URL '" + url + "'");
            }
        }
        return ret;
    }

    public final URI getBaseURI() {
        return this.baseUrl;
    }

    @Override
    public final HttpCredentials getCredentials(final URI uri) {
        // The URI is ignored; the same credentials, or null, are returned for every URI.
        return this.credentials;
    }
    
    public final void setCredentails(final HttpCredentials credentials) {
        this.credentials = credentials;
    }

    public final void setBaseURI(final String baseUrlSpec) {
        if (baseUrlSpec == null) {
            this.baseUrl = null;
            return;
        }
        try {
            this.baseUrl = new URI(baseUrlSpec);
        } catch (final URISyntaxException e) {
            Debug.logWarning(Debug.edit, e, "Failed to set URL attachment capturer base URL '"
                    + baseUrlSpec + "'");
            // An unparsable base is logged and cleared, so later URLs are used as written rather
            // than resolved against an earlier base.
            this.baseUrl = null;
        }
    }
    
    public final void setURIs(final Collection<String> urls) {
        CollectionsUtil.clearAndCopy(urls, this.urls);
    }
    
}
