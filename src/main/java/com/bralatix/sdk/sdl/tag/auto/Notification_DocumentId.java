package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.live.Notification;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Tag that writes the document id of the current notification.
 *
 * @see com.bralatix.sdk.live.Notification#getDocumentId()
 */
public final class Notification_DocumentId extends Tag
{
	/**
	 * Construct a new instance of the tag.
	 * 
	 * @param settings Website settings.
	 * @see com.bralatix.sdk.Configuration
	 */
	public Notification_DocumentId(Configuration settings)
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
						// The lookup runs inside the supplier so a failure is handled by the base
						// class rather than leaving eval.
						Notification notification = scope.getCurrent(Notification.class);
						// The document id is returned as it stands; whether an empty value
						// produces output is left to writeNonEmptyWithDefaultErrorHandling.
						return notification.getDocumentId();
					});
	}

}
