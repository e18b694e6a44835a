package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.live.Notification;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.DateTag;

import java.util.Date;

/**
 * Tag that writes the date attribute of the current notification.
 *
 * @see com.bralatix.sdk.live.Notification#getDate()
 */
public final class Notification_Date extends DateTag
{
	/**
	 * Construct a new instance of the tag.
	 * 
	 * @param settings Website settings.
	 * @see com.bralatix.sdk.Configuration
	 */
	public Notification_Date(Configuration settings)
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
						// The lookup runs inside the supplier so a failure to find a current
						// notification goes to the default error handling.
						Notification notification = scope.getCurrent(Notification.class);
						return notification.getDate();
					},
				null);
	}

}
