/*
 * Passes every Authenticator call straight to the object returned by delegate(), so a subclass
 * overrides only the calls it wants to change. getUserDirectory and getName are forwarded by
 * ForwardingUserDirectoryComponent. getAuthenticator is the one method with its own logic: it can
 * answer with the wrapper itself instead of the wrapped instance.
 */
package com.bralatix.sdk.admin;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;

import java.io.IOException;
import java.util.Set;

/**
* This wraps {@link Authenticator} and forwards all its methods to the
*    wrapped instance.
*/
public abstract class ForwardingAuthenticator
extends ForwardingUserDirectoryComponent
implements Authenticator
{
   // implements ForwardingObject
   @Override
   protected abstract Authenticator delegate ();

   @Override
   public boolean getAllowOwnerLogin ()
   {
      return delegate().getAllowOwnerLogin();
   }

   @Override
   public boolean getAllowVisitorLogin ()
   {
      return delegate().getAllowVisitorLogin();
   }

   @Override
   public void verifyLogin
   (final TractionRequest req,
    final TractionResponse res,
    final Login<?> login)
   throws UserDirectoryException
   {
      delegate().verifyLogin(req, res, login);
   }
   @Override
   public VerifiedExternalAuthenticationRedirect
   verifyExternalAuthenticationRedirect
   (final TractionRequest req,
    final TractionResponse res,
    final String requestedLoginMethod)
   throws IOException,
          UserDirectoryException,
          ExternalAuthenticationServiceLogoutRequestException
   {
      return delegate().verifyExternalAuthenticationRedirect
            (req, res, requestedLoginMethod);
   }

   @Override
   public Set<String> verifyExternalLogoutRequest
   (final TractionRequest req, final String requestedMethodName)
   {
      return delegate().verifyExternalLogoutRequest
            (req, requestedMethodName);
   }

   @Override
   public Iterable<? extends LoginMethod.PublishedDetails> getPublishedLoginMethods
   (final Context context)
   {
      return delegate().getPublishedLoginMethods(context);
   }

   @Override
   public LoginMethod onBeforeSendExternalAuthenticationRedirect
   (final Context context, final String methodName)
   {
      return delegate().onBeforeSendExternalAuthenticationRedirect
            (context, methodName);
   }

   /**
    * Checks the wrapper's runtime class before asking the delegate. A subclass that itself
    * implements the requested type is therefore returned ahead of anything the delegate holds.
    * Otherwise the lookup moves into the delegate, which may be another forwarding wrapper and
    * repeat the same check. type.cast verifies the result at run time.
    */
   @SuppressWarnings("unchecked")
   @Override
   public <A extends Authenticator> A getAuthenticator
   (final Class<A> type)
   {
      // answers with this instance itself when it has the requested type
      if (type.isAssignableFrom(getClass()))
      {
         return type.cast(this);
      }
      return delegate().getAuthenticator(type);
   }
}
