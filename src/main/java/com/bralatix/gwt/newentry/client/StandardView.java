package com.bralatix.gwt.newentry.client;

import com.google.gwt.core.client.JavaScriptObject;
import com.bralatix.gwt.traction.client.js.AttachmentsDropData;
import com.bralatix.gwt.traction.client.js.TinyMCEEditor;

/**
 * JSNI-accessible representation of the standard entry edit view.
 */
public final class StandardView extends JavaScriptObject {

	/**
	 * A JavaScriptObject overlay needs an empty protected constructor; instances come only from
	 * existing JavaScript objects.
	 */
	protected StandardView() {
	}
	
	public native TinyMCEEditor getEditor() /*-{
		return this.editor;
	}-*/;
	
	/**
	 * Unpacks the drop data into the three values the page's manageAttachments function expects.
	 */
	public void setAttachments(AttachmentsDropData attDropData) {
		String serialization = attDropData.getAttachmentsListSerialization();
		int numberOfAttachments = attDropData.getAttachmentCount();
		JavaScriptObject attachmentData = attDropData.getAttachmentsAttachmentData();
		
		setAttachments(serialization, numberOfAttachments, attachmentData);
	}
	
	/**
	 * JSNI method to manage attachments
	 */
	public native void setAttachments(String attachmentsListSerialization, 
                                       int numberOfAttachments,
                                       JavaScriptObject attachmentData) /*-{
        this.manageAttachments(attachmentsListSerialization, 
                             numberOfAttachments,
                             attachmentData);
    }-*/;
	
	/**
	 * JSNI method to get the attachments URL parameters
	 */
	public native String getAttachmentsUrlParameters() /*-{
		return this.getAttachmentsUrlParameters();
	}-*/;
	
	/**
	 * JSNI check for the presence of the attachments form field.
	 */
	public native boolean hasAttachmentFormElement() /*-{
		return this.getAttachmentsFormField() != null;
	}-*/;
	
	/**
	 * Reads the isEdit property directly instead of calling a function.
	 */
	public native boolean isEdit() /*-{
		return this.isEdit;
	}-*/;
	
	public native int getNextAvailableAttachmentNumber() /*-{
        return this.getNextAvailableAttachmentNumber();
    }-*/;

}
