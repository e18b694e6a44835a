package com.bralatix.notifysubscribers.listener;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.ReclassificationIterator;
import com.bralatix.sdk.mail.Message;
import com.bralatix.sdk.mail.MessagingException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/*******************************************************************************
 * An email notifier uses SDL to make HTML to be sent via the Traction SDK's
 * mail support.  The recipient is the author of each entry affected by the
 * event.  Notification can be restricted by user and project lists in the
 * listener's configuration.
 */

public class NotifySubscribers extends TractionView {	
    ///////////////////////////////////////////////////////////////////////////
    // Constant values                                                       //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * This is the name of the email header that informs interested parties
     * of the new subscribers email
     */
    public static final String NOTIFICATION_EVENT_HEADER_NAME = 
	"X-Traction-Notification-Event";

    /**
     * This property specifies the user account to run this listener as. 
     * Currently, this must be an administrative user that may read any
     * entry in the journal.
     */
    public static final String RUN_AS_USER_PROPERTY = "user";

    /**
     * This is the name of the boolean user preference for whether the user
     * should be notified of the events that originate from that user
     * in entries of projects in which they participate.
     */
    public static final String EMAIL_NOTIFICATION_SELF_PREFERENCE_NAME = 
	"emailnotification_on_own_events";

    /**
     * This is the name of the boolean user preference for whether the user
     * should be notified of events that originate from other users in entries
     * of projects in which they participate.
     */
    public static final String EMAIL_NOTIFICATION_OTHERS_PREFERENCE_NAME = 
	"emailnotification_on_others_events";

    /**
     * This is the property name for the configuration property that lists
     * the users for which notification will be performed.
     */
    public static final String ALLOW_USERS_LIST_PROPERTY = 
	"users.allow";

    /**
     * This is the property name for the configuration property that lists
     * the users for which notification will not be performed.
     */
    public static final String DENY_USERS_LIST_PROPERTY = 
	"users.deny";

    /**
     * This is the property name for the configuration property that lists
     * the projects for which notification will be performed.
     */
    public static final String LISTEN_PROJECTS_LIST_PROPERTY = 
	"projects.listen";

    /**
     * This is the property name for the configuration property that lists
     * the projects for which notification will not be performed.
     */
    public static final String IGNORE_PROJECTS_LIST_PROPERTY = 
	"projects.ignore";

    /**
     * This is the property name for the configuration property that contains
     * an SDL expression that will be used as the body of the notification
     * in the mail.
     */
    public static final String MESSAGE_BODY_SDL_TEMPLATE_PROPERTY = 
	"sdltemplate";

    /**
     * This is the property name for the configuration property that contains
     * the sender for the mail notification.
     */
    public static final String MESSAGE_SENDER_PROPERTY = 
	"sender";


    /**
     * This is the event type value for the post event.
     */
    public static final String POST_EVENT = "post";

    /**
     * This is the event type value for the edit event.
     */
    public static final String EDIT_EVENT = "edit";

    /**
     * This is the event type value for the reclassify event.
     */
    public static final String RECLASSIFY_EVENT = "reclassify";

    /**
     * This is the event type value for the email event.
     */
    public static final String EMAIL_EVENT = "email";

    /**
     * This is the event type value for the erase event.
     */
    public static final String ERASE_EVENT = "erase";

    /**
     * This is the name of the global variable that contains the event type 
     * that resulted in the notification.  It'll be one one of POST_EVENT, 
     * EDIT_EVENT, RECLASSIFY_EVENT, EMAIL_EVENT, and ERASE_EVENT.
     */
    public static final String EVENT_TYPE_SDL_VARIABLE_NAME =
	"event";

    /**
     * This is the name of the global variable that contains the title of 
     * email message [suitable for inclusion in the HTML title element].
     */
    public static final String HTML_TITLE_SDL_VARIABLE_NAME =
	"html_title";
	
    /**
     * This is the name of the global variable that contains the URL of the 
     * entry that is the focus of the email when the message is a comment.
     * This is intended to accompany the AFFECTED_ENTRIES_MESSAGE_SDL_VARIABLE
     * in the messages generated by much of the code in this class.
     *
     * ****TBD: Make this into a list in the style of
     * RECLASSIFIED_ENTRIES_SDL_LIST_VARIABLE_NAME.
     * WE SHOULD MAKE A CONSISTENT DESIGN FOR SDL VARIABLES.
     */
    public static final String AFFECTED_ENTRIES_MESSAGE_SDL_VARIABLE_NAME =
	"affected_entries_list";

