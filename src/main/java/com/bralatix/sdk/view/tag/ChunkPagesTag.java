/*
 * Lists the page links of the chunk navigation stored in the scope under "chunk.navigation" and
 * exposes each page's details to the template. getValues supplies the pages from that navigation
 * object, and modifyScope writes one page's values into the scope on each pass of the inherited
 * loop.
 */
package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;
import com.bralatix.sdk.view.ChunkNavigation;
import com.bralatix.sdk.view.ChunkPage;
import com.bralatix.sdk.view.ChunkPages;

public final class ChunkPagesTag
    extends IteratorLoopTag<ChunkPage, ChunkPages>
{
    public ChunkPagesTag(final Configuration configuration)
    {
        super(configuration);
    }

    @Override
    protected final ChunkPages getValues(Scope scope, Scope localScope)
    {
        ChunkNavigation chunkNav = scope.getVariable("chunk.navigation", ChunkNavigation.class);
        if (chunkNav == null)
        {
            logMissingObjectWarning(scope, ChunkNavigation.class);
            // With no navigation variable, a warning is logged and null is returned in place of
            // pages.
            return null;
        }
        return chunkNav.getChunkPages(scope.getContext(), scope.getCurrentUrlGenerator());
    }

    @Override
    protected final void modifyScope(
        Scope scope, ChunkPages chunkPages, ChunkPage chunkPage, int loopCounter)
    {
        // Every value is written under the chunk.page prefix; start and end hold the page's first
        // and last result numbers.
        scope.putBooleanProperty("chunk.page.current", chunkPage.isCurrent());
        scope.putIntProperty("chunk.page.number", chunkPage.getNumber());
        scope.setVariable("chunk.page.url", chunkPage.getUrl());
        scope.putIntProperty("chunk.page.start", chunkPage.getFirstResultNumber());
        scope.putIntProperty("chunk.page.end", chunkPage.getLastResultNumber());
    }
}
