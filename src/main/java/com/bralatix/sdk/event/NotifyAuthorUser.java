package com.bralatix.sdk.event;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.i18n;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Set;

/**
 * NotifyUsers type that retrieves the author user for an event.
 */
public final class NotifyAuthorUser extends NotifyUsers
{

	/*------------------------------------------------------------ Static */
    
    /**
     * Adds the author of the event to the given set. For an "init" event without
     * an author, the super user is added instead.
     * 
     * @param context
     * @param eventContext
     * @param toNotify
     */
    public static final void addAuthorUserToNotify(Context context, EventContext eventContext, Set<User> toNotify)
    {
        User author = eventContext.getAuthorUser();
        // Only an "init" event with no author falls back to the super user; other authorless
        // events add no one.
        if (author == null && "init".equals(eventContext.getEvent()))
        {
            author = context.getSdkFactory().createUserSuper();
        }

        // A null author leaves the set unchanged, and a Set ignores an author already present.
        CollectionsUtil.addIfNotNull(author, toNotify);
    }

	/*--------------------------------------------------------- Constructor */

	/**
	 * Configuration-based constructor.
	 * 
	 * @param configuration
	 */
	public NotifyAuthorUser(Configuration configuration)
	{
		super(configuration);
	}

	/*------------------------------------------------------------- Methods */

    /**
     * @see com.bralatix.sdk.event.NotifyUsers#addUsersToNotify(Context, EventContext, Set)
     */
    @Override
    public final void addUsersToNotify(Context context, EventContext eventContext, Set<User> toNotify)
    {
        addAuthorUserToNotify(context, eventContext, toNotify);
    }

    /**
     * @see com.bralatix.sdk.event.NotifyUsers#getUsersDisplay()
     */
    @Override
    public final String getUsersDisplay()
    {
        return i18n.core("Author");
    }

}
