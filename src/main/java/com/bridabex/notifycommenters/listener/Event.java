package com.bridabex.notifycommenters.listener;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;

import com.bralatix.notifysubscribers.listener.Recipient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Base event object: determines the affected entries, the recipients and the
 * notification content for an event.
 */
public class Event {
	protected TractionView view;
	protected Entry trigger;
    protected Configuration config;  
    protected Tag root;
    protected Scope scope;
    
    /**
	 * Creates a new event object.
	 * @param trigger  The entry modification that triggered the notification listener.
	 * @param view  The SDK view instance on which the event was triggered.
	 */ 
    public Event(Entry trigger, TractionView view) {
    	this.trigger = trigger;
        this.view = view;
		// Read once at construction; the configuration is reused by setupSDL for every affected
		// entry.
		this.config = view.getContext().getViewAssembly().getConfiguration();
    }
    
    /** 
     * Determines which entries were affected by this modification
     * @return  The list of entries affected by this modification.
     */
	public Entry[] getAffectedEntries() {
    	return new Entry[] {trigger};
    }
	/** 
     * Creates list of recipients of notification.
     * @return  The list of recipients for this event.
     */
    public Recipient[] getRecipients(Entry affected) {
    	User author = affected.getAuthor(); 
    	Recipient r = null;
    	// Visitors have no user account, so name and address come from the entry's author_name and
    	// author_email properties, which may be null.
    	if (author.isVisitor()) {
        	GetProperty props = affected.getProperties();
    		r = new Recipient(null, props.getProperty("author_name"), props.getProperty("author_email"));
    	}
    	else if (author.isActive()) {
    		// Only active registered authors are notified; the address is resolved in the entry's
    		// own context.
    		r = new Recipient(author, author.getDisplayName(), author.getPreferredEmail(affected.getContext()));
    	}
    	// An inactive author has no one to notify
    	if (r == null)
    		return new Recipient[0];
    	return  new Recipient[] { r };
    }

    /**
	 * Create a notification for this event.
	 * @param affected  The entry to use in the notification message.
	 * @return  The <code>Notification</code> to be sent to the listed recipients.
	 */
    public Notification constructNotification(Entry affected) {
    	// Subject and content are built once per affected entry and the same Notification is then
    	// sent to each recipient.
    	Notification n = new Notification(view, this.makeSubject(affected), this.makeContent(affected));
    	return n;
    }
    
    /**
     * Constructs a meaningful subject line for the notification. In this case, it is the title of the entry,
     * or, if the title cannot be read, "Article <i>&lt;tract_id&gt;</i>",
     * where <i>&lt;tract_id&gt;</i> is the Traction ID of the entry.
     * @return  The subject line for the notification.
     */
    public String makeSubject(Entry affected) {
        String subject;
        try {
           subject = affected.getTitle();
        }
        catch (Exception e) {
           subject = "Article " + affected.getTractionId();
        }
        return subject;
    } // end makeSubject(Entry)

    /**
     * Loads the configured SDL template and creates its root tag and scope.
     * @throws ConfigurationException if the template property is missing or names no template
     */
 
    protected void setupSDL() throws ConfigurationException {
        // A null default lets a missing property be told apart from a present one; an empty value
        // passes this check and fails at template creation.
        String sdltemplate = SimpleProperties.loadString(config, NotifyCommenters.MESSAGE_BODY_SDL_TEMPLATE_PROPERTY, null);
        if (sdltemplate == null) {
         	throw new ConfigurationException("Configuration Error: "
                                           + "Configuration '" 
                                           + config.getName() 
                                           + "' is missing the property " 
                                           + NotifyCommenters.MESSAGE_BODY_SDL_TEMPLATE_PROPERTY
                                           + ".");
        }
        Debug.event.println("[NotifyCommenters] Using SDL template ", sdltemplate);
        SdlFactory sdl = view.getContext().getSdlFactory();
        CompiledTemplate template = sdl.getCompiledTemplate(sdltemplate);  
        if (template == null) {
        	throw new ConfigurationException("Configuration Error: Configuration '" 
                                           + config.getName() 
                                           + "' property " 
                                           + NotifyCommenters.MESSAGE_BODY_SDL_TEMPLATE_PROPERTY
                                           + " refers to non-existant template '" 
                                           + sdltemplate
                                           + "'.");
        }
        // Root and scope are rebuilt on every call, so variables set for one affected entry do not
        // carry over to the next.
        root = template.getRoot();
        scope = sdl.createScope(template, view.getContext(), root);
    }
	
    protected String evalSDL() {
        try {
        	// With event debugging on, the template is evaluated an extra time straight to the
        	// context output; this copy is only for inspection and its IO errors are ignored.
        	if (Debug.event.enabled())
        		root.eval(scope, view.getContext().getOutputStream());
        } 
        catch (IOException ioe) {
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // IO errors here fail the content generation, so no notification carries partial or
            // empty content.
            root.eval(scope, view.getContext().getSdkFactory().createOutputStream(baos));
        } 
        catch (IOException ioe) { 
            throw new RuntimeException("[NotifyCommenters] Failed to evaluate SDL template", ioe);
        }
    	String output;
        try {
			// Decodes with the SDK's internal encoding to match the output stream; the platform
			// default is used only if that encoding is unsupported.
			output = baos.toString(Encoding.getInternalEncoding());
		} 
        catch (UnsupportedEncodingException e) {
        	output = baos.toString();
		}
        return output;
    }
	/**
	 * Customize the SDL variable scope prior to generation of an entry for an
	 * affected user.
	 *
	 * @param affected  The entry of the article to be generated
	 */
	protected void customizeScope(Entry affected) {
		// Subclasses may override the current entry after calling this; the trigger and affected
		// IDs stay available as globals either way.
		scope.setCurrentEntry(trigger);
		scope.setGlobalVariable("trigger", trigger.getTractionId());
		scope.setGlobalVariable("affected", affected.getTractionId());
	}
	
    /**
     * Generates the notification message for a single affected entry.
	 * @param affected  The entry to use in the notification message.
	 * @return  The <code>String</code> containing the message to send as <code>entry</code>'s
     *          notification.
     */
	public String makeContent(Entry affected) {
        // Order matters: the scope must exist before it is customized, and customized before
        // evaluation.
        setupSDL();
		customizeScope(affected);
        return evalSDL();
	}
}
