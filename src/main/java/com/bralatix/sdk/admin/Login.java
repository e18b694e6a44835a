/*
 * Describes one login: its principal, user name, password, token, client certificate,
 * last-authenticated time and duration. The default methods derive convenience answers from these
 * getters. The self-referencing type parameter lets getLoginKey return a key typed to the concrete
 * login class.
 */
package com.bralatix.sdk.admin;

import com.bralatix.sdk.User;

import java.util.Date;
import java.util.Objects;

public interface Login<L extends Login<L>>
{
   //
   // property getters
   //

   public Principal getPrincipal ();
   public void setPrincipal (final Principal principal);
   public default boolean hasPrincipal ()
   {
      return getPrincipal() == null ? false : true;
   }

   /** Gets the user name
    *
    * @return the user name
   **/
   public String getUsername ();
   public void setUsername (final String username);

   public char[] getPassword ();
   public default String getPasswordAsString ()
   {
      final char[] password = getPassword();
      // Builds a new String on each call, and a null password gives null.
      return password == null ? null : String.valueOf(password);
   }
   public default boolean hasPassword ()
   {
      return getPassword() == null ? false : true;
   }

   public String getToken ();

   /** Gets the client certificate of this login.
    *
    * @return the client certificate
   **/
   public ClientCertificate getClientCertificate ();

   public void setLastAuthenticated (final Date newLastAuthenticated);
   public default void setLastAuthenticatedIfLater
   (final Date newLastAuthenticated)
   {
      final Date lastAuthenticated = getLastAuthenticated();
      // Writes the new time when none is stored yet, when the new time is null (which clears it),
      // or when the new time is strictly later. Example: with 10:00 stored, 09:00 or 10:00 is
      // ignored, 11:00 replaces it, and null clears it.
      if (lastAuthenticated == null
          || newLastAuthenticated == null
          || newLastAuthenticated.after(lastAuthenticated))
      {
         setLastAuthenticated(newLastAuthenticated);
      }
   }
   public Date getLastAuthenticated ();

   public long getDuration ();
   public void setDuration (final long duration);

   //
   // key management
   //

   // key that can be used to store and retrieve this login
   // from LoginManagers
   public LoginKey<L> getLoginKey ();

   //
   // state changes
   //

   public boolean isOnlyIpAddress ();
   public boolean isRememberMe ();
   /**
    * By default a login restored from a session is used without revalidation.
    */
   public default boolean mustRevalidateWhenLoadedFromSession ()
   {
      return false;
   }
   public default String getExternalSessionId ()
   {
      return null;
   }
   public default SimpleLogin toSimpleAsUser (final User user)
   {
      Objects.requireNonNull(user, "User");
      // The copy takes its user name from the given User rather than getUsername, and reuses the
      // same password array and certificate.
      return new SimpleLogin(user.getName(),
                             getPassword(),
                             getClientCertificate());
   }
}
