package com.bralatix.sdk.event;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;

/**
 * Event for a newly created user; the created user is the event source.
 */
public class UserCreateEvent extends UserEvent {

	/**
	 * Creates a {@link UserCreateEvent}.
	 * 
	 * @param context    {@link Context} of the server
	 * @param eventContext the raw {@link EventContext} to create with
	 * @param source     the associated {@link User} on the event
	 */
	public UserCreateEvent(Context context, EventContext eventContext, User source) {
		super(context, eventContext, source);
	}

	/**
	 * Gets the string that describes this event type, which is <b>user_create</b>.
	 */
	@Override
    public String getEventType() {
		// Must match the "user_create" case in SimpleEventListener's dispatch.
		return "user_create";
	}

}
