/*
 * Exception raised when follow-list changes fail. Each constructor passes its arguments to
 * AdminOperationException, and fromException converts any Throwable into this type.
 */
package com.bralatix.sdk.admin;

public class FollowListChangesException
   extends AdminOperationException
{
   private static final long serialVersionUID = 8157473164971841857L;

   public FollowListChangesException()
   {
   }

   public FollowListChangesException( final String message )
   {
      super( message );
   }

   public FollowListChangesException( final Throwable cause )
   {
      super( cause );
   }

   public FollowListChangesException( final String message, final Throwable cause )
   {
      super( message, cause );
   }

   public FollowListChangesException(
      final String message,
      final int flags )
   {
      super( message, flags );
   }

   public FollowListChangesException(
      final String message,
      final Throwable cause,
      final int flags )
   {
      // The message, cause and flags arguments are all passed on here.
      super( message, cause, flags );
   }

   /**
    * Walks the cause chain. It returns the first FollowListChangesException it finds; otherwise it
    * wraps the last cause in the chain. For example, a RuntimeException caused by an IOException
    * gives a new exception that wraps the IOException.
    */
   public static final FollowListChangesException fromException( final Throwable e )
   {
      if( e instanceof FollowListChangesException )
         return (FollowListChangesException)e;
      final Throwable other = e.getCause();
      if( other != null )
         return fromException( other );
      return new FollowListChangesException( e );
   }
}
