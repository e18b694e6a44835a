/*
 * Builds a label name iterator from a label name set. The set comes from the current label group
 * when one is in scope, otherwise from the current journal request's project for the scope's
 * context.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelNameSet;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.sdl.Scope;

/**
 * Abstract common implementations for tags that use a LabelNameSet.
 * 
 *
 */
public abstract class LabelNameSetTag extends LabelNamesTag {
	protected LabelNameSetTag(Configuration config) {
		super(config);
	}


	@Override
	protected final LabelNameIterator getLabelNameIterator(Scope scope) {
		LabelNameSet set = getLabelNameSet(scope);
		// Returning here means the two-argument getLabelNameIterator is never passed a null set.
		if (set == null) {
			return null;
		}
		return getLabelNameIterator(scope, set);
	}

	protected abstract LabelNameIterator getLabelNameIterator(Scope scope, LabelNameSet set);

	/**
	 * Finds the current LabelNameSet object, or null.
	 */
	protected LabelNameSet getLabelNameSet(Scope scope) {
		LabelGroup group = LabelGroups.getCurrentLabelGroup(scope);
		if (group != null) {
			return group.getLabels();
		}
		return scope.getCurrentJournalRequest().getProject().getLabels(scope.getContext());
	}

}