    /**
     * This is the name of the global variable that contains the comma-separated
     * list of the links to the entries that were reclassified for the post
     * event or have both labels that were changed or the entries that were
     * target by the reclassification for the edit event. The label information
     * in this list will be empty for the post event.
     */
    public static final String RECLASSIFIED_ENTRIES_SDL_LIST_VARIABLE_NAME =
	"reclassified_ids";

    /**
     * This is the name of the global variable that contains a list of the 
     * URLs of the target entries that were reclassified for the post or edit 
     * event.
     *
     * Each item's local-name is the event type which resulted in this
     * entry being in the list.  The event type will be one of post, or edit.
     *
     * Each item's content is the TractionID of the entry.  The URL must be
     * built by the SDL developer and is ordinarily done by providing a template
     * containing a smiley [}{] followed by the TractionID.  For example, one
     * could use {http://wiki.example/blog/page/}{.
     */
    public static final String RECLASSIFIED_ITEMS_SDL_LIST_VARIABLE_NAME =
	"reclassified_items";


    /**
     * This is the name of the global variable that contains a list of the 
     * added and removed labels. Each pair has a value that consists of a plus
     * and/or minus symbol followed by the labelname; either the plus, the minus
     * or both.
     *
     * ****TBD: We need to split this into post and edit event lists. They 
     * cannot be shared, but they are shared.
     */
    public static final String LABEL_CHANGES_SDL_LIST_VARIABLE_NAME =
	"label_changes";

    /**
     * In cases where we have a comma-separated list we need to have a way to 
     * represent the end of one value and also that value's beginning and for 
     * that value to be different from a comma elsewhere in the list.
     * 
     * This is the literal representation of a comma or the encoding for a 
     * comma that the SDL developer can use to examine the lists intelligently.
     */
    public static final String COMMA_SEPARATED_LIST_COMMA_LITERAL = "&#x2c;";


    /**
     * This is the prefix that alerts the SDL developer that the current item in
     * the label_changes variable is a label that was removed.
     */
    public static final String REMOVED_LABEL_PREFIX = "-";

    /**
     * This is the prefix that alerts the SDL developer that the current item in
     * the label_changes variable is a label that was added.
     */
    public static final String ADDED_LABEL_PREFIX = "+";


    public static final String THREADED_MESSAGE_SUBJECT_PREFIX = "re:";
    
    protected String event;
    
    protected Entry entry;
    protected Entry scopeentry;

    protected Message message;
    protected ReclassificationIterator recats;

    protected String recipient;

    ///////////////////////////////////////////////////////////////////////////
    // Methods                                                               //
    ///////////////////////////////////////////////////////////////////////////
        
    /**
     * Constructs a view object.
     */
    public NotifySubscribers(ViewAssembly assembly) {
	super(assembly);
    }

    /**
     * Returns true to skip. Lists are pipe-delimited, and a name is matched only as |name|, so
     * each list needs leading and trailing pipes. Example: "|alice|bob|" matches bob but not bo.
     */
    protected boolean skipNotification() {
	String username;

	try {
	    username = context.getUser().getName();
	}
	catch (Exception e) {
	    username = "unknown";
	}
	
	// The URL entry's id supplies the project checked against the listen and ignore lists.
	TractionId id = context.getUrl().getEntry();
  
      	String allowusers = 
	    SimpleProperties.loadString(config, ALLOW_USERS_LIST_PROPERTY, null);
	// The allow list is checked before the deny list; when no allow list is set, every user passes
	// this check.
	if (allowusers != null && allowusers.indexOf("|" + username + "|") < 0) {
	    Debug.event.println("[" + getListenerName() + "] Skipping ", event,  
				" notification for entry ",  
				id.toString(),
				" for user \"", username,  
				"\" because that user is not on the allow list."); 
	    return true;
	}

 	String denyusers =  
	    SimpleProperties.loadString(config,  DENY_USERS_LIST_PROPERTY, null); 
	if (denyusers != null && denyusers.indexOf("|" + username + "|") > -1) { 
	    Debug.event.println("[" + getListenerName() + "] Skipping ", event,  
				" notification for entry ",  
				id.toString(),
				" for user \"", username,  
				"\" because that user is on the deny list."); 
	    return true; 
	}
	
       	// Project names are matched the same pipe-delimited way as user names.
       	String project = id.getProject().getName();
 	  
	String updateprojects
	    = SimpleProperties.loadString(config, LISTEN_PROJECTS_LIST_PROPERTY, null);
	if (updateprojects != null  
	    && updateprojects.indexOf("|" + project + "|") < 0) {
	    Debug.event.println("[" + getListenerName() + "] Skipping ", event,  
				" notification for entry ",  
				id.toString(),
				" because its project is not on the listen list."); 
	    return true;
	}

	String skipprojects = 
	    SimpleProperties.loadString(config,  IGNORE_PROJECTS_LIST_PROPERTY, null);
	if (skipprojects != null  
	    && skipprojects.indexOf("|" + project + "|") > -1) {
	    Debug.event.println("[" + getListenerName() + "] Skipping ", event,  
				" notification for entry ",  
				id.toString(),
				" because its project is on the ignore list."); 
	    return true;
	}
	
	Debug.event.println("[" + getListenerName() + "] Notification will proceed (event=", event,
			    "; entry=",
			    context.getUrl().getEntry().toString(),
			    "; recipient=\"", username, "\").");
	
	return false;
    }

