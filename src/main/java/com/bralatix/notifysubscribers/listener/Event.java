package com.bralatix.notifysubscribers.listener;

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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Base event for a post: the trigger itself is the affected entry and its author is the recipient.
 */
public class Event {	
    protected TractionView view;
    protected Entry trigger;
    protected Configuration config;
    protected Tag root;
    protected Scope scope;

    /** Constructs an Event encapsulation of the given trigger and view. */
    public Event(Entry trigger, TractionView view) {
	this.trigger = trigger;
	this.view = view;
	// The configuration is taken once at construction and read later when the template is located.
	this.config = view.getContext().getViewAssembly().getConfiguration();
    }

    /**
     * Returns an array of all entries affected by this event. This should be
     * overridden in all subclasses to get entries which might be non-null.
     */
    public Entry[] getAffectedEntries() {
	return new Entry[]{trigger};
    }

    /**
     * Gets the list of recipients for notification.  Each returned recipient
     * should be somehow associated with the given entry in which they are
     * interested.
     */
    public Recipient[] getRecipients(Entry affected) {
	// Returns a single-element array whose element is null when the author is neither a visitor
	// nor active; the caller skips nulls.
	User author = affected.getAuthor();
	
	Recipient r = null;

	if (author.isVisitor()) {
	    // If this is a visitor, get email info from properties.
	    GetProperty props = affected.getProperties();
	
	    // A visitor has no account, so the name and address come from the entry's own properties
	    // and may be null.
	    r = new Recipient(null, 
			      props.getProperty("author_name"), 
			      props.getProperty("author_email"));
	}
	else if (author.isActive()) {	    

	    // Otherwise, grab their email address from Traction.
	    r = new Recipient(author, 
			      author.getDisplayName(), 
			      author.getPreferredEmail(affected.getContext()));
	}

	return new Recipient [] { r };
    }

    /**
     * Builds the subject and the body once per affected entry; the same notification is then sent
     * to each recipient.
     */
    public Notification constructNotification(Entry affected) {	 		   	
	Notification n = new Notification(view,  makeSubject(affected),
						makeContent(affected));
	return n;
    }

    public String makeSubject(Entry affected) {	
	String subject;
	try {
	    subject = affected.getTitle();
	}
	catch (Exception e) {
	    subject = "Article " + affected.getTractionId();
	}
	
	return subject;
    }
    
    /**
     * Throws ConfigurationException when the template property is absent or names no compiled
     * template; root and scope are set only on success.
     */
    protected void setupSDL() throws ConfigurationException {
	// Read the SDL template name from the configuration
	String sdltemplate =
	    SimpleProperties.loadString(
					config, 
					NotifySubscribers.MESSAGE_BODY_SDL_TEMPLATE_PROPERTY, 
					null);
    
	if (sdltemplate == null) {
	    throw new ConfigurationException("Configuration Error: Configuration '" +
					       config.getName() + 
					       "' is missing the property " + 
					       NotifySubscribers.
					       MESSAGE_BODY_SDL_TEMPLATE_PROPERTY + 
					       ".");
	}
	    
	Debug.event.println("[NotifySubscribers] Using SDL template ",
			    sdltemplate);
	  
	SdlFactory sdl = view.getContext().getSdlFactory();
	
	CompiledTemplate template = sdl.getCompiledTemplate(sdltemplate);
	if (template == null) {
	    throw new ConfigurationException("Configuration Error: Configuration '" +
					       config.getName() + 
					       "' property " + 
					       NotifySubscribers.
					       MESSAGE_BODY_SDL_TEMPLATE_PROPERTY + 
					       " refers to non-existant template '" +
					       sdltemplate + "'.");
	}

	// Get the root element
	root = template.getRoot();
    
	// Create a new scope
	 scope = sdl.createScope(template, 
						view.getContext(), root);
    }

    /**
     * Needs setupSDL and customizeScope to have run first. An I/O failure of the mail body fails
     * the content generation, so no notification carries partial or empty content.
     */
    protected String evalSDL() {
	try {
	    // When event logging is on, the template is evaluated an extra time into the log stream,
	    // besides the evaluation used for the mail body.
	    if (Debug.event.enabled()) {
		// if logging is enabled, write the SDL there
		root.eval(scope, view.getContext().getOutputStream());
	    }
	}
	catch (IOException e) {}

	// create a string out of the generated SDL
	ByteArrayOutputStream baos = new ByteArrayOutputStream();

	try {
	    root.eval(scope, 
		      view.getContext().getSdkFactory().createOutputStream(baos));
	}
	catch (IOException e) {
	    throw new RuntimeException("[NotifySubscribers] Failed to evaluate SDL template", e);
	}

	String output;
	try {
	    // Decodes with the internal encoding so the text matches the bytes the output stream
	    // wrote; the platform default is only a fallback.
	    output = baos.toString(Encoding.getInternalEncoding());
	} catch (UnsupportedEncodingException e) {
	    output = baos.toString();
	}

	return output;
    }

    protected void customizeScope(Entry affected) {
	// Set the current entry to the trigger by default. Subclasses may
	// set it to something else.
	scope.setCurrentEntry(trigger);

	scope.setGlobalVariable("trigger", 
				trigger.getTractionId());
	scope.setGlobalVariable("affected", 
				affected.getTractionId());
    }

    /**
     * Each call compiles the scope again, so one entry's state cannot carry over into the next
     * entry's content.
     */
    public String makeContent(Entry affected) {
	// Find and prepare the SDL template
	setupSDL();

	customizeScope(affected);
	
	// Evaluate the SDL scope
	return evalSDL();
    }

}
