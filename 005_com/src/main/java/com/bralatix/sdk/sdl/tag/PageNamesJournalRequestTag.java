package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Loop tag whose slice, proj and sort attributes are applied to a JournalRequest
 *
 */
public abstract class PageNamesJournalRequestTag extends LoopTag {
	protected PageNamesJournalRequestTag(Configuration config) {
		super(config);
	}

	
	/**
	 * Each tag supplies these so applyStickyAttributesToJournalRequest can apply them to a
	 * JournalRequest.
	 */
	public abstract String getSlice(Scope scope);
	
	public abstract String getProj(Scope scope);
	
	public abstract int getSort(Scope scope);
	
}
