package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.sdl.Scope;

/**
 * Output an array of all users for the current journal. Performs no paging or filter other than
 * excluding anyone without at least *some* access to the current journal.
 * <p>
 * <b>TAG </b>: <tt>user:all</tt>
 * <p>
 * This tag accepts no additional attributes or properties.
 * <p>
 * Exposes:
 * <ul>
 * <li>{@link com.bralatix.sdk.sdl.Scope#SCOPE_CURRENT}.{@link User#VAR_USER}, the current user from
 * the user set.</li>
 * <li>{@link com.bralatix.sdk.sdl.Scope#SCOPE_CONTROL}:
 * <ul>
 * <li>set</li>
 * <li>shown</li>
 * <li>skip</li>
 * <li>max</li>
 * <li>MoreUsers: a boolean if if more users are available,</li>
 * <li>TotalUsers: the total number of users in this set (regardless of the iterator's current
 * position)</li>
 * </ul>
 * </li>
 * </ul>
 * 
 * @see UsersTag
 * 
 */
public final class UsersAll extends UsersTag
{
    public UsersAll(Configuration config)
    {
        super(config);
    }

  /**
   * Get the list of all users for the current journal.
   * 
   * @param scope The scope to use.
   * 
   * @return The array of Users.
   */
  @Override
  protected final UserSet getUserSet(Scope scope)
  {
    // No paging or filtering here; the set covers everyone with any access to the current journal.
    return scope.getContext().getJournal().getUsers(scope.getContext());
  }
}
