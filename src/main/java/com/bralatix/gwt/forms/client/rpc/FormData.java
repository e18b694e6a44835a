package com.bralatix.gwt.forms.client.rpc;

import com.bralatix.gwt.forms.client.Schema;
import com.bralatix.gwt.traction.client.PersonalDraft;
import com.bralatix.gwt.traction.client.TractionId;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.view.client.rpc.ViewData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Container class used to package a remote form's data and metadata for transport.
 * 
 */
public class FormData extends AbstractFormData {
	
	// a schema reflecting a form's data and data restrictions
	public Schema schema;
	// data dependencies for this form, keyed by field name
	public HashMap<String, ArrayList<String>> valueDependencies;
	// HTML view of the form
	public ViewData html;
	// the rendered form's edit target
	private TractionId editTargetId;
	// the rendered form's single reclassification target
	private TractionId singleReclassificationTargetId;
	// flag indicating the user has permission to erase target
	private boolean hasErasePermissionForTarget;
	// the working draft associated with this form
	public PersonalDraft workingDraft;

	public FormData() {
	}
	
	/**
	 * The values and data maps are handed to the superclass and then assigned again; both hold the
	 * same references.
	 */
	public FormData(
			final Schema schema,
			final HashMap<String, String> values, 
			final HashMap<String, ArrayList<ViewContent>> data,
			final HashMap<String, ArrayList<String>> valueDependencies,
			final PersonalDraft workingDraft,
			final ViewData html) {
		super(values, data);
		this.schema = schema;
		this.values = values;
		this.data = data;
		this.valueDependencies = valueDependencies;
		this.workingDraft = workingDraft;
		this.html = html;
	}
	
	/**
	 * Null unless a valid edit target was found when the form was read.
	 */
	public TractionId getEditTargetId() {
		return editTargetId;
	}

	public TractionId getSingleReclassificationTargetId() {
		return singleReclassificationTargetId;
	}

	/**
	 * The target and its erase permission are set together, so the flag always describes the
	 * current edit target.
	 */
	public void setEditTargetId(final TractionId editTargetId, final boolean hasErasePermissionForTarget) {
		this.editTargetId = editTargetId;
		this.hasErasePermissionForTarget = hasErasePermissionForTarget;
	}

	public void setSingleReclassificationTargetId(TractionId singleReclassificationTargetId) {
		this.singleReclassificationTargetId = singleReclassificationTargetId;
	}
	
	/**
	 * False when no edit target was set.
	 */
	public boolean hasErasePermissionForTarget() {
		return hasErasePermissionForTarget;
	}
	
}
