package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.live.Notification;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Tag that evaluates to true if the current notification's author is valid.
 *
 * @see com.bralatix.sdk.User#isValid()
 */
public final class Notification_Author_Valid extends BooleanTag
{
	/**
	 * Construct a new instance of the tag.
	 * 
	 * @param settings Website settings.
	 * @see com.bralatix.sdk.Configuration
	 */
	public Notification_Author_Valid(Configuration settings)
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
											// Both lookups sit inside the supplier so a failure in
											// either one is handled by
											// isTrueWithDefaultErrorHandling.
											Notification notification = scope.getCurrent(Notification.class);
											User author = notification.getAuthor();
											// False is the fallback handed to the helper, so a
											// validity check that cannot be read is not treated as
											// valid.
											return author.isValid();
											},
									false);
	}

}
