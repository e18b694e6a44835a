package com.bralatix.settings.special;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;

import java.util.List;

/**
 * Implements the logic to retrieve the list of UnifiedSearchSource objects
 * available on the current installation of TractionOnDemand.
 */
public final class UnifiedSearchSourcesSelect extends
        ConfiguredElementSelect<UnifiedSearchSource<?>> {

    /**
     * Get the list of all UnifiedSearchSource elements.
     * @param context the context in which to run this
     * @return the list of UnifiedSearchSource objects in the application
     */
    @Override
    protected final List<? extends UnifiedSearchSource<?>> getElements(
            final Context context) {
        // The list comes from the server-wide configuration singleton, so the context argument
        // plays no part in which sources are offered.
        return ServerConfiguration.getInstance().getSearchFactory()
                .getUnifiedSearchSources();
    }

}
