/*
 * Gives the inherited boolean tag its truth value: whether the target project of the current
 * page-name operation is read-only.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

final public class PageNameOperation_Target_Project_ReadOnly extends BooleanTag
{
	public PageNameOperation_Target_Project_ReadOnly(Configuration configuration)
	{
		super(configuration);
	}

	final public boolean isTrue(Scope scope)
	{
		return isTrueWithDefaultErrorHandling(scope,
		() ->
		{
			// false is the fallback handed to the helper, so the tag reads as false whenever the
			// lookup fails.
			return scope.getCurrent(PageNameOperation.class)
				.getTarget().getProject().isReadOnly();
		}, false);
	}
}
