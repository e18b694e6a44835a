package com.bralatix.sdk.search;

import com.bralatix.sdk.ConfigurationException;

/**
 * An exception thrown when TeamPage has not yet been configured to use an external {@link SearchEngine}.
 */
public final class SearchEngineNotConfiguredException extends ConfigurationException
{
    private static final long serialVersionUID = -4994515374573564482L;

    public SearchEngineNotConfiguredException(SearchEngine<?, ?> engine)
    {
        // The engine must be non-null, since its display name is read while building the message.
        super("TeamPage has not yet been configured to use the " + engine.getDisplayName() + " search engine.");
    }
}
