/*
 * Answers true only when a current search engine is in scope, reports itself available, matches
 * the "fromtype" URL parameter and agrees to show find-similar for the request context. A missing
 * engine logs a warning and gives false.
 */
package com.bralatix.search.shared.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.search.SearchEngine;

import org.apache.commons.lang3.StringUtils;

/**
 * Tag that checks whether the current search engine is available and should
 * show a "find similar" option for the source view type.
 */
public final class SearchEngineShowFindSimilar
    extends BooleanTag
{
    @Override
    public final boolean isTrue( Scope scope )
    {
        SearchEngine<?, ?> engine = scope.getCurrent( SearchEngine.class );

        if ( engine == null )
        {
            logMissingObjectWarning( scope,
                SearchEngine.class );

            return false;
        }

        if ( !engine.isAvailable() )
            return false;

        // The view-type match is tested first, so showFindSimilar is only asked of engines that
        // match the source view.
        if ( sourceViewTypeIsMatchingExtSearchView( scope, engine ) &&
            engine.showFindSimilar( scope.getContext() ) )
            return true;

        return false;
    }

    /**
     * The parameter matches in one of two ways: the literal "extsearch" when the engine equals the
     * user's preferred search engine, or any value equal to the engine's own view type. A blank or
     * absent parameter never matches.
     */
    private final boolean sourceViewTypeIsMatchingExtSearchView( Scope scope, SearchEngine<?, ?> engine )
    {
        String sourceViewType = scope.getContext().getUrl().getParameter( "fromtype" );
        if ( StringUtils.isBlank( sourceViewType ) )
            return false;

        if ( "extsearch".equals( sourceViewType ) &&
            engine.equals( scope.getContext().getUser().getUserPreferences( scope.getContext() ).
                getSearchEngine() ) )
            return true;
        
        if ( sourceViewType.equals( engine.getViewType() ) )
            return true;
        
        return false;
    }
}
