/*
 * Form values and field data sent to fields' update methods, with the same shape as
 * AbstractFormData.
 */
package com.bralatix.gwt.forms.client.rpc;

import com.bralatix.gwt.traction.client.ViewContent;

import java.util.ArrayList;
import java.util.HashMap;

public class UpdatedFormData extends AbstractFormData {
	
	public UpdatedFormData() { }
	
	public UpdatedFormData(final HashMap<String, String> values, final HashMap<String, ArrayList<ViewContent>> data) {
		super(values, data);
	}
}
