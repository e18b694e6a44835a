package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Show the Next chunk tag if the next page exists.
 */
public class ChunkShowNext extends BooleanTag {
	public ChunkShowNext(Configuration config) {
		super(config);
	}


	@Override
	public boolean isTrue(Scope scope) {
		// The next link shows only when a next-page URL variable is set, whatever its value.
		return (SimpleProperties.loadString(scope, "chunk.next.url", null) != null);
	}
}
