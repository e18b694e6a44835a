package com.bralatix.notifysubscribers.listener;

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

import java.io.UnsupportedEncodingException;

import javax.mail.internet.MimeUtility;

import tsi.admin.ServerAdmin;

public class Notification {	
    TractionView view;
    Configuration config;

    /**
     * The subject is MIME-encoded as UTF-8 for mail headers; if encoding fails, the raw subject is
     * kept.
     */
    public Notification(TractionView view, String subject, String content) {	
	this.view = view;
	
	try {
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
     * Every failure except sending is turned into a ConfigurationException; only
     * MessagingException from send reaches the caller's per-recipient handler.
     */
    public void notify(Recipient recipient) throws MessagingException {	
	SmtpMessage message;
	try {
	    message = view.getContext().getSdkFactory().createAutomaticallyGeneratedSmtpMessage();
	}
	catch (MailConfigurationException mce) {
	    throw new ConfigurationException("Configuration Error: " + mce.getMessage());
	}

	 // Try to find the sender in the configuration.
	String sender =
	    SimpleProperties.loadString(config, 
				  NotifySubscribers.MESSAGE_SENDER_PROPERTY, 
				  null);
	
	// If that sender isn't present or is empty, then use the sender off the
	// server's digest settings.
	if (sender == null || sender.trim().equals("")) {
	    // Falls back to the server's digest sender when the listener config gives none.
	    sender = ServerAdmin.getServerDataInterpreter().getDigestSender();
	    
	    if (sender == null ||
		sender.trim().equals("")) {
		// ****TBD: send warning to administrator
	    }
	}
	
	// Now, if sender is still null or empty, it's an error
	if (sender == null || sender.trim().equals("")){
	    throw new ConfigurationException("Configuration Error: No sender specified in email notifier listener's configuration file, and no digest sender address was present to use instead.");
	}	    
	// Check if sender is well-formed.  We need to detect the fully-qualified
	// bit.  The way we'll do that is to test if it has the @.  We don't
	// handle metadata encoding, so we're okay. In all the other cases, we'll
	// just throw a not-so-helpful message. ****TBD
	else if (sender.indexOf("@") == -1) {
	    throw new ConfigurationException("Configuration Error: Sender email address specified in email notifier listener's configuration file (``" + sender + "'') does not specify @domain.  (This address may come from the digest sender address, and not the email notifier configuration file.)");
	}
	else {
	    try {
		message.setFrom(sender);
	    }
	    catch (AddressException ae) {
		throw new ConfigurationException("Configuration Error: Sender email address specified in email notifier listener's configuration file (``" + ae.getAddress() + "'') is invalid. (This address may come from the digest sender address, and not the email notifier configuration file.)\nOriginal Message:  " + ae.getMessage());
	    }
	}

	String to = recipient.getEmailAddress();
	// A recipient with no address aborts the whole run through ConfigurationException, not just
	// this recipient.
	if (to == null || to.trim().equals("")) {
	    throw new ConfigurationException("Configuration Error: Cannot notify " + recipient + 
				   " of  event (" + 
				   view.getContext().getUrl().getEntry().toString() +
				   ") -- no email address.");
	}
    
	String fullname = recipient.getName();
	if (fullname != null && !fullname.trim().equals("")) {
	    try { 
		// Combines the MIME-encoded display name and the address into a friendly-name form; if
		// encoding fails, the bare address is used.
		to = MailUtil.makeFriendlyNameAddress(to, MimeUtility.encodeText(fullname, "utf-8", null));
	    }
	    catch (UnsupportedEncodingException uee) {
		uee.printStackTrace(Debug.log);
	    }
	}
    
	try {
	    message.addRecipient(to,  Message.SupportedRecipientType.TO);
	}
	catch (AddressException ae) {
	    throw new ConfigurationException("Configuration Error: Email address for " + recipient.getName() + 
				   " (``" + recipient.getEmailAddress() + "'') is invalid.\nOriginal Message:  " + ae.getMessage());
	}
    
	message.setSubject(subject);
	message.setBodyHtml(content);

	message.send();
    }

    String subject;
    String content;
}
