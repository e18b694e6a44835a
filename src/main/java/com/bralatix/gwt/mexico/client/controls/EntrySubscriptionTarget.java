package com.bralatix.gwt.mexico.client.controls;

import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.bralatix.gwt.traction.client.LabelName;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.Subscription;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.rpc.SubscribeServiceAsync;

import java.util.ArrayList;

/**
 * A single entry thread and its labels.
 **/

public class EntrySubscriptionTarget extends SubscriptionTarget<EntryDialog> {

	public String	fqid;			// Fully Qualified Entry Id for thread.
	public String	rootfqid;
	public String 	delim;
	public String	path;

	public String 	watchText;		// Overridden text for link to watch.
	public String 	watchedText;		// Overridden text for link when being watched.
	public String	commentSubLabelText;
	private static String	defaultCommentSubLabelText;	// Comments label text of a newly created dialog.

	public ArrayList<String>	    tagids = new ArrayList<String>();
	public ArrayList<LabelName> 	   labels = new ArrayList<LabelName>();

	public EntrySubscriptionTarget(Options data) {
		// Passes 1 as this target's subscription type code, the entry type.
		super(data, 1);

		fqid     = data.getString("fqid");
		rootfqid = data.getString("rootfqid");

		username = data.getString("username");
		userid   = data.getString("userid");

		projname = data.getString("projname");
		projid   = data.getString("projid");

		path     = data.getString("path");
		delim    = data.getString("delim");

		watchText   = data.getString("entryWatchText",   i18n.core.subscriptions_manager_watch_entry_link_text());
		watchedText = data.getString("entryWatchedText", i18n.core.subscriptions_manager_watching_entry_message());

		commentSubLabelText   = data.getString("commentSubLabelText", null );
		
		JSONArray a = data.getArray("labels");

		// A missing labels array leaves both lists empty; elements that are not JSON objects are
		// skipped.
		if (a != null) {
			for (int i = 0; i < a.size(); ++i) {
				JSONObject o = a.get(i).isObject();
				if (o == null) {
					continue;
				}
				Options cur = new Options(o);
				String name = cur.getString("name");
				String id   = cur.getString("id");

				labels.add(new LabelName(name, id));
				// tagids stays parallel to labels, one id for each label added.
				tagids.add(id);
			}
		}
		// With no root, the entry is treated as its own thread root, so thread subscriptions use
		// fqid.
		if (rootfqid == null || rootfqid.length() == 0) {
			rootfqid = fqid;
		}
	}

	//- ABSTRACT METHODS

	/**
	 * Unique identifier for subscription.
	 **/

	@Override
	public String getSubject() {
		return fqid;
	}

	/**
	 * Human readable name for display.
	 **/

	@Override
	public String getSubjectName() {
		// No separate display name exists, so the id doubles as the name.
		return fqid;
	}

	/**
	 * Access cached subscriptions.
	 **/ 

	@Override
	public ArrayList<Subscription> getCachedSubscriptions(SubscriptionCache cache) {
		return cache.fqid2subs.get(fqid);
	}

	@Override
	public void setCachedSubscriptions(SubscriptionCache cache, ArrayList<Subscription> subs) {
		cache.fqid2subs.put(fqid, subs);
	}

	/**
	 * Launch subscription request call.
	 **/

	@Override
	public void getSubscriptions(SubscribeServiceAsync service, SubscriptionCallback<ArrayList<Subscription>> callback) {
		service.getEntrySubscriptions(fqid, rootfqid, userid, projid, tagids, path, callback);
	}
	
	/** 
	 * Direct selection of subscription subtype.
	 **/	

	@Override
	public boolean isSubscriptionOffered(int type) {
		switch (type) {
		case 1 /*entry*/:   	return true;
		case 3 /*project*/: 	return true;

		// The user type is offered when either the id or the name is known.
		case 2 /*user*/:	return (userid != null || username != null);
		case 5 /*tags*/:   	return (!tagids.isEmpty());

		default: break;
		}
		return false;
	}
	
	/**
	 * UI to display subscriptions.
	 **/

	@Override
	public EntryDialog getDialog(SubscriptionCache cache, ValueChangeHandler<Integer> r) {
		// One dialog is cached and reused; the change handler is attached only on first creation,
		// so a later handler r is ignored.
		if (cache.entrydialog == null) {
			cache.entrydialog = new EntryDialog();
			cache.entrydialog.addValueChangeHandler(r);
			defaultCommentSubLabelText = cache.entrydialog.entryControls.comments.getHTML();
		}
		// The comments label shows the supplied text, or the dialog's original text when none is
		// supplied.
		if (null != commentSubLabelText) {
			cache.entrydialog.entryControls.comments.setHTML(commentSubLabelText);
		} else {
			cache.entrydialog.entryControls.comments.setHTML(defaultCommentSubLabelText);
		}
		return cache.entrydialog;
	}

	@Override
	public String getEntryWatchText() {
		return watchText;
	}

	@Override
	public String getEntryWatchedText() {
		return watchedText;
	}
}
