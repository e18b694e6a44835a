package com.bralatix.sdk.event;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;

/**
 * An event pertaining to a {@link User}.
 *
 */
public abstract class UserEvent extends Event<User> {

	/**
	 * Creates a {@link UserEvent}.
	 * 
	 * @param context    {@link Context} of the server
	 * @param eventContext the raw {@link EventContext} to create with
	 * @param eventSource the associated {@link User} on the event
	 */
	public UserEvent(Context context, EventContext eventContext, User eventSource) {
		// The user is stored as the generic event source, which getUser reads back.
		super(context, eventContext, eventSource);
	}

	/**
	 * Gets the {@link User} object associated with this event.
	 * 
	 * @return the associated {@link User} from the event, if it exists
	 */
	public User getUser() {
		// This returns the source passed at construction, which may be null if none was supplied.
		return getEventSource();
	}
}
