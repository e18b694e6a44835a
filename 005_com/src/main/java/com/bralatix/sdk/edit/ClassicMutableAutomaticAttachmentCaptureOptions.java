package com.bralatix.sdk.edit;

import com.bralatix.sdk.util.httpclient.HttpCredentials;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Mutable holder for automatic attachment capture options. Each setter replaces its value in
 * place, so a NewEntry holding this instance sees later changes.
 */
public final class ClassicMutableAutomaticAttachmentCaptureOptions implements
        NewEntry.AutomaticAttachmentCaptureOptions 
{
    private HttpCredentials credentials = null;
    private final List<String> urls = new ArrayList<>();
    private URL baseUrl = null; 

    @Override
    public final Collection<String> getUrls() {
        // Returns the live backing list rather than a copy, so callers can change the URLs to
        // capture.
        return this.urls;
    }

    @Override
    public final URL getBaseUrl() {
        return this.baseUrl;
    }

    @Override
    public final HttpCredentials getCredentials(final String host) {
        // The host is ignored; the same credentials, or null, are returned for every host.
        return this.credentials;
    }
    
    public final void setCredentails(final HttpCredentials credentials) {
        this.credentials = credentials;
    }

    /**
     * A null or malformed spec leaves the base URL null. A malformed spec is only logged, never
     * thrown.
     */
    public final void setBaseUrl(final String baseUrlSpec) {
        if (baseUrlSpec == null) {
            this.baseUrl = null;
            return;
        }
        try {
            this.baseUrl = new URL(baseUrlSpec);
        } catch (final MalformedURLException e) {
            Debug.logWarning(Debug.edit, e, "Failed to set URL attachment capturer base URL '"
                    + baseUrlSpec + "'");
            this.baseUrl = null;
        }
    }
    
    public final void setUrls(final Collection<String> urls) {
        // Replaces the whole list instead of appending. The list object stays the same, so a
        // collection got earlier from getUrls reflects the new URLs.
        CollectionsUtil.clearAndCopy(urls, this.urls);
    }
    
}
