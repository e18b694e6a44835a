package com.bralatix.gwt.mexico.client.controls;

import com.bralatix.gwt.traction.client.Subscription;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the lazily built subscription dialogs plus per-subject subscription lists, keyed by fqid,
 * user id, project id, tag id or file path.
 */
public class SubscriptionCache {
	/**
	 * caches the contents of all of the subscription dialogs. Make sure to toss these objects
	 * whenever the set of subscriptions or the list of user-profiles might have changed.
	 */
	public EntryDialog entrydialog = null;
	public SingleDialog userdialog = null;
	public ProjectDialog projectdialog = null;
	public SingleDialog tagdialog = null;
	public FileDialog filedialog = null;

	/** this stores the current set of subscriptions */
	public HashMap<String,ArrayList<Subscription>> fqid2subs     = new HashMap<String,ArrayList<Subscription>>();
	public HashMap<String,ArrayList<Subscription>> userid2subs   = new HashMap<String,ArrayList<Subscription>>();
	public HashMap<String,ArrayList<Subscription>> projid2subs   = new HashMap<String,ArrayList<Subscription>>();
	public HashMap<String,ArrayList<Subscription>> tagid2subs    = new HashMap<String,ArrayList<Subscription>>();
	public HashMap<String,ArrayList<Subscription>> filepath2subs = new HashMap<String,ArrayList<Subscription>>();

	/**
	 * Dropping the dialog references forces each dialog to be rebuilt on next use; the
	 * subscription maps are left untouched.
	 */
	public void clearDialogs()	{
		entrydialog = null;
		userdialog = null;
		projectdialog = null;
		tagdialog = null;
		filedialog = null;
	}

	/**
	 * Empties every lookup map in place, so any code holding these map references sees the cleared
	 * state.
	 */
	public void clearSubscriptions()	{
		fqid2subs.clear();
		userid2subs.clear();
		projid2subs.clear();
		tagid2subs.clear();
		filepath2subs.clear();
	}

	/**
	 * Dialogs are cleared before subscriptions; both are needed whenever subscriptions or user
	 * profiles may have changed.
	 */
	public void clearAll()	{
		clearDialogs();
		clearSubscriptions();
	}
}
