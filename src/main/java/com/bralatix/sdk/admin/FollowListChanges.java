package com.bralatix.sdk.admin;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.iter.EntryIterator;

/** Changes to the follow list of a user. */
public interface FollowListChanges
   extends AdminOperation<EntryIterator, FollowListChangesException>
{

   /**
    * {@inheritDoc}
    */
   @Override
   EntryIterator submit()
      throws FollowListChangesException,
         AuthenticationException;
   
   /** Sets the following status for the specified user.
    *
    * @param target the target user
    * @param following <code>true</code> to follow the target user,
    * <code>false</code> otherwise
    * @throws FollowListChangesException if the change cannot be applied
    */
   void setFollowing( final User target, final boolean following )
      throws FollowListChangesException;
   
   /** Gets the user whose follow list is changed. */
   User getUser();

}
