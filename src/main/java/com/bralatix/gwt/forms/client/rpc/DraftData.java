/*
 * Holds the state of a draft, namely a properties map, the form data and the draft itself.
 */
package com.bralatix.gwt.forms.client.rpc;

import com.bralatix.gwt.traction.client.PersonalDraft;
import com.bralatix.gwt.traction.client.ViewContent;

import java.util.HashMap;

public class DraftData implements ViewContent {
	
	public HashMap<String, String> properties;
	public FormData formdata;
	public PersonalDraft draft;
	
	public DraftData() { }
	
	public DraftData(HashMap<String, String> properties, FormData formdata, PersonalDraft draft) {
		// Properties are copied into a new map, and a null map throws a NullPointerException.
		this.properties = new HashMap<String, String>(properties);
		this.formdata = formdata;
		this.draft = draft;
	}
	
}
