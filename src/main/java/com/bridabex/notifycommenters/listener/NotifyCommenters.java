package com.bridabex.notifycommenters.listener;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.iter.ReclassificationIterator;
import com.bralatix.sdk.mail.Message;
import com.bralatix.sdk.mail.MessagingException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import com.bralatix.notifysubscribers.listener.Recipient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Emails the authors of comments affected by an event.
 */
public class NotifyCommenters extends TractionView {

    /**
     * The header name indicating which notification event triggered the email.
     */
    public static final String NOTIFICATION_EVENT_HEADER_NAME = "X-Traction-Notification-Event";

    /**
     * A required property, specifying the user under whose authority all
     * proxy/internal journal non-writing transactions will occur.
     */
    public static final String RUN_AS_USER_PROPERTY = "user";

    /**
     * Name of the user preference for whether a user wants notification of his
     * own events
     */
    public static final String EMAIL_NOTIFICATION_SELF_PREFERENCE_NAME = "emailnotification_on_own_events";

    /**
     * Name of the user preference for whether a user wants notification of
     * events made by others
     */
    public static final String EMAIL_NOTIFICATION_OTHERS_PREFERENCE_NAME = "emailnotification_on_others_events";

    /**
     * List of users whose events this listener will notify for.  Comma-separated. Optional property.
     */
    public static final String ALLOW_USERS_LIST_PROPERTY = "users.allow";

    /**
     * List of users whose events this listener will not notify for.  Comma-separated. Optional property.
     */
    public static final String DENY_USERS_LIST_PROPERTY = "users.deny";

    /**
     * List of projects whose events this listener will notify for.  Comma-separated. Optional property.
     */
    public static final String LISTEN_PROJECTS_LIST_PROPERTY = "projects.listen";

    /**
     * List of projects whose events this listener will not notify for.  Comma-separated. Optional property.
     */
    public static final String IGNORE_PROJECTS_LIST_PROPERTY = "projects.ignore";

    /**
     * Name of the SDL template property for email notification messages
     */
    public static final String MESSAGE_BODY_SDL_TEMPLATE_PROPERTY = "sdltemplate";

    /**
     * Name of the property for email address for sender of email notification messages
     */
    public static final String MESSAGE_SENDER_PROPERTY = "sender";

    /**
     * Names of the event types
     */
    public static final String POST_EVENT = "post";
    public static final String EDIT_EVENT = "edit";
    public static final String RECLASSIFY_EVENT = "reclassify";
    public static final String EMAIL_EVENT = "email";
    public static final String ERASE_EVENT = "erase";

    // SDK SDL attribute names
    /**
     * Name of variable to contain the event type in SDL templates
     */
    public static final String EVENT_TYPE_SDL_VARIABLE_NAME = "event";

    /**
     * Name of variable to contain the html title in SDL templates
     */
    public static final String HTML_TITLE_SDL_VARIABLE_NAME = "html_title";

    /**
     * Name of variable to contain the list of the affected entries, as a comma separated list, in SDL templates
     */
    public static final String AFFECTED_ENTRIES_MESSAGE_SDL_VARIABLE_NAME = "affected_entries_list";

    /**
     * Name of variable to contain the list of reclassified entries in SDL templates
     */
    public static final String RECLASSIFIED_ENTRIES_SDL_LIST_VARIABLE_NAME = "reclassified_ids";

    /**
     * Name of variable to contain the list of the reclassified item names in SDL templates
     */
    public static final String RECLASSIFIED_ITEMS_SDL_LIST_VARIABLE_NAME = "reclassified_items";

    /**
     * Name of variable to contain the list of the label changes in SDL templates
     */
    public static final String LABEL_CHANGES_SDL_LIST_VARIABLE_NAME = "label_changes";

    /**
     * The comma literal, for use in constructing comma-separated lists.
     */
    public static final String COMMA_SEPARATED_LIST_COMMA_LITERAL = "&#x2c;";

    /**
     * The prefix attaching in front of the label names of removed labels.
     */
    public static final String REMOVED_LABEL_PREFIX = "-";

    /**
     * The prefix attaching in front of the label names of added labels.
     */
    public static final String ADDED_LABEL_PREFIX = "+";

