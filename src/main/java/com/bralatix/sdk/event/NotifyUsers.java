package com.bralatix.sdk.event;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;

import java.util.Set;

/**
 * Abstract base class for classes which can be invoked to derive the collection
 * of users that should receive notification.
 *
 */
public abstract class NotifyUsers extends ConfiguredElement
{

	/*----------------------------------------------------------- Constants */
    
    /**
     * Wildcard value standing for all users.
     */
    public static final String RUN_AS_USERS_ALL = "*";

	/*--------------------------------------------------------- Constructor */

    /**
     * Constructor defined to enable configuration-based initialization.
     * 
     * @param configuration
     */
    public NotifyUsers(Configuration configuration)
    {
        super(configuration);
    }

	/*------------------------------------------------------------- Methods */
    
    /**
     * Finds the users that will receive notification and adds them to the given set.
     * 
     * @param context 
     * @param eventContext
     * @param toNotify 
     */
    public abstract void addUsersToNotify(Context context, EventContext eventContext, Set<User> toNotify);

    /**
     * Gets the group who receives notice of the action. This should be a noun, like "Author".
     * 
     * @return the title of the class of users to be notified; "?" by default.
     */
    @Beta
    public String getUsersDisplay()
    {
        // Subclasses should return a noun such as "Author"; "?" marks one that does not.
        return "?";
    }

}
