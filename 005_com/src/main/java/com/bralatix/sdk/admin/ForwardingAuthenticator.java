/*
 * A base authenticator that forwards every Authenticator call to the instance returned by
 * delegate(), which subclasses supply and which is called anew on each forwarded call. Subclasses
 * override individual methods to change behavior and inherit plain forwarding for the rest.
 * getAuthenticator() first checks whether this object itself has the requested type; only if not
 * does it ask the delegate. For example, a request for Authenticator.class always returns this,
 * because the class implements that interface, and never reaches the delegate.
 */
package com.bralatix.sdk.admin;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.TractionResponse;

import java.io.IOException;
import java.util.Set;

public abstract class ForwardingAuthenticator
   extends SimpleUserDirectoryComponent
   implements Authenticator
{
   protected abstract Authenticator delegate();
   
   @Override
   public boolean getAllowOwnerLogin()
   {
      return delegate().getAllowOwnerLogin();
   }

   @Override
   public boolean getAllowVisitorLogin()
   {
      return delegate().getAllowVisitorLogin();
   }

   @Override
   public void verifyLogin( final TractionRequest request, final TractionResponse response,
      final Login<?> login, final boolean clientCertificateRequired )
      throws UserDirectoryException
   {
      delegate().verifyLogin(request, response, login, clientCertificateRequired);
   }

   @Override
   public VerifiedExternalAuthenticationRedirect verifyExternalAuthenticationRedirect(
      final TractionRequest request, final TractionResponse response,
      final String requestedLoginMethod )
         throws IOException, UserDirectoryException,
            ExternalAuthenticationServiceLogoutRequestException
   {
      return delegate().verifyExternalAuthenticationRedirect( request, response, requestedLoginMethod );
   }

   @Override
   public Set<String> verifyExternalLogoutRequest(
      final TractionRequest request, final String requestedMethodName )
   {
      return delegate().verifyExternalLogoutRequest(request, requestedMethodName);
   }

   @Override
   public Iterable<? extends LoginMethod.PublishedDetails> getPublishedLoginMethods( final Context context )
   {
      return delegate().getPublishedLoginMethods( context );
   }

   @Override
   public LoginMethod onBeforeSendExternalAuthenticationRedirect( final Context context, final String methodName )
   {
      return delegate().onBeforeSendExternalAuthenticationRedirect( context, methodName );
   }

   @Override
   public <A extends Authenticator> A getAuthenticator( final Class<A> type )
   {
      if( type.isAssignableFrom( getClass() ) )
         return type.cast( this );
      return delegate().getAuthenticator( type );
   }
}
