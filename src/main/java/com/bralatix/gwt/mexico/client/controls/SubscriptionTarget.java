package com.bralatix.gwt.mexico.client.controls;

import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.ui.UIObject;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.Subscription;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.rpc.SubscribeServiceAsync;

import java.util.ArrayList;

/**
 * encapsulates all the data associated with one "subscription target"
 * (e.g. an entry, a label, a project, or a file)
 */
public abstract class SubscriptionTarget<D extends SubscriptionDialog>	{
	public String className = null;
	public int type;
	// these should be IDs...
	public String userid = null;
	public String projid = null;
	// these should be labels...
	public String username = null;
	public String projname = null;

	
	/** this is a factory method to build the next sublcass from the Options data */
	public static final SubscriptionTarget create(Options options)	{
		// A missing "type" defaults to 1 (entry). Types 4 and 6 have no target here, so unknown
		// types return null.
		int type = (int)options.getNumber("type",1.0);
		switch(type)	{
		case 1: // entry
			return new EntrySubscriptionTarget(options);
		case 2: // user
			return new UserSubscriptionTarget(options);
		case 3: // project
			return new ProjectSubscriptionTarget(options);
		case 5: // label
			return new TagSubscriptionTarget(options);
		case 7: // file container
			return new FileSubscriptionTarget(options);
		}
		// catch-all: this should never happen....
		return null;
	}
	
	/** called from each of the possible underlying subclasses */
	public SubscriptionTarget(Options options, int type)	{
		// className may be null, in which case addStyleNameTo does nothing.
		this.className = options.getString("className");
		this.type = type;
	}
		
	public void addStyleNameTo(UIObject object)	{
		if (className!=null) object.addStyleName(className);
	}
	public String debug() { return className; }
	
	/** note: the following abstract functions are implemented in subclasses */
	public abstract String getSubject();
	public abstract String getSubjectName();

	/** run the given GWT-RPC call to retreive all the subscriptions on the given subject. */
	public abstract void getSubscriptions(SubscribeServiceAsync service, SubscriptionCallback<ArrayList<Subscription>> callback); 

	public abstract ArrayList<Subscription> getCachedSubscriptions(SubscriptionCache cache);	
	public abstract void setCachedSubscriptions(SubscriptionCache cache, ArrayList<Subscription> subs);
	
	public abstract boolean isSubscriptionOffered(int subtype);
	
	/** return the appropriate dialog subclass */
	public abstract D getDialog(SubscriptionCache cache, ValueChangeHandler<Integer> valueChangeHandler);
	
	/** return the text with "watch this entry" text. note that this can be suppressed in subclasses */
	public String getEntryWatchText()	{
		return i18n.core.subscriptions_manager_watch_entry_link_text();
	}
	
	/** return the text with "watching this entry" text. */
	public String getEntryWatchedText()	{
		return i18n.core.subscriptions_manager_watching_entry_message();
	}

	
}
