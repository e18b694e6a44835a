/*
 * Suggestion loop tag whose suggester is the server's static suggester for the file named by the
 * file attribute; the query, limits and looping come from SuggestionsTag.
 */
package com.bralatix.search.shared.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.unified.ContentSearchSuggester;

/**
 * Retrieves static suggestions.
 */
public final class StaticPhraseSuggestionsTag extends SuggestionsTag {
    
    private static final String ATTR_FILE = "file";
    
    /**
     * @param config The Traction configuration.
     */
    public StaticPhraseSuggestionsTag(Configuration config) {
        super(config);
    }

    @Override
    protected final ContentSearchSuggester getContentSearchSuggester(Scope scope) {
        return ServerConfiguration.getInstance().getSearchFactory().getStaticSuggester(getAttributeValue(ATTR_FILE, scope));
    }
    
}
