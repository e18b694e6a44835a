/*
 * Condition tag that looks up a widget group by the optional "group" attribute. When one is found,
 * it makes that group current through InsertWidgetGroupsTag and answers true.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

public final class InsertWidgetGroupTag extends BooleanScopeTag {

	public InsertWidgetGroupTag(Configuration config) {
		super(config);
	}

	private static final String ATTR_GROUP = "group";
	
	@Override
	public final boolean isTrue(Scope scope) {
		InsertWidgetTag.Group group = InsertWidgetTag.getGroup(scope, getAttributeValue(ATTR_GROUP, scope, null));
		// A null group gives false and leaves the current group unchanged.
		if (group == null) return false;
		InsertWidgetGroupsTag.setCurrentGroup(scope, group);
		return true;
	}

}
