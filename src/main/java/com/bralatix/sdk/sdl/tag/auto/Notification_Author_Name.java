package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.live.Notification;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Tag that writes the name attribute of the current notification's author.
 *
 * @see com.bralatix.sdk.User#getName()
 */
public final class Notification_Author_Name extends Tag
{
	/**
	 * Construct a new instance of the tag.
	 * 
	 * @param settings Website settings.
	 * @see com.bralatix.sdk.Configuration
	 */
	public Notification_Author_Name(Configuration settings)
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
						// The lookup, the author and the name are all read inside the supplier, so
						// a failure at any step goes to the base class's default error handling
						// rather than out of eval.
						Notification notification = scope.getCurrent(Notification.class);
						User author = notification.getAuthor();
						// The supplier returns the name as it stands; whether anything is written
						// for an empty value is decided by writeNonEmptyWithDefaultErrorHandling.
						return author.getName();
					});
	}

}
