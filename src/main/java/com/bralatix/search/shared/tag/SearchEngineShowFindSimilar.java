/*
 * Decides whether find-similar links are shown. The current SearchEngine must exist and be
 * available, and must match the view named by the fromtype URL parameter. It must also report
 * showFindSimilar for the context. Any failed check gives false, and a missing engine also logs a
 * warning.
 */
package com.bralatix.search.shared.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.search.SearchEngine;

import org.apache.commons.lang3.StringUtils;

/**
 * Tests whether to display find similar links for the current search engine.
 */
public final class SearchEngineShowFindSimilar extends BooleanTag
{
    public SearchEngineShowFindSimilar(Configuration config)
    {
        super(config);
    }

    @Override
    public final boolean isTrue(Scope scope)
    {
        SearchEngine engine = scope.getCurrent(SearchEngine.class);

        if (engine == null)
        {
            logMissingObjectWarning(scope, SearchEngine.class);
            return false;
        }

        if (!engine.isAvailable())
        {
            return false;
        }

        if (sourceViewTypeIsMatchingExtSearchView(scope, engine))
        {
            if (engine.showFindSimilar(scope.getContext()))
            {
                return true;
            }
        }

        return false;
    }

    private final boolean sourceViewTypeIsMatchingExtSearchView(Scope scope, SearchEngine engine)
    {
        // A blank or absent fromtype never matches. Any value that fails the
        // extsearch-and-preferred test, including extsearch for a non-preferred engine, matches
        // only when it equals engine.getViewType().
        String sourceViewType = scope.getContext().getUrl().getParameter("fromtype");
        if (StringUtils.isBlank(sourceViewType))
        {
            return false;
        }
        else
        {
            // The generic external search view matches only the user's
            // preferred search engine:
            if ("extsearch".equals(sourceViewType)
                    && engine.equals(scope.getContext().getUser().getUserPreferences(scope.getContext()).getSearchEngine()))
            {
                return true;
            }
            else if (sourceViewType.equals(engine.getViewType()))
            {
                return true;
            }
        }
        return false;
    }


}
