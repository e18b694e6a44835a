package com.bralatix.sdk.event;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;

/**
 * Event for a user whose name was edited; the edited user is the event source.
 */
public class UserNameEditEvent extends UserEvent {

	/**
	 * Creates a {@link UserNameEditEvent}.
	 * 
	 * @param context    {@link Context} of the server
	 * @param eventContext the raw {@link EventContext} to create with
	 * @param source     the associated {@link User} on the event
	 */
	public UserNameEditEvent(Context context, EventContext eventContext, User source) {
		super(context, eventContext, source);
	}

	/**
	 * Gets the string that describes this event type, which is <b>user_edit_name</b>.
	 */
	@Override
    public String getEventType() {
		// Must match the "user_edit_name" case in SimpleEventListener's dispatch.
		return "user_edit_name";
	}

}
