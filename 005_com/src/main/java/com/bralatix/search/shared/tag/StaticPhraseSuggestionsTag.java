/*
 * Suggestion tag whose suggester is a static suggester from the server's search factory, built
 * from the file named by the tag's "file" attribute.
 */
package com.bralatix.search.shared.tag;

import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.unified.ContentSearchSuggester;

/**
 * Suggestion tag that supports a static file source.
 */
public final class StaticPhraseSuggestionsTag extends SuggestionsTag
{
    private static final String ATTR_FILE = "file";

    @Override
    protected final ContentSearchSuggester getContentSearchSuggester(Scope scope)
    {
        return ServerConfiguration.getInstance().getSearchFactory().getStaticSuggester(getAttributeValue(ATTR_FILE, scope));
    }

}
