/*
 * Declares what an editor exposes to the rest of the client: its id and project, what it edits or
 * reclassifies, its per-section edit data, and a handler for the form's buttons. Whether the
 * project may be chosen is derived from the two target ids.
 */
package com.bralatix.gwt.traction.client;

import com.bralatix.gwt.traction.client.js.AttachmentsEditData;
import com.bralatix.gwt.traction.client.js.ChildrenEditData;
import com.bralatix.gwt.traction.client.js.NamesEditData;
import com.bralatix.gwt.traction.client.js.RelationshipsEditData;
import com.bralatix.gwt.traction.client.js.SectionsEditData;

public interface Editor {

	String getId();

	Project getProject();

	/**
	 * @return The ID of the content object being edited, or <code>null</code> if this editor is creating
	 *         new content.
	 */
	TractionId getEditTargetId();

	TractionId getSingleReclassificationTargetId();

	/**
	 * True only when the editor creates new content and is not reclassifying a single item; a
	 * non-null id from either getter fixes the project.
	 */
	default boolean allowsProjectSelection() {
		return (getEditTargetId() == null && getSingleReclassificationTargetId() == null);
	}

	public AttachmentsEditData getAttachmentsEditData();

	public RelationshipsEditData getRelationshipsEditData();

	public ChildrenEditData getChildrenEditData();

	public SectionsEditData getSectionsEditData();

	void updateNamesData(NamesEditData namesEditData, boolean isNew);

	ControlsHandler getFormControlsHandler();

	/**
	 * Receives the form's cancel, save, preview, draft and delete actions; the two boolean methods
	 * report whether the draft and delete actions apply.
	 */
	interface ControlsHandler {

		void onCancel();

		void onSave();

		void onPreview();

		void onSaveDraft();

		void onDelete();

		boolean isSaveDraftSupported();

		boolean isDeleteSupported();
	}
}
