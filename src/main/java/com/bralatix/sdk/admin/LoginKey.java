package com.bralatix.sdk.admin;

import java.io.Serializable;

/**
 * A serializable handle for a login. Because the login field is transient, getLogin rebuilds it
 * through createLogin on first use after deserialization.
 */
public abstract class LoginKey<L extends Login<L>>
implements Serializable
{
   private static final long serialVersionUID = -5590140178941314752L;
   protected transient volatile L login;

   public final L getLogin ()
   {
      if (login == null)
      {
         login = createLogin();
      }
      return login;
   }
   protected abstract L createLogin ();
   public abstract String getUsername ();
}
