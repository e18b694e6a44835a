package com.bralatix.sdk.event;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;

/**
 * Event for a user whose active status was toggled; it carries the affected user as its source.
 */
public class UserActiveToggleEvent extends UserEvent {

	/**
	 * Creates a {@link UserActiveToggleEvent}.
	 * 
	 * @param context    {@link Context} of the server
	 * @param eventContext the raw {@link EventContext} to create with
	 * @param source     the associated {@link User} on the event
	 */
	public UserActiveToggleEvent(Context context, EventContext eventContext, User source) {
		super(context, eventContext, source);
	}

	/**
	 * Gets the string that describes this event type, which is <b>user_toggle_active</b>.
	 */
	@Override
    public String getEventType() {
		// Must match the "user_toggle_active" case in SimpleEventListener's dispatch.
		return "user_toggle_active";
	}

}
