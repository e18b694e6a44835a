/*
 * Describes a project as a subscription target. The id read from the options is the subject used
 * for caching, fetching and writing subscriptions, while the name is only displayed. Cached lists
 * are kept in the cache's projid2subs map, and one ProjectDialog is created lazily for each cache
 * and reused for every project.
 */
package com.bralatix.gwt.mexico.client.controls;

import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.Subscription;
import com.bralatix.gwt.traction.client.rpc.SubscribeServiceAsync;

import java.util.ArrayList;

/**
 * Subscription to a single project.
 **/

public class ProjectSubscriptionTarget extends SubscriptionTarget<ProjectDialog> {

	public ProjectSubscriptionTarget(Options data) {
		// 3 is the project subscription type, and the only type isSubscriptionOffered accepts.
		super(data, 3);
		projid   = data.getString("projid");
		projname = data.getString("projname");
	}

	//- ABSTRACT METHODS

	/**
	 * Unique identifier for subscription.
	 **/

	@Override
	public String getSubject() {
		// The id, not the name, keys the cache and the server request; ProjectDialog also builds
		// the attachment path from it.
		return projid;
	}

	/**
	 * Human readable name for display.
	 **/

	@Override
	public String getSubjectName() {
		// SingleDialog passes this name to the controls' update, so it is what the dialog shows.
		return projname;
	}

	/**
	 * Access cached subscriptions.
	 **/ 

	@Override
	public ArrayList<Subscription> getCachedSubscriptions(SubscriptionCache cache) {
		return cache.projid2subs.get(projid);
	}

	@Override
	public void setCachedSubscriptions(SubscriptionCache cache, ArrayList<Subscription> subs) {
		cache.projid2subs.put(projid, subs);
	}

	/**
	 * Launch subscription request call.
	 **/

	@Override
	public void getSubscriptions(SubscribeServiceAsync service, SubscriptionCallback callback) {
		service.getProjectSubscriptions(projid, callback);
	}
	
	/** 
	 * Direct selection of subscription subtype.
	 **/	

	@Override
	public boolean isSubscriptionOffered(int type) {
		return (type == 3); 
	}
	
	/**
	 * UI to display subscriptions.
	 **/

	@Override
	public ProjectDialog getDialog(SubscriptionCache cache, ValueChangeHandler<Integer> r) {
		// The value change handler is attached only when the dialog is first created, so the r
		// passed to later calls is not attached.
		if (cache.projectdialog == null) {
			cache.projectdialog = new ProjectDialog();
			cache.projectdialog.addValueChangeHandler(r);
		}
		return cache.projectdialog;
	}
}
