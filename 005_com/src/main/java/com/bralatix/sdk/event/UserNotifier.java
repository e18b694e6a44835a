package com.bralatix.sdk.event;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;

/**
 * Holds an event name and forwards it, together with a user, to the context's notifier.
 */
public class UserNotifier {

	/**
	 * The field is public and not final, so it can be changed after construction; notify sends
	 * whatever value it holds at call time.
	 */
	public String event;

	public UserNotifier(String event) {
		this.event = event;
	}

	/**
	 * Sends this notifier's event for the provided {@link User} through the
	 * notifier of the provided {@link Context}.
	 * 
	 * @param context
	 *            the {@link Context} to call a notice on
	 * @param user
	 *            the {@link User} to insert it on
	 */
	public final void notify(Context context, User user) {
		// The same context is passed both as the notifier's owner and as an argument to it.
		context.getNotifier().notify(context, event, user);
	}
}
