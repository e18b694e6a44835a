package com.bralatix.gwt.forms.client.rpc;

import com.bralatix.gwt.traction.client.ViewContent;

import java.util.HashMap;

/**
 * Container class used to package a remote saved form's data for transport.
 * 
 */
public final class LoadDraftResult implements ViewContent {
	
	public HashMap<String, String> properties;
	public FormData formdata;
	
	public LoadDraftResult() {
	}
	
	/**
	 * The properties map is copied, so later changes by the caller do not reach this result; a
	 * null map throws NullPointerException.
	 */
	public LoadDraftResult(final HashMap<String, String> properties, final FormData formdata) {
		this.properties =  new HashMap<String, String>(properties);
		this.formdata = formdata;
	}

}
