package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.sdl.Scope;

/**
 * Output an array of administering users for the current journal.
 * <p>
 * <b>TAG </b>: <tt>user:administer</tt>
 * <p>
 * This tag accepts no additional attributes or properties.
 * 
 * @see UsersTag
 * 
 */
public class UsersAdminister extends UsersTag
{
    public UsersAdminister(Configuration config)
    {
        super(config);
    }

  /**
   * Get the list of admin users for the current journal.
   * 
   * @param scope
   *            The scope to use.
   * 
   * @return The array of Users.
   */
  @Override
  protected final UserSet getUserSet(Scope scope)
  {
    // The set covers only the context's journal, not the whole server.
    return scope.getContext().getJournal().getAdminUsers();
  }

}
