package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.content.AbstractReferenceTypeTag;

final public class PageNameOperation_Type extends AbstractReferenceTypeTag
{
	public PageNameOperation_Type(Configuration configuration)
	{
		super(configuration);
	}

	final protected ReferenceType getReferenceType(Scope scope)
	{
		// The fallback is null, so a failed lookup hands the inherited reference-type tag a null
		// type.
		return getObjectWithDefaultErrorHandling(scope, () ->
		{
			return scope.getCurrent(PageNameOperation.class).getType();
		}, null);
	}
}