    /**
     * Entry point for the view.
     */
    public void generate()  {
	// Kept outside the try so the authentication message can name the run-as user.
	String runasuser = "";

	try {	    
	    // A missing or blank user property ends the run with a logged configuration error before
	    // any filtering happens.
	    runasuser = 
		ConfiguredElement.getRequiredNonBlankProperty(config, RUN_AS_USER_PROPERTY);

	    if (!skipNotification()) {

		Event e = EventFactory.getEvent(this);

		if (e != null) {	    	    
                                          
		    Entry [] affected = e.getAffectedEntries();

		    // Entries may be null for unreadable or skipped items, and those produce no mail.
		    for (int i = 0; i < affected.length; ++i) {
			if (affected[i] != null) {
			    // The notification is built once per entry and shared across all of that entry's
			    // recipients.
			    Notification notification = e.constructNotification(affected[i]);
				
			    Recipient [] recipients = e.getRecipients(affected[i]);

			    for (int j = 0; j < recipients.length; ++j) {
				// Authors that are neither visitors nor active have no recipient
				if (recipients[j] == null) {
				    continue;
				}
				try {
				    // A send failure is logged and the loop moves on to the next recipient;
				    // configuration errors abort the whole run.
				    notification.notify(recipients[j]);
				    Debug.log.println("[NotifySubscribers] Notified " +  
						      recipients[j] + " of " +  
						      affected[i]);
				}
				catch (MessagingException m) {
				    Debug.log.println("[NotifySubscribers] send failed."); 
				    m.printStackTrace(Debug.log); 
				}
			    }
			}
		    }		    
		}
	    }	
	}
	catch (ConfigurationException ce) {
	    Debug.event.println("[NotifySubscribers] ", ce.getMessage());
	}
	catch (AuthenticationException xcp) {
	    Debug.event.println(xcp.getMessage());
	    Debug.event.println("[NotifySubscribers] This listener is running as user ``",
				runasuser, "'', but that user can't read the entry.");
	    Debug.event.println("[NotifySubscribers] Please change the value of the user property ",
				"in the listener's .properties file.");
	}
	catch(EntryOutOfRangeException xcp) {
 	    // swallow; just log the message
	    Debug.event.println(xcp.getMessage());
	}
	catch (Exception e) {
	    // Special case -- we don't know what the user is getting
	    // the event for.  So make a short message.
	    
	    
	    String min_context = "";

	    // The context is built step by step, so if a later lookup throws, the parts already
	    // gathered are still logged.
	    try {
		min_context = "(";
		min_context += "event=" + event; 
		min_context += "; recipient=``" + context.getUser().getName();
		min_context += "; entry=" + context.getUrl().getEntry().toString() + ")";
	    }
	    catch(Exception other) {
		// A bare "(" means nothing was gathered; otherwise the bracket is closed on the partial
		// text.
		if (min_context.equals("(")) {
		    min_context = "(no context available)";
		}
		else {
		    // Finish the bracket;
		    min_context += ")";
		}
	    }

	    // Place the generic message on one line.
	    Debug.log.println("[NotifySubscribers] Unexpected error in NotifySubscribers " + 
				min_context +
			      ":  " + e.getMessage());
	    // Follow with the gory details
	    e.printStackTrace(Debug.log);
	}
    }

    public int getVolumeIndex() {
	return 0;
    }

    protected void setupMessage() throws ConfigurationException,
    IOException, UnsupportedEncodingException {
    }

    protected String getListenerName() {
	return config.getName();
    }
}
