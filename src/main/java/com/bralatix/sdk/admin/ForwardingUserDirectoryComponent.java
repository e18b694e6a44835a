package com.bralatix.sdk.admin;

import com.google.common.collect.ForwardingObject;

/**
* This wraps {@link UserDirectoryComponent} and forwards all its methods to the
*    wrapped instance.
*/
public abstract class ForwardingUserDirectoryComponent
extends ForwardingObject
implements UserDirectoryComponent
{
   @Override
   public UserDirectory getUserDirectory ()
   {
      // Both calls forward directly; subclasses must supply delegate().
      return delegate().getUserDirectory();
   }

   @Override
   public String getName ()
   {
      return delegate().getName();
   }

   // implements ForwardingObject
   @Override
   protected abstract UserDirectoryComponent delegate ();
}
