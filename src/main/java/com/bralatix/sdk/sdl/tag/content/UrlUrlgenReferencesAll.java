package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;

/**
 * Get a url for accessing the current message and all of its references.
 *
 * @see ReferencesAll
 */
public final class UrlUrlgenReferencesAll extends UrlUrlgenReferences {

    /**
     * Create a UrlUrlgenReferencesAll tag.
     */
    public UrlUrlgenReferencesAll(final Configuration config) {
        // Uses ReferencesAll to collect the references, so all of them are included in the URL.
        super(config, new ReferencesAll(config));
	}
}