    /**
     * The prefix to attach to the subject of response messages, so they can get
     * threaded properly in mail readers.
     */
    public static final String THREADED_MESSAGE_SUBJECT_PREFIX = "re:";

    protected String event;

    protected Configuration config;

    protected Entry entry;

    protected Entry scopeentry;
    
    protected Message message;
    
    protected ReclassificationIterator recats;
        
    protected String recipient; 

    public NotifyCommenters(ViewAssembly assembly) {
        super(assembly);
    }

    /**
     * Determines the event triggering the listener, calls the proper event processing engine, then
     * emails the notifications to the authors of the affected comments.
     */
    public void generate() {
        Debug.event.println("[NotifyCommenters] invoked"); 
        // Logs a stack trace of who's invoking the notification listeners.
        new Throwable().printStackTrace(Debug.event);
        // Kept outside the try so the authentication handler can name the configured user in its
        // log message.
        String runasuser = "";
        try {
            config = context.getViewAssembly().getConfiguration();
            
            // Check whether we have a user parameter
            runasuser = SimpleProperties.loadString(config, RUN_AS_USER_PROPERTY, null);
            // Only absence is rejected; an empty value is accepted.
            if (runasuser == null)
                throw new ConfigurationException("Configuration Error: This listener"
                        + " requires a user property, but none is specified, or the property has no value.");

            Event e = EventFactory.getEvent(this);
            // A null event means nothing to handle, and the listener simply returns.
            if (e != null) {
            	Entry[] affected = e.getAffectedEntries();
            	for (int i = 0; i< affected.length; i++) {
            		// Event subclasses may leave null slots for entries that could not be read or
            		// were filtered out.
            		if (affected[i] == null) continue;
                    // Only comments are notified; their authors are the intended recipients.
                    if (!affected[i].isComment()){
                        continue;
                    }
            		Notification notification = e.constructNotification(affected[i]);
                	Recipient[] recipients = e.getRecipients(affected[i]);
                    for (int j = 0; j < recipients.length; j++) {
                        // Per-recipient send failures are logged and the loop continues, so one
                        // bad send does not stop the others; configuration errors abort the whole
                        // run.
                        try {
                            notification.notify(recipients[j]);
                            Debug.log.println("[NotifyCommenters] Notified "+recipients[j]+" of "+affected[i]);
                        }
                        catch (MessagingException m) {
                            Debug.log.println("[NotifyCommenters] send failed.");
                            m.printStackTrace(Debug.log);
                        }
                    }
                }
            }
        }
        catch (ConfigurationException ce) {
            Debug.event.println("[NotifyCommenters] ", ce.getMessage());
        }
        catch (AuthenticationException xcp) {
            Debug.event.println(xcp.getMessage());
            Debug.event.println("[NotifyCommenters] This listener is running as user ``", runasuser, "'', but that user can't read the entry.");
            Debug.event.println("[NotifyCommenters] Please change the value of the user property ", "in the listener's .properties file.");
        }
        catch (EntryOutOfRangeException xcp) {
            Debug.event.println(xcp.getMessage());
        }
        catch (Exception e) {
            // Builds the log context step by step; if a lookup throws, whatever was collected is
            // closed off, or a placeholder is used when nothing was.
            String min_context = "";
            try {
                min_context = "(";
                min_context += "event=" + event;
                min_context += "; recipient=``" + context.getUser().getName();
                min_context += "; entry=" + context.getUrl().getEntry().toString() + ")";
            }
            catch (Exception other) {
                if (min_context.equals("("))
                    min_context = "(no context available)";
                else
                    min_context += ")";
            }
            Debug.log.println("[NotifyCommenters] Unexpected error in NotifyCommenters " + min_context + ":  " + e.getMessage());
            e.printStackTrace(Debug.log);
         }
     }

    /**
     * Return the loading priority for this Listener object.  Return 0 for high priority (first to load) or numbers
     * larger than 0 to schedule this listener after others.
     * @return  The loading priority for this Listener object.
     */
    public int getVolumeIndex() {
        // 0 asks for this listener to load first.
        return 0;
    }
    /**
     * Set up the email message to be sent. The default implementation does nothing.
     */
    protected void setupMessage() throws ConfigurationException , IOException, UnsupportedEncodingException {
       
    }

}
