package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Returns true if the current label has some indication that it was removed, that is
 * status 11 or 1001.
 * 
 *
 */
public final class LabelRemoved extends BooleanTag {
	public LabelRemoved(Configuration config)
	{
		super(config);
	}

	@Override
    public final boolean isTrue(Scope scope) 
	{
	    Label cur = scope.getCurrentLabel();
		// Only status codes 11 and 1001 count as removed; no current label means false.
		return ((cur != null)  && ((cur.getStatus() == 11) || (cur.getStatus() == 1001))); 
	}
}
