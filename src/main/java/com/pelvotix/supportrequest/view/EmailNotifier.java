/*
 * Listens for posted entries and emails the poster an acknowledgement whose text and HTML bodies
 * come from two SDL templates. entryPosted filters in order: it skips super users, entries outside
 * support request projects, and entries whose class is not pelvotix_supportrequest, writing a
 * debug line for each. A user with no preferred address gets a warning instead. The subject is
 * read from the entry's project settings, and getEvaluatedSdl renders each body with the entry and
 * its project in scope.
 */
package com.pelvotix.supportrequest.view;

import com.pelvotix.supportrequest.SupportRequestUtil;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.event.PostEvent;
import com.bralatix.sdk.event.SimpleEventListener;
import com.bralatix.sdk.mail.AddressException;
import com.bralatix.sdk.mail.Message;
import com.bralatix.sdk.mail.MessagingException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewAssembly;

/**
 * Post event listener that emails the posting user an acknowledgement of a new support request.
 *
 */
public final class EmailNotifier extends SimpleEventListener {

    public EmailNotifier(ViewAssembly assembly) { super(assembly); }

    @Override
    public final void entryPosted(PostEvent e) {
		if (SupportRequestUtil.isSuperUser(context)) {
    		Debug.event
			.println(
				"Skipping notification for this support request because ",
				context.getUser(), " is a support request 'super user'.");
    		return;
		}
    	
    	try {
    		// The entry is resolved through the user's default journal request, and its project
    		// drives both the enabled check and the subject setting.
    		Entry entry = e.getTarget(context.getDefaultJournalRequest());
    		Project entryProj = entry.getTractionId().getProject();

    		if (!SupportRequestUtil.isSupportRequestProject(context, entryProj)) {
        		Debug.event
				    .println(
					    "Skipping notification for this support request because ",
					    entryProj, " is not a support request space.");
        		return;
    		}

    		// Putting the literal first means a null class name takes the skip path instead of
    		// throwing.
    		if (!"pelvotix_supportrequest"
				    .equals(entry.getEntryClass().getName())) {
    			Debug.event
				    .println("Skipping notification for this support request because the entry is not a support request.");
    			return;
    		}

    		String preferredAddress = context.getPersonal().getPreferences().getPreferredEmail();
    		
    		// Without a recipient nothing can be sent, so the method returns before it builds any
    		// message.
    		if (preferredAddress == null) {
    			Debug.logWarning("Could not send a notification to the user " + context.getUser() + " because they have no preferred email address designated.");
    			return;
    		}

    		Message msg = context.getSdkFactory().createAutomaticallyGeneratedSmtpMessage();
    		String subject = SimpleProperties.loadString(entryProj.getSettings(), "pelvotix_supportrequest_notification_subject");
    		msg.setSubject(subject);
    		msg.setBodyText(getBodyText(entry));
    		msg.setBodyHtml(getBodyHtml(entry));

    		// Set the sender
    		msg.setFrom(context.getServer().getSettings().getDefaultEmailFrom());

    		// Set the recipient
    		msg.addRecipient(preferredAddress, Message.SupportedRecipientType.TO);

    		// Send the message
    		msg.send();
    	} catch (AddressException ae) {
    		// Both failure kinds are logged as warnings and not rethrown, so entryPosted always
    		// returns normally.
    		Debug.logWarning(Debug.event, ae, "Unable to add from/recipient for email notification");
    	} catch (MessagingException me) {
    		Debug.logWarning(Debug.event, me,"Unexpected problem sending email notification");
    	}
    }
    
    private final String getBodyText(Entry entry) {
    	return getEvaluatedSdl(entry, "text");
    }

    private final String getBodyHtml(Entry entry) {
    	String html = getEvaluatedSdl(entry, "html");
    	
    	// Echo the HTML to the context writer when event debugging is on
    	if (Debug.event.enabled()) {
    		context.getWriter().print(html);
    	}
    	
    	return html;
    }

    private final String getEvaluatedSdl(Entry entry, String version) {
    	// For example, version "html" gives com.pelvotix.supportrequest.sdl.notifier#html.
    	String templateSpec = "com.pelvotix.supportrequest.sdl.notifier#" + version;
	    SdlEvaluator processor = context.getSdlFactory().createSdlEvaluator(context, templateSpec);
	    
	    // If the template cannot be resolved, the method returns an empty body instead of null, so
	    // the message is still built and sent.
	    if (processor.isValid()) {
	    	processor.getScope().setCurrentEntry(entry);
	    	processor.getScope().setCurrentProject(entry.getTractionId().getProject());

	    	return processor.eval();
	    } else {
	    	Debug.logWarning(
	    		"Unable to create " + version + " version of email notification for " +
	    		context.getUser() + " to acknowledge creation of support request " +
	    		entry.getTractionId() + ": cannot resolve " + templateSpec
			);

	    	return "";
	    }
    }
}
