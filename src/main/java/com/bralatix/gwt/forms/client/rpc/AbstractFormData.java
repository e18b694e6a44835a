package com.bralatix.gwt.forms.client.rpc;

import com.bralatix.gwt.traction.client.ViewContent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shared payload of field values and per-field extra data, both keyed by field id or label.
 */
public abstract class AbstractFormData implements ViewContent {

	public HashMap<String, String> values; //key is field id or label, value is user-entered value
	public HashMap<String, ArrayList<ViewContent>> data; //key is field id or label, value is field-dependent data
	
	public AbstractFormData() { }
	
	/**
	 * The maps are stored without copying, so changes made by the caller show through.
	 */
	public AbstractFormData(final HashMap<String, String> values, final HashMap<String, ArrayList<ViewContent>> data) {
		this.values = values;
		this.data = data;
	}

}
