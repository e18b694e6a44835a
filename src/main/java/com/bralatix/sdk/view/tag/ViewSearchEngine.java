/*
 * Chooses the search engine for the current view assembly. An "engine" property names it
 * explicitly and is flagged true. A view whose configuration is named "extsearch" uses the user's
 * preferred engine, flagged false. Any other view gets a null engine, flagged false.
 */
package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.search.shared.tag.SearchEngineTag;

public final class ViewSearchEngine extends SearchEngineTag {

    public ViewSearchEngine(final Configuration configuration) {
        super(configuration);
    }

    /**
     * Select a search engine for a view, this can be either overridden at the view level or
     * defaulted from the user's preferences.
     */
    public static final SelectedSearchEngine getSelectedSearchEngineForViewType(final Context context) {

        final Configuration viewConfig = context.getViewAssembly().getConfiguration();
        // The explicit property is checked first, so it overrides the user's preference even for
        // "extsearch" views.
        final String engineName = SimpleProperties.loadString(viewConfig, "engine");

        if (engineName != null) {
            return new SearchEngineTag.SelectedSearchEngine(ServerConfiguration.getInstance().getSearchFactory()
                    .getSearchEngine(engineName),
                    true);
        } else if ("extsearch".equals(viewConfig.getName())) {
            return new SearchEngineTag.SelectedSearchEngine(context.getUser().getUserPreferences(context).getSearchEngine(), false);
        } else {
            // Callers of getSearchEngineForViewType receive null in this case.
            return new SearchEngineTag.SelectedSearchEngine(null, false);
        }
    }

    /**
     * Convenience method on top of {@link #getSelectedSearchEngineForViewType(Context)}
     */
    public static final SearchEngine getSearchEngineForViewType(final Context context) {
        return getSelectedSearchEngineForViewType(context).getEngine();
    }

    @Override
    protected final SelectedSearchEngine getSelectedEngine(final Scope scope) {
        // The tag uses the same static selection, keyed only on the context.
        return getSelectedSearchEngineForViewType(scope.getContext());
    }

}
