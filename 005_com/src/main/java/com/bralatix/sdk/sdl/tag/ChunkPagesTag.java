package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.ChunkNavigation;
import com.bralatix.sdk.view.ChunkPage;
import com.bralatix.sdk.view.ChunkPages;

/**
 * Tag that iterates {@link ChunkPage} instances.
 * <p>
 * This tag is scope-null tolerant. If there is no ChunkNavigation then no loop will run.
 * </p>
 */
public final class ChunkPagesTag extends IteratorLoopTag<ChunkPage, ChunkPages>
{
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final ChunkPages getValues(Scope scope)
	{
		// The navigation object comes from a scope variable, so this tag works only where
		// "chunk.navigation" was set.
		ChunkNavigation chunkNav = scope.getVariable(
				"chunk.navigation",
				ChunkNavigation.class);
		
		if (chunkNav == null)
		{
			// log a warning about the missing navigation object
			logMissingObjectWarning(scope, ChunkNavigation.class);
			// and return null so no chunkPages loop will run
			return null;
		}
		
		else
		{
			// Pages are built with the current URL generator so each page URL matches the current
			// view.
			return chunkNav.getChunkPages(
				scope.getContext(), scope.getCurrentUrlGenerator());
		}
	}

	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final void modifyScope(
			Scope scope, ChunkPages obj, ChunkPage current, int loopCounter)
	{
		scope.putBooleanProperty("chunk.page.current", current.isCurrent());
		scope.putIntProperty("chunk.page.number", current.getNumber());
		
		// The URL is stored as a plain variable, unlike the number properties around it.
		scope.setVariable("chunk.page.url", current.getUrl());
		scope.putIntProperty("chunk.page.start", current.getFirstResultNumber());
		scope.putIntProperty("chunk.page.end", current.getLastResultNumber());
	}
}
