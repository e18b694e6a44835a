package com.bralatix.gwt.view.client.controls;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.FileUpload;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.Hidden;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.bralatix.gwt.dialogs.client.ui.TractionMessageBox;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.rpc.AsyncSuccessCallback;
import com.bralatix.gwt.traction.client.rpc.ServiceFactory;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.ViewEngine;

import java.util.ArrayList;

public class FileUploadDialog {
	
	/**
	 * Exposes open on the page window so plain JavaScript can start an upload dialog.
	 */
	public static native void setupJavascript() /*-{
		$wnd.tractionCreateUploadDialog = function(path, isWebDAV, handler) {
			@com.bralatix.gwt.view.client.controls.FileUploadDialog::open(*)(path, isWebDAV, handler);
		};
	}-*/;

	/**
	 * Each lifecycle callback is optional; the handler method is called only when it exists as a
	 * function.
	 */
	public static native void onUploadBegin(JavaScriptObject handler, String url) /*-{
		if (typeof(handler["onBegin"]) === "function") {
			handler["onBegin"](url);
		}
	}-*/;
	
	public static native void onUploadComplete(JavaScriptObject handler, String url, JavaScriptObject options) /*-{
		if (typeof(handler["onComplete"]) === "function") {
			handler["onComplete"](url, options);
		}
	}-*/;
	
	public static native void onUploadFailed(JavaScriptObject handler, String url, String detail) /*-{
		if (typeof(handler["onFailed"]) === "function") {
			handler["onFailed"](url, detail);
		}
	}-*/;
	
	/** 
	 * Opens the upload dialog
	 * 
	 * @param path String, the file system path to upload the file to
	 * @param isWebDAV boolean, true if web dav is enabled and the extra fields should be added
	 * @param handler JSObject, A javascript object upload lifecycle methods (including onComplete)
	 */
	public static final void open (String path, boolean isWebDAV, JavaScriptObject handler) {
		@SuppressWarnings("hiding")
		FileUploadDialog dialog = new FileUploadDialog();
		dialog.build(path, isWebDAV, handler);
		dialog.show();
	};
	
	/// Helpers

	protected static final String getNameFromPath(String path) {
		// Strips both forward and back slashes, since browsers may report the chosen file with a
		// full local path; "C:\\dir\\a.txt" becomes "a.txt".
		return after(after(path,'/'),'\\');
	}

	protected static final String after(String string,char sep) {
		int i = string.lastIndexOf(sep);
		// With no separator the whole string is returned; a trailing separator gives an empty
		// name.
		return (i<0) ? string : string.substring(i+1);
	}

	protected static final String joinPath(String path,String name,String sep) {
		// Adds the separator only when missing: ("/docs","a.txt","/") and ("/docs/","a.txt","/")
		// both give "/docs/a.txt".
		if (!path.endsWith(sep)) {
			path += sep;
		}
		return path + name;
	}

	private final Label errorLabel = new Label();
	private TractionMessageBox msgbox;
	
	/*
	 * Builds the dialog
	 * 
	 * @param path String, the file system path to upload the file to
	 * @param isWebDAV boolean, true if web dav is enabled and the extra fields should be added
	 */
	protected void build(final String path, boolean isWebDAV, final JavaScriptObject handler) {

		// build form
		final FormPanel form = new FormPanel();
		form.setMethod("POST");
		form.setEncoding(FormPanel.ENCODING_MULTIPART);
		form.setAction("/traction");

		// build panel
		FlowPanel div = new FlowPanel();
		
		this.errorLabel.setStyleName("msg-errors");
		this.errorLabel.setVisible(false);
		div.add(this.errorLabel);
		
		Label documentLabel = new Label(getUploadLabel());
		documentLabel.addStyleName("cfi-upload-dialog-label-doc");
		div.add(documentLabel);
		
		// upload html
		final FileUpload upload = new FileUpload();
		// The server reads the file from this field name, alongside the hidden fields added below.
		upload.setName("file00");
		div.add(upload);

		// overloading of the form: additional controls
		addAdditionalControls(isWebDAV, div);
	
		// hidden fields
		div.add(new Hidden("type","filerpc"));
		div.add(new Hidden("method",getMethod()));
		div.add(new Hidden("path",path));
		// Asks the server to answer base64 encoded; onSubmitComplete decodes the response this
		// way.
		div.add(new Hidden("base64","true"));
		div.add(new Hidden("browserid",ViewEngine.getBrowserId()));

		form.add(div);
		
		// show in a messagebox
		this.msgbox = 
			TractionMessageBox.create(getTitle(),true)
				.buttons(new String [] {getOkButtonName(),i18n.core.Cancel()},0)
				.esc(1)
				.styleName(getClassName())
				.widget(form)
				.handler(new TractionMessageBox.Handler() {
					public boolean onClick(TractionMessageBox msgbox, int button) {
						// Upload always returns false so the box stays open while the overwrite
						// check runs; cancel returns true and closes it.
						return button == 0 ? upload(msgbox,path,form,upload,handler) : true;
					}
				})
				.glass()
				.getBox();

	}
	
