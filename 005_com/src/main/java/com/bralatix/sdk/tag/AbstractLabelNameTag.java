/*
 * Conditional tag that asks a subclass for a label name and, when one exists, publishes it as the
 * scope's current LabelName for nested tags.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

public abstract class AbstractLabelNameTag extends BooleanScopeTag {
	// current label name
	public static final void setCurrentLabelName(Scope scope, LabelName value) {
		scope.setCurrent(LabelName.class, value);
	}
	
	public static final LabelName getCurrentLabelName(Scope scope) {
		return scope.getCurrent(LabelName.class);
	}

	protected abstract LabelName getLabelName(Scope scope);

	@Override
	public final boolean isTrue(Scope scope) {
		LabelName ln = getLabelName(scope);
		// A null label leaves the scope untouched and makes the tag false.
		if (ln == null) {
			return false;
		}
		setCurrentLabelName(scope, ln);
		return true;
	}

}
