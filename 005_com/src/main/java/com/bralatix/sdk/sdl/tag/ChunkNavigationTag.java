/*
 * True only when the current view has chunk navigation that shows next and previous links. In that
 * case it replaces the scope's URL generator with a page base URL built from the current URL. It
 * then publishes the navigation object, the previous, next and all links, and the chunk size and
 * page count as chunk.* variables for the body.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.ChunkNavigation;

public class ChunkNavigationTag extends BooleanScopeTag
{
    public ChunkNavigationTag(Configuration config)
    {
        super(config);
    }

    // This tag is activated when there is a chunk navigation that shows next/prev links.
    @Override
    public boolean isTrue(Scope scope)
    {
        Context context = scope.getContext();
            
        ChunkNavigation chunknav = context.getTractionView().getChunkNavigation();
                
        // Returning false here leaves the scope untouched, so none of the chunk.* variables or the
        // URL generator change when there is nothing to page through.
        if (chunknav == null || chunknav.showNextPrevLinks() == false)
            return false;
        
                    // Build the page base URL from the current URL, keeping the
                    // date and project refinement parameters.
                    
                    TractionUrl turl = scope.getCurrentUrlGenerator().getUrl(context);
                    
                    // The page base is derived from the current URL, so chunk links keep the view
                    // the user is on.
                    TractionUrl pagebase = chunknav.createPageBaseURL(turl);
                    
                    pagebase.keepParameter("normalsdate");
                    pagebase.keepParameter("normaledate");
                    pagebase.keepParameter("normalproj");
                    
                    // The generator is replaced so that links written in the body also point at
                    // the page base.
                    scope.setCurrentUrlGenerator(pagebase.getUrlGenerator());
                    
                    scope.setVariable("chunk.navigation", chunknav);
                    // The previous, next and all links are built from the same page base, so all
                    // three keep the date and project parameters.
                    scope.setVariable("chunk.prev.url", chunknav.getPrevChunkLink(pagebase));
                    scope.setVariable("chunk.next.url", chunknav.getNextChunkLink(pagebase));
                    scope.setVariable("chunk.all.url", chunknav.getAllLink(pagebase));
                    // Size and page count are stored as strings, for example "20" and "5", not as
                    // numbers.
                    scope.setVariable("chunk.size", String.valueOf(chunknav.getChunkSize()));
                    scope.setVariable("chunk.numpages", String.valueOf(chunknav.getNumChunks()));
                    
        return true;
    }

}
