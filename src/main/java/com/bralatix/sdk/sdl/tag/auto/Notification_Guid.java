package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.live.Notification;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Tag that writes the guid attribute of the current notification.
 *
 * @see com.bralatix.sdk.live.Notification#getGuid()
 */
public final class Notification_Guid extends Tag
{
	/**
	 * Construct a new instance of the tag.
	 * 
	 * @param settings Website settings.
	 * @see com.bralatix.sdk.Configuration
	 */
	public Notification_Guid(Configuration settings)
	{
		super(settings);
	}
	
	//
	// Tag implementation
	//
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void eval(final Scope scope, final PrintWriter out)
	{			
		writeNonEmptyWithDefaultErrorHandling(scope,
				out,
				() -> {
						// The lookup sits inside the supplier so a failure to resolve the
						// notification goes to the default error handling.
						Notification notification = scope.getCurrent(Notification.class);
						// The guid is returned unchanged; whether an empty value is written is
						// decided by writeNonEmptyWithDefaultErrorHandling.
						return notification.getGuid();
					});
	}

}
