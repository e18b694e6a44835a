package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/** Tag that returns true if the current request is self-induced. */
public final class RequestSelfInduced extends BooleanTag {
	
	/**
	 * Constructs the tag
	 * @param config The configuration
	 */
	public RequestSelfInduced(Configuration config) {
		super(config);
	}
	
	/**
	 * Returns true if the request is self-induced
	 * @param scope The scope
	 * @return True if the request is self-induced
	 */
	@Override
	public final boolean isTrue(Scope scope) {
		// The answer comes straight from the request.
		return scope.getContext().getRequest().isSelfInduced();
	}
 }
