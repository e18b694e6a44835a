/*
 * Gives the inherited boolean tag its truth value: whether the project behind the current
 * operation's traction id is read-only.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

final public class PageNameOperation_TractionId_Project_ReadOnly extends BooleanTag
{
	public PageNameOperation_TractionId_Project_ReadOnly(Configuration configuration)
	{
		super(configuration);
	}

	final public boolean isTrue(Scope scope)
	{
		return isTrueWithDefaultErrorHandling(scope,
		() ->
		{
			// false is the fallback handed to the helper, so the tag reads as false when the
			// lookup fails.
			return scope.getCurrent(PageNameOperation.class)
				.getTractionId().getProject().isReadOnly();
		}, false);
	}
}
