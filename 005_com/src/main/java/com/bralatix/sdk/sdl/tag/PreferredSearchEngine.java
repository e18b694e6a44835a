package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchEngine;

/**
 * Sets the preferred <code>SearchEngine</code> for a given user as the current <code>SearchEngine</code>.
 *
 * @sdl.tag name="Preferred.SearchEngine"
 */
public final class PreferredSearchEngine extends SearchEngineTag 
{
    public PreferredSearchEngine(Configuration config)
    {
        super(config);
    }

    /** Returns the current user's <code>SearchEngine</code> preference */
    protected final SearchEngine<?, ?> getEngine(final Scope s)
    {
        // The user and the preferences are assumed to be non-null here.
        return s.getContext().getUser().getUserPreferences().getSearchEngine();
    }
}
