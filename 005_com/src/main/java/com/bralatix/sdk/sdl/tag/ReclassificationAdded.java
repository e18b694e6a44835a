/*
 * Supplies the labels added by the current reclassification to the label-array base tag. It yields
 * null when there is no current reference or when that reference is not a Reclassification.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Reclassification;
import com.bralatix.sdk.sdl.Scope;

public class ReclassificationAdded
	extends LabelNameArrayTag
{
	public ReclassificationAdded(Configuration config)
	{
		super(config);
	}

	@Override
	public LabelName[] getLabelNames(Scope scope)
	{
		try {
			Reclassification recat = (Reclassification)scope.getCurrentReference();
			if (recat == null) {
				return null;
			}
			return recat.getAdded();
		}
		catch (ClassCastException exc) {
			return null;
		}
	}
}
