package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Tag that evaluates to true if the current page name operation is current.
 *
 * @see com.bralatix.sdk.PageNameOperation#isCurrent()
 */
public final class PageNameOperation_Current extends BooleanTag
{
	/**
	 * Construct a new instance of the tag.
	 * 
	 * @param settings Website settings.
	 * @see com.bralatix.sdk.Configuration
	 */
	public PageNameOperation_Current(Configuration settings)
	{
		super(settings);
	}
	
	//
	// BooleanTag implementation
	// 
	
	@Override
	public final boolean isTrue(final Scope scope)
	{			
		return isTrueWithDefaultErrorHandling(scope,
									() -> {
											// The lookup runs inside the supplier so a failure in
											// it is handled by isTrueWithDefaultErrorHandling.
											PageNameOperation pageNameOperation = scope.getCurrent(PageNameOperation.class);
											// False is the fallback given to the helper, so the
											// tag does not read as current when the value cannot
											// be read.
											return pageNameOperation.isCurrent();
											},
									false);
	}

}
