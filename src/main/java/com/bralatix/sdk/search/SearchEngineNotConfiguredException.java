package com.bralatix.sdk.search;

import com.bralatix.sdk.ConfigurationException;

/**
 * This class defines the exception that is thrown to indicate internally that the server has not
 * yet been configured to use a specific search engine.
 */
public final class SearchEngineNotConfiguredException extends ConfigurationException {

    private static final long serialVersionUID = -4994515374573564482L;

    public SearchEngineNotConfiguredException(SearchEngine engine) {
        // The message uses the engine's display name, so it can be shown to users.
        super("TeamPage has not yet been configured to use the " + engine.getDisplayName()
                + " search engine.");
    }
}
