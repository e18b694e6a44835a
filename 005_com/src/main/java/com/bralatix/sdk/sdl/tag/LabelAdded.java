/*
 * Condition tag that is true only when the scope has a current label whose status is one of the
 * two "added" codes; with no current label it is false.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class LabelAdded extends BooleanTag
{
	public LabelAdded(Configuration config)
	{
		super(config);
	}

	public final boolean isTrue (Scope scope)
	{
		Label cur = scope.getCurrentLabel();
		// status codes 1 and 101 both mean the label was added
		return cur != null && (cur.getStatus() == 1 ||
			cur.getStatus() == 101);
	}
}
