package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.live.Notification;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Tag that evaluates to true if the current notification's author has a named account.
 *
 * @see com.bralatix.sdk.User#isNamedAccount()
 */
public final class Notification_Author_NamedAccount extends BooleanTag
{
	/**
	 * Construct a new instance of the tag.
	 * 
	 * @param settings Website settings.
	 * @see com.bralatix.sdk.Configuration
	 */
	public Notification_Author_NamedAccount(Configuration settings)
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
											// Reading the notification and its author inside the
											// supplier keeps any failure within
											// isTrueWithDefaultErrorHandling.
											Notification notification = scope.getCurrent(Notification.class);
											User author = notification.getAuthor();
											// The false passed after the supplier is the fallback
											// the helper is given for when the value cannot be
											// read, so the tag is not true on error.
											return author.isNamedAccount();
											},
									false);
	}

}
