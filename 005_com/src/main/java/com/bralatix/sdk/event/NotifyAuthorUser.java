package com.bralatix.sdk.event;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.i18n;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.PrintWriter;
import java.util.Set;

/**
 * The Author User
 * 
 * 
 */
public final class NotifyAuthorUser
    extends NotifyUsers
{
  /**
   * Add the author user of the event to the notify list
   * 
   * @param context the request context
   * @param eventContext the event context
   * @param usersToNotify the list of users to notify
   */
  public static final void
      addAuthorUserToNotify(Context context,
                            EventContext eventContext,
                            Set<User> usersToNotify)
  {
    // The author comes from the event context and is null for events without one.
    User author = eventContext.getAuthorUser();

    // Get the author for notification purposes
    // there is no "author" for the init event
    if ((author == null))
    {
      // Only the init event gets a substitute, the super user; other author-less events add
      // nobody.
      if ("init".equals(eventContext.getEvent()))
      {
        // use the supervisor
        author = context.getSdkFactory().createUserSuper();
      }
    }

    // the author may still be null (e.g. for migration tasks or any other
    // processing engine that is just logging + work); nothing is added then
    CollectionsUtil.addIfNotNull(author, usersToNotify);
  }

  /**
   * Nothing to validate
   * 
   */
  @Override
  public final boolean validateConfiguration(Configuration e,
                                             PrintWriter errorOut)
  {
    // Always returns false, whatever the configuration.
    return false;
  }

  @Override
  public final void addUsersToNotify(Context c,
                                     EventContext e,
                                     Set<User> usersToNotify)
  {
    // At most one user is added; a Set keeps the author from being counted twice within it.
    addAuthorUserToNotify(c, e, usersToNotify);
  }

  @Override
  public final String getUsersDisplay()
  {
    return i18n.core("Author");
  }
}
