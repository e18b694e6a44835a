/*
 * A dialog that replaces an existing file by reusing the upload dialog's form, overwrite check and
 * submit flow. It swaps in its own title, button, style, a "replace" method, and a URL equal to
 * the file's own path. setupJavascript publishes a global window function that builds and shows
 * the dialog from a plain JavaScript options object and a handler. When the file can be placed
 * under version control, the dialog adds a "vc" versioning checkbox and check-in fields ("ci" and
 * "checkincomment") that are submitted with the form.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextArea;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.i18nMsg;
import com.bralatix.gwt.traction.client.util.GwtUtil;

public class FileReplaceDialog extends FileUploadDialog {

	/**
	 * Must run before page scripts call the published window function.
	 */
	public static native void setupJavascript() /*-{
		$wnd.tractionCreateReplaceDialog = function(options, handler) {
			@com.bralatix.gwt.view.client.controls.FileReplaceDialog::open(Lcom/google/gwt/core/client/JavaScriptObject;Lcom/google/gwt/core/client/JavaScriptObject;)(options, handler);
		};
	}-*/;
	
	public static final void open(JavaScriptObject options, JavaScriptObject handler) {
		@SuppressWarnings("hiding")
		FileReplaceDialog dialog = new FileReplaceDialog(new Options(options));
		dialog.build(handler);
		dialog.show();
	}
	
	private String name;
	private String path;
	
	private boolean isVersioned;
	private boolean canPlaceUnderVersionControl;
	
	private String checkedOutMessage;
	private FlowPanel checkInControls;
	private FlowPanel trackControls;
	private TextArea comment;
	
	public FileReplaceDialog(Options options) {
		// Defaults to empty strings so that later code, such as the checkedOutMessage length test,
		// never sees null.
		this.name = options.getString("name","");
		this.path = options.getString("path","");
		this.checkedOutMessage = options.getString("checkedOutMessage","");
		this.isVersioned = options.getBoolean("isVersioned");
		this.canPlaceUnderVersionControl = options.getBoolean("canPlaceUnderVersionControl");
	}
	
	public void build(JavaScriptObject handler) {
		// Passes isWebDAV as true, but the overriding addAdditionalControls ignores it, so no
		// description field is added.
		super.build(this.path,true,handler);
	}
	
	protected String getTitle() { return i18nMsg.core.cfi_dialog_replace_title(this.name); }
	protected String getOkButtonName() { return i18n.core.cfi_dialog_replace_button_value(); }
	protected String getClassName() { return "cfi-replace-dialog"; }
	protected String getMethod() { return "replace"; }
	protected String getUploadLabel() { return i18n.core.cfi_dialog_replace_file_chooser_label(); }
	/**
	 * The path names the file being replaced, so it is used unchanged instead of being joined with
	 * the chosen file name.
	 */
	protected String getUrl(String path, String name) { return path; }
	
	protected void addAdditionalControls(boolean isWebDAV, FlowPanel div) {
		if (this.canPlaceUnderVersionControl) {
			this.trackControls = new FlowPanel();
			this.trackControls.setStyleName("cfi-replace-controls-track");
			CheckBox trackVersions = new CheckBox(i18n.core.cfi_control_trackversions_link_text());
			trackVersions.setName("vc");
			trackVersions.setValue(this.isVersioned);
			// A file that is already versioned shows the box checked and locked, so it needs no
			// handler. An unversioned file starts unchecked, and checking the box reveals the
			// check-in controls.
			trackVersions.setEnabled(this.isVersioned == false);
			GwtUtil.setEnabled(trackVersions, this.isVersioned == false);
			if (!this.isVersioned) {
				trackVersions.addValueChangeHandler(new ValueChangeHandler<Boolean>() {
					public void onValueChange(ValueChangeEvent<Boolean> event) {
						// checkInControls is assigned further down in this method, before any user
						// event can fire, so it is set when this runs.
						FileReplaceDialog.this.checkInControls.setVisible(event.getValue());
					}
				});
			}
			this.trackControls.add(trackVersions);
			
			div.add(this.trackControls);
			
			this.checkInControls = new FlowPanel();
			this.checkInControls.setStyleName("cfi-replace-controls-ci");
			// Hidden until versioning is on, either already or by the user checking the box.
			this.checkInControls.setVisible(this.isVersioned);
			if (this.checkedOutMessage.length() > 0) {
				Label co = new Label(this.checkedOutMessage);
				co.addStyleName("cfi-replace-work-ver");
				this.checkInControls.add(co);
			}
			CheckBox checkIn = new CheckBox(i18n.core.cfi_control_checkin_ci_on_replace_checkbox_label());
			checkIn.setName("ci");
			this.checkInControls.add(checkIn);
			Label commentLabel = new Label(i18n.core.cfi_control_checkin_ci_on_replace_ci_comment_field_label());
			this.checkInControls.add(commentLabel);
			this.comment = new TextArea();
			this.comment.setName("checkincomment");
			// Disabled until the check-in box is ticked. Browsers do not submit disabled form
			// fields, so the comment is sent only for a check-in.
			this.comment.setEnabled(false);
			GwtUtil.setEnabled(this.comment,false);
			checkIn.addValueChangeHandler(new ValueChangeHandler<Boolean>() {
				public void onValueChange(ValueChangeEvent<Boolean> event) {
					FileReplaceDialog.this.comment.setEnabled(event.getValue());
					GwtUtil.setEnabled(FileReplaceDialog.this.comment,event.getValue());
				}
			});
			
			this.checkInControls.add(this.comment);
			
			// The whole versioning block is skipped when the file cannot be placed under version
			// control, leaving the plain upload form.
			div.add(this.checkInControls);
		}
	}
}
