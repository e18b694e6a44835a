/*
 * Builds and sends a login-related email for a user, leaving the subject, the bodies and the
 * follow-up action to subclasses. send fills the subject and then the text and HTML bodies from
 * getEmailMessageBody, using the same key URL parameter for both. It then lets modifyMessage
 * adjust the message, sends it, and finally calls onSent.
 */
package core.traction.sdk.util;

import com.bralatix.sdk.mail.MessagingException;
import com.bralatix.sdk.mail.SmtpMessage;

import core.traction.journal.atom.User_;

import tsi.sdk.Context_;

public abstract class 
   AbstractSpecialLoginMessage
{
   protected final Context_ ctx;

   protected final User_ user;

   protected final String sendToAddress;

   /**
    * Private, so subclasses can reach the message only through the modifyMessage hook during send.
    */
   private final SmtpMessage msg;

   protected 
      AbstractSpecialLoginMessage( Context_ ctx,
                                   User_ user,
                                   String sendToAddress,
                                   SmtpMessage msg )
   {
      this.ctx = ctx;
      this.user = user;
      this.sendToAddress = sendToAddress;
      this.msg = msg;
   }

   public final void
      send( String keyUrlParameter )
      throws
         MessagingException
   {
      msg.setSubject( this.getSubject() );
      msg.setBodyText( getEmailMessageBody( "text",
                                            keyUrlParameter ) );
      msg.setBodyHtml( getEmailMessageBody( "html",
                                            keyUrlParameter ) );
      // Runs after the subject and bodies are set, so an override can change or replace them
      // before sending.
      modifyMessage( msg );
      msg.send();
      // Runs only when msg.send() returns without a MessagingException, so onSent never runs for a
      // failed send.
      this.onSent();
   }

   protected abstract String
      getSubject();

   protected abstract String
      getEmailMessageBody( String emailType,
                           String keyUrlParameter );

   protected void 
      modifyMessage( SmtpMessage msg ) 
   {
      // do nothing by default
   }

   protected abstract void
      onSent();

}
