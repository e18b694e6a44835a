package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.DateTag;

import java.util.Date;

/**
 * Tag that writes the date attribute of the current page name operation.
 *
 * @see com.bralatix.sdk.PageNameOperation#getDate()
 */
public final class PageNameOperation_Date extends DateTag
{
	/**
	 * Construct a new instance of the tag.
	 * 
	 * @param settings Website settings.
	 * @see com.bralatix.sdk.Configuration
	 */
	public PageNameOperation_Date(Configuration settings)
	{
		super(settings);
	}
	
	//
	// DateTag implementation
	//
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final Date getDate(final Scope scope)
	{			
		// The null fallback is what DateTag gets when
		// the date cannot be read.
		return getObjectWithDefaultErrorHandling(scope,
				() -> {
						// The lookup runs inside the supplier so a failure to find the current
						// operation goes to the default error handling.
						PageNameOperation pageNameOperation = scope.getCurrent(PageNameOperation.class);
						return pageNameOperation.getDate();
					},
				null);
	}

}
