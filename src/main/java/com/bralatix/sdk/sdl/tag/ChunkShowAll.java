package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.ChunkNavigation;

/**
 * Show the Show All link tag if it is enabled in the Chunk navigation
 * specification.
 */
public class ChunkShowAll extends BooleanTag {
	public ChunkShowAll(Configuration config) {
		super(config);
	}


	@Override
	public boolean isTrue(Scope scope) {
		try {
			ChunkNavigation chunknav = (ChunkNavigation) scope
					.getVariable("chunk.navigation");
			// A missing navigation variable means there is no show-all link.
			return ((chunknav != null) && chunknav.showAllLink());
		} catch (ClassCastException e) {
			// should never happen
			return false;
		}
	}
}
