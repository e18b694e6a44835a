package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.live.Notification;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Tag that writes the event attribute of the current notification.
 *
 * @see com.bralatix.sdk.live.Notification#getEvent()
 */
public final class Notification_Event extends Tag
{
	/**
	 * Construct a new instance of the tag.
	 * 
	 * @param settings Website settings.
	 * @see com.bralatix.sdk.Configuration
	 */
	public Notification_Event(Configuration settings)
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
						// The lookup sits inside the supplier so a failure in it goes to the base
						// class's default error handling.
						Notification notification = scope.getCurrent(Notification.class);
						// The event is returned unchanged; handling of an empty value is left to
						// writeNonEmptyWithDefaultErrorHandling.
						return notification.getEvent();
					});
	}

}
