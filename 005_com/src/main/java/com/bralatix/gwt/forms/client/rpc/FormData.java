/*
 * Full description of a form sent to the client by FormsService.getFormData: the schema, the
 * current values and per-field data from AbstractFormData, rendered HTML, and which fields depend
 * on which. It can also carry an edit target, with whether erasing it is permitted, and a single
 * reclassification target.
 */
package com.bralatix.gwt.forms.client.rpc;

import com.bralatix.gwt.forms.client.Schema;
import com.bralatix.gwt.traction.client.TractionId;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.view.client.rpc.ViewData;

import java.util.ArrayList;
import java.util.HashMap;

public class FormData extends AbstractFormData {

	public Schema schema;
	public ViewData html;
	public HashMap<String, ArrayList<String>> valueDependencies; //key is field id or label, value is dependent field ids and labels
	private TractionId editTargetId;
	private TractionId singleReclassificationTargetId;
	private boolean hasErasePermissionForTarget;
	
	/**
	 * Lets GWT RPC build the object when deserializing.
	 */
	public FormData() { }
	
	public FormData(final Schema schema, final HashMap<String, String> values, final HashMap<String, ArrayList<ViewContent>> data, final HashMap<String, ArrayList<String>> valueDependencies, final ViewData html) {
		super(values, data);
		this.schema = schema;
		this.values = values;
		this.data = data;
		this.html = html;
		this.valueDependencies = valueDependencies;
	}
	
	public TractionId getEditTargetId() {
		return this.editTargetId;
	}
	
	public TractionId getSingleReclassificationTargetId() {
		return this.singleReclassificationTargetId;
	}
	
	/**
	 * Target and erase permission are set together, so the permission always refers to the current
	 * edit target.
	 */
	public void setEditTargetId(final TractionId editTargetId, final boolean hasErasePermissionForTarget) {
		this.editTargetId = editTargetId;
		this.hasErasePermissionForTarget = hasErasePermissionForTarget;
	}
	
	public void setSingleReclassificationTargetId(TractionId singleReclassificationTargetId) {
		this.singleReclassificationTargetId = singleReclassificationTargetId;
	}	
	
	public boolean hasErasePermissionForTarget() {
		return this.hasErasePermissionForTarget;
	}

}
