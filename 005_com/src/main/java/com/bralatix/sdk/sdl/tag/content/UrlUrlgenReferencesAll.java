package com.bralatix.sdk.sdl.tag.content;

/**
 * Get a url for accessing the current message and all of its references.
 *
 * @see ReferencesAll
 */
public final class UrlUrlgenReferencesAll extends UrlUrlgenReferences {

    /**
     * Create a UrlUrlgenReferencesAll tag.
     */
    public UrlUrlgenReferencesAll() {
        // Uses ReferencesAll to collect the references, so all of them are included in the URL.
        super(new ReferencesAll());
	}
}
