package com.bridabex.notifycommenters.listener;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.mail.AddressException;
import com.bralatix.sdk.mail.MailConfigurationException;
import com.bralatix.sdk.mail.Message;
import com.bralatix.sdk.mail.MessagingException;
import com.bralatix.sdk.mail.SmtpMessage;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;

import com.bralatix.notifysubscribers.listener.Recipient;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.MimeUtility;

import tsi.admin.ServerAdmin;

/**
 * This class represents the content and intended sending procedure for a notification email. This class
 * is required to contain all the necessary information to perform the sending operation.
 */

public class Notification
{
   String subject;
   String content;
   TractionView view;
   Configuration config;
   
   /**
    * Creates a new notification object.
    * @param view The SDK view instance on which the event was triggered.
    * @param subject the notification subject line.
    * @param content the content of the notification.
    */
   public Notification(TractionView view, String subject, String content)
   {
      this.view = view;
      try {
         // Encodes non-ASCII subjects as an RFC 2047 word; on failure the raw subject is kept.
         subject = MimeUtility.encodeText(subject, "utf-8", null);
      }
      catch (UnsupportedEncodingException uee) {
         uee.printStackTrace(Debug.log);
      }
      this.subject = subject;
      this.content = content;
      this.config = view.getContext().getViewAssembly().getConfiguration();
   }

   /**
    * Send the notification to a single recipient.  Generally, the methods
    * <code>makeSubject</code> and <code>makeContent</code> will be called
    * for a single affected entry, then this method will be called for each
    * recipient in turn.
    *
    * @param recipient  The recipient of this message.
    * @throws MessagingException if email sending fails.
    */	
	public void notify(Recipient recipient) throws MessagingException {
	    // Set up email notification-sender dialogue
        SmtpMessage message;
        try {
            message = view.getContext().getSdkFactory().createAutomaticallyGeneratedSmtpMessage();
        }
        catch (MailConfigurationException mce) {
            // Mail setup problems are reported as configuration errors, so generate() logs them
            // instead of treating them as send failures.
            throw new ConfigurationException("Configuration Error: " + mce.getMessage());
        }
        
        // Get the email sender
        String sender = SimpleProperties.loadString(config, NotifyCommenters.MESSAGE_SENDER_PROPERTY, null);
        // Falls back to the server's digest sender when the listener configures none or only
        // whitespace.
        if (sender == null || sender.trim().equals("")) {            
            sender = ServerAdmin.getServerDataInterpreter().getDigestSender();
            if (sender != null && !sender.trim().equals("")) {
                // do nothing
            }
        }
        if (sender == null || sender.trim().equals("")) {            
            throw new ConfigurationException("Configuration Error: No sender specified" +
                    " in email notifier listener's configuration file, and no digest sender address was present to use instead.");
        }
        else {
            // Only the presence of an @ is checked here; full syntax is left to setFrom.
            if (sender.indexOf("@") == -1)
                throw new ConfigurationException("Configuration Error: Sender email address specified in email notifier listener's configuration file (``" + sender + "'') does not specify @domain.  (This address may come from the digest sender address, and not the email notifier configuration file.)");
            try {
                message.setFrom(sender);
            }
            catch (AddressException ae) {
                throw new ConfigurationException("Configuration Error: Sender email address specified in email notifier listener's configuration file (``" + ae.getAddress() + "'') is invalid. (This address may come from the digest sender address, and not the email notifier configuration file.)\nOriginal Message:" + "  " + ae.getMessage());
            }     
        }

        String to = recipient.getEmailAddress();
        // A recipient without an address fails the whole send with a configuration error rather
        // than being skipped silently.
        if (to == null || to.trim().equals("")) {
            // Cannot notify user with no email address.
            throw new ConfigurationException("Configuration Error: Cannot notify " + recipient + " of " + " event (" + view.getContext().getUrl().getEntry().toString() + ") -- no email address.");
        }
        String fullname = recipient.getName();
        if (fullname != null && !fullname.trim().equals("")) {
            try {
                // The display name is MIME-encoded so non-ASCII names survive in the header; if
                // encoding fails the bare address is used.
                to = MailUtil.makeFriendlyNameAddress(to, MimeUtility.encodeText(fullname, "utf-8", null));
            }
            catch (UnsupportedEncodingException uee) {
                uee.printStackTrace(Debug.log);
            }
        }
        try {
            message.addRecipient(to, Message.SupportedRecipientType.TO);
        }
        catch (AddressException ae) {
            throw new ConfigurationException("Configuration Error: Email address for " + recipient.getName() + " (``" + recipient.getEmailAddress() + "'') is invalid.\nOriginal Message:" + "  " + ae.getMessage());
        }
       
        message.setSubject(subject);
        message.setBodyHtml(content);
        message.send();
	}

}