	protected String getTitle() { return i18n.core.cfi_dialog_upload_title(); }
	protected String getOkButtonName() { return i18n.core.cfi_dialog_upload_button_value(); }
	protected String getClassName() { return "cfi-upload-dialog"; }
	protected String getMethod() { return "put"; }
	protected String getUploadLabel() { return i18n.core.cfi_dialog_upload_file_chooser_label(); }
	
	protected String getUrl(String path, String name) {
		return joinPath(path,name,"/");
	}
	
	/*
	 * add additional controls for this particular type of file upload dialog
	 * 
	 * @param isWebDAV true: this view has WebDAV enabled
	 * @param div, the panel widget to add the additional new controls to 
	 */
	protected void addAdditionalControls(boolean isWebDAV, FlowPanel div) {
		if (isWebDAV) {
			// standard upload file: add description field
			Label descriptionLabel = new Label(i18n.core.cfi_dialog_upload_description_field_label());
			descriptionLabel.addStyleName("cfi-upload-dialog-label-desc");
			div.add(descriptionLabel);
			TextBox desc = new TextBox();
			desc.setName("description0");
			div.add(desc);
		}
	}
	
	/**
	 * Shows the dialog
	 */
	protected void show () {
		this.msgbox.center();
		this.msgbox.show();
	}
	
	/*
	 * Called when the upload button is pressed; checks for overwrites and submits the form
	 * 
	 * @param msgbox, the message box representing the upload dialog
	 * @param form, the form widget that will be submitted
	 * @param upload, the file widget that is holding the file to be uploaded
	 *
	 * @return false, used to ensure that the dialog is held open upon return from click
	 */		
	protected boolean upload(TractionMessageBox msgbox,final String viewpath, final FormPanel form, final FileUpload upload, final JavaScriptObject handler) {
		this.errorLabel.setText("");
		this.errorLabel.setVisible(false);
		final String name = getNameFromPath(upload.getFilename());
		// A blank filename means no file was picked; the error is shown and the dialog stays open.
		if (GwtUtil.isBlank(name)) {
			this.errorLabel.setText(i18n.core.cfi_dialog_upload_error_message_no_file_chosen());
			this.errorLabel.setVisible(true);
			return false;
		}
		final String url = getUrl(viewpath,name);
		ArrayList<String> names = new ArrayList<String>();
		names.add(name);
		// Buttons stay disabled during the server check to stop a second submit; cancelUpload
		// re-enables them.
		msgbox.setButtonsEnabled(false);
		ServiceFactory.getSdkService().getOverwriteFilesMessage(viewpath, names, new OverwriteFilesMessageCallback(msgbox,form,handler,url));
		return false;
	}
	
	private final class OverwriteFilesMessageCallback extends AsyncSuccessCallback<String> {
		private final TractionMessageBox msgbox;
		private final FormPanel form;
		private final JavaScriptObject handler;
		private final String url;
		
		private OverwriteFilesMessageCallback (final TractionMessageBox msgbox,final FormPanel form,final JavaScriptObject handler, final String url) {
			this.msgbox = msgbox;
			this.form = form;
			this.handler = handler;
			this.url = url;
		}
		
		@Override public final void onSuccess(String msg) {
			// Upload goes ahead when there is no message or the user confirms the overwrite.
			if (!GwtUtil.isBlank(msg) && !Window.confirm(msg)) {
				cancelUpload();
			} else {
				doUpload();
			}
		}
		
		private final void doUpload() {
			FileUploadDialog.onUploadBegin(this.handler,this.url);
			// A new complete handler is added on each submit, so a retried submit on the same form
			// would gain extra handlers.
			this.form.addSubmitCompleteHandler(new UploadCompleteHandler(this));
			this.form.submit();
			// The box is only hidden here; it is closed in onSubmitComplete after the response
			// arrives.
			this.msgbox.setVisible(false); 
		}
		
		private final void cancelUpload() {
			this.msgbox.setButtonsEnabled(true);
		}
	}
	
	private final class UploadCompleteHandler implements FormPanel.SubmitCompleteHandler {
		private final OverwriteFilesMessageCallback callback;
		
		private UploadCompleteHandler(OverwriteFilesMessageCallback callback) {
			this.callback = callback;
		}
		
		public final void onSubmitComplete (FormPanel.SubmitCompleteEvent event) {
			JSONArray array = GwtUtil.getArrayFromHtmlBase64EncodedResponse(event.getResults(),"file upload response (" + this.callback.url + ")");
			// A null array means the response could not be decoded; this is reported as a failure
			// and onComplete is not called.
			if (array == null) {
				FileUploadDialog.onUploadFailed(this.callback.handler,this.callback.url,"There server sent an unexpected response. This may mean that the upload has failed.");
			} else {
				applyResult(array);
			}
			this.callback.msgbox.hide();
		}
		
		private final void applyResult(JSONArray array) {
			// Only the first result entry is read, matching the single file field.
			Options result = new Options(array.get(0).isObject());
			// onComplete fires for every decoded response, even when the server reports failure.
			FileUploadDialog.onUploadComplete(this.callback.handler,this.callback.url,result.getJavaScriptObject());
			double success = result.getNumber("success",0.0);
			// Anything other than success equal to 1, including a missing value, is shown as an
			// error.
			if (success != 1) {
				String error = result.getString("error", i18n.core.generic_error_message_upload_failed());
				TractionMessageBox.showModal(getTitle(),error);
			}
		} 
	}
}
