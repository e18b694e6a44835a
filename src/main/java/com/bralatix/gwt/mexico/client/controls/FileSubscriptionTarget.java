package com.bralatix.gwt.mexico.client.controls;

import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.Subscription;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.rpc.SubscribeServiceAsync;

import java.util.ArrayList;

/**
 * Subscription to either a single file or complete folder
 **/

public class FileSubscriptionTarget extends SubscriptionTarget<FileDialog> {

	public String	path = null;		// File or folder path.

	public FileSubscriptionTarget(Options data) {
		// Passes 7 as this target's subscription type code, the file type.
		super(data, 7);
		path     = data.getString("path");
		// The project name is read from the key "proj", not "projname".
		projname = data.getString("proj");
	}
	
	//- ABSTRACT METHODS

	/**
	 * Unique identifier for subscription.
	 **/

	@Override
	public String getSubject() {
		return path;
	}

	/**
	 * Human readable name for display.
	 **/

	@Override
	public String getSubjectName() {
		return path;
	}

	/**
	 * Access cached subscriptions.
	 **/ 

	@Override
	public ArrayList<Subscription> getCachedSubscriptions(SubscriptionCache cache) {
		return cache.filepath2subs.get(path);
	}

	@Override
	public void setCachedSubscriptions(SubscriptionCache cache, ArrayList<Subscription> subs) {
		cache.filepath2subs.put(path, subs);
	}

	/**
	 * Launch subscription request call.
	 **/

	@Override
	public void getSubscriptions(SubscribeServiceAsync service, SubscriptionCallback callback) {
		service.getFileSubscriptions(path, callback);
	}
	
	/** 
	 * Direct selection of subscription subtype.
	 **/	

	@Override
	public boolean isSubscriptionOffered(int type) {
		// Only type 7, the file subscription, is offered for this target.
		return (type == 7);
	}
	
	/**
	 * UI to display subscriptions.
	 **/

	@Override
	public FileDialog getDialog(SubscriptionCache cache, ValueChangeHandler<Integer> r) {
		if (cache.filedialog == null) {
			// One file dialog is cached and reused; the change handler is attached only on first
			// creation.
			cache.filedialog = new FileDialog(7, i18n.core.subscriptions_dialog_settings_heading_file());
			cache.filedialog.addValueChangeHandler(r);
		}
		return cache.filedialog;
	}
}
