/*
 * Boolean scope tag that picks one widget group by its "group" attribute and, when that group
 * exists, makes it the current group for nested tags; a blank or "other" name selects the
 * catch-all group.
 */
package core.traction.sdk.edit.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

public final class InsertWidgetGroupTag extends BooleanScopeTag
{
	private static final String ATTR_GROUP = "group";
	
	public InsertWidgetGroupTag(Configuration config)
	{
		super(config);
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag#isTrue(com.bralatix.sdk.sdl.Scope)
	 */
	@Override
	public final boolean isTrue(Scope scope)
	{
		InsertWidgetTag.Group group = InsertWidgetTag.getGroup(scope,
				getAttributeValue(ATTR_GROUP, scope, null));
		
		// False when no group collection is in the scope or the name is unknown, and the scope is
		// then left unchanged.
		if (group == null)
			return false;
		
		InsertWidgetGroupsTag.setCurrentGroup(scope, group);
		return true;
	}
}
