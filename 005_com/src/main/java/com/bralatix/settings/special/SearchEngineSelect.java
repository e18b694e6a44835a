/*
 * Lists the search engines from the server's search factory that report themselves available, as
 * choices of a configured-element select. A new list is built on each call, and unavailable
 * engines are left out.
 */
package com.bralatix.settings.special;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.search.SearchEngine;

import java.util.ArrayList;
import java.util.List;

public final class SearchEngineSelect
    extends ConfiguredElementSelect<SearchEngine<?, ?>>
{

    @Override
    protected final List<? extends SearchEngine<?, ?>> getElements(final Context context)
    {
        final List<SearchEngine<?, ?>> ret = new ArrayList<>();
        for (final SearchEngine<?, ?> engine : ServerConfiguration.getInstance().getSearchFactory().getAllSearchEngines())
        {
            if (engine.isAvailable())
                ret.add(engine);
        }
        return ret;
    }

}
