package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.live.Notification;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Tag that writes the preferred email attribute of the current notification's author.
 *
 * @see com.bralatix.sdk.User#getPreferredEmail
 */
public final class Notification_Author_PreferredEmail extends Tag
{
	/**
	 * Construct a new instance of the tag.
	 * 
	 * @param settings Website settings.
	 * @see com.bralatix.sdk.Configuration
	 */
	public Notification_Author_PreferredEmail(Configuration settings)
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
						// Every step, including reading the author, runs inside the supplier, so a
						// failure while resolving it goes to the default error handling.
						Notification notification = scope.getCurrent(Notification.class);
						User author = notification.getAuthor();
						// The preferred email is resolved with the scope's context, so the same
						// author may give different output depending on the scope evaluated.
						return author.getPreferredEmail(scope.getContext());
					});
	}

}
