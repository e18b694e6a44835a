package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.util.ThreadLocalData;

/** Tag that returns true if the current request is running in fast mode. */
public final class RequestFastMode extends BooleanTag {
	
	/**
	 * Constructs the tag
	 * @param config The configuration
	 */
	public RequestFastMode(Configuration config) {
		super(config);
	}
	
	/**
	 * Returns true if the request has fast mode
	 * @param scope The scope
	 * @return True if we're using fast mode
	 */
	@Override
	public final boolean isTrue(Scope scope) {
		// Reads thread-local state, so the result holds only for the thread serving the current
		// request.
		return ThreadLocalData.inFastMode();
	}
 }
