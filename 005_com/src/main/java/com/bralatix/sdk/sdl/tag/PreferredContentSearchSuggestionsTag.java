package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.unified.ContentSearchSuggester;

/**
 * Sets the default <code>ContentSearchSuggester</code> preference for the current user as the current
 * <code>ContentSearchSuggester</code>.
 *
 * @sdl.tag name="Preferred.ContentSearchSuggestions"
 */
public final class PreferredContentSearchSuggestionsTag extends SuggestionsTag 
{
    public PreferredContentSearchSuggestionsTag(Configuration config)
    {
        super(config);
    }

    /** Returns the current user's <code>ContentSearchSuggester</code> preference. */
    protected final ContentSearchSuggester getContentSearchSuggester(final Scope s)
    {
        // The user and the preferences are assumed to be non-null here.
        return s.getContext().getUser().getUserPreferences().getContentSearchSuggester();
    }
}
