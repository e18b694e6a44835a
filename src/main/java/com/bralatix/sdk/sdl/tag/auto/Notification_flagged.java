package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.live.Notification;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Tag that evaluates to true if the current notification has been flagged.
 *
 * @see com.bralatix.sdk.live.Notification#hasBeenFlagged()
 */
public final class Notification_flagged extends BooleanTag
{
	/**
	 * Construct a new instance of the tag.
	 * 
	 * @param settings Website settings.
	 * @see com.bralatix.sdk.Configuration
	 */
	public Notification_flagged(Configuration settings)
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
											Notification notification = scope.getCurrent(Notification.class);
											// False is the fallback given to the helper, so the
											// tag does not read as flagged when the value cannot
											// be read.
											return notification.hasBeenFlagged();
											},
									false);
	}

}
