package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Show the Previous chunk tag if the previous page exists.
 */
public class ChunkShowPrev extends BooleanTag {
	public ChunkShowPrev(Configuration config) {
		super(config);
	}


	@Override
	public boolean isTrue(Scope scope) {
		// The previous link shows only when a previous-page URL variable is set, whatever its
		// value.
		return (SimpleProperties.loadString(scope, "chunk.prev.url", null) != null);
	}
}
