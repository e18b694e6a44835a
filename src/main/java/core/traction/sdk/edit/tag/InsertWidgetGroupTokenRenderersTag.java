/*
 * Supplies the token renderers of the group made current by an enclosing group tag or groups loop;
 * when there is no current group, it logs a missing-object warning and returns null instead.
 */
package core.traction.sdk.edit.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.config.tag.TokenRenderersTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.TokenRenderer;

public final class InsertWidgetGroupTokenRenderersTag extends TokenRenderersTag
{
	public InsertWidgetGroupTokenRenderersTag(Configuration config)
	{
		super(config);
	}
	
	/* (non-Javadoc)
	 * @see com.bralatix.sdk.config.tag.TokenRenderersTag#getValues(com.bralatix.sdk.sdl.Scope, com.bralatix.sdk.sdl.Scope)
	 */
	@Override
	protected final Iterable<? extends TokenRenderer> getValues(Scope scope, Scope localScope)
	{
		InsertWidgetTag.Group group = InsertWidgetGroupsTag.getCurrentGroup(scope);
		if (group == null)
		{
			logMissingObjectWarning(scope, InsertWidgetTag.Group.class);
			return null;
		}
		else
			return group.getWidgets(scope);
	}
}
