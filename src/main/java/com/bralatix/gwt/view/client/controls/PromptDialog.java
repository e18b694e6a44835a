/*
 * A modal prompt dialog that asks for a single line or a block of text and passes the entered
 * value to a JavaScript callback. setupJavascript exposes window.TV.prompt(options, callback),
 * which builds the dialog through openPromptDialog. openCreateNewFolder fills localized options
 * for a folder-name prompt. The constructor builds a glass-backed message box with OK and Cancel,
 * addControls adds the input field, and show centers the box and focuses the field.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.TextBoxBase;
import com.bralatix.gwt.dialogs.client.ui.TractionMessageBox;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.util.GwtUtil;

public class PromptDialog {
	
	/**
	 * Assigns a property on $wnd.TV, so that object must exist before this runs, or the script
	 * fails.
	 */
	public static native void setupJavascript() /*-{
		
		$wnd.TV.prompt = function() {
			@com.bralatix.gwt.view.client.controls.PromptDialog::openPromptDialog(
					Lcom/google/gwt/core/client/JavaScriptObject;
					Lcom/google/gwt/core/client/JavaScriptObject;)(arguments[0], arguments[1]);
		};
	
	}-*/;
	
	/**
	 * obj is a JavaScript function that is called with the entered text.
	 */
	public native void onValue(JavaScriptObject obj, String value) /*-{
		obj(value);
	}-*/;
	
	public static final void openCreateNewFolder(JavaScriptObject obj) {
		Options options = new Options();
		options.setString("title", i18n.core.cfi_dialog_mkdir_title());
		options.setString("message", i18n.core.cfi_dialog_mkdir_folder_name_field_label());
		options.setString("ok", i18n.core.cfi_dialog_mkdir_button_value());
		options.setString("className", "cfi-mkdir-dialog");
		// With textarea set to false, addControls uses a single-line box and binds Enter to OK.
		options.setBoolean("textarea", false);
		PromptDialog dialog = new PromptDialog(options, obj);
		dialog.show();
	}
	
	public static final void openPromptDialog(JavaScriptObject options, JavaScriptObject obj) {
		PromptDialog dialog = new PromptDialog(new Options(options), obj);
		dialog.show();
	}
	
	private Label errorLabel = new Label();
	
	private TractionMessageBox msgbox;
	
	private TextBoxBase textbox;
	
	public PromptDialog(Options options, final JavaScriptObject obj) {
		FlowPanel div = new FlowPanel();
		errorLabel.setStyleName("msg-errors");
		errorLabel.setVisible(false);
		div.add(errorLabel);
		div.add(new Label(options.getString("message", "")));
		
		// Each option falls back to a default when it is absent. For example, with no "ok" key the
		// first button shows the localized OK text.
		TractionMessageBox.Builder msgboxBuilder = TractionMessageBox
				.create(options.getString("title", ""), true)
				.buttons(
						new String[] {
								options.getString("ok", i18n.core.OK()), 
								i18n.core.Cancel() }, 
								0)
				.esc(1)
				.styleName(options.getString("className", "gwt-msgbox-prompt"))
				.widget(div)
				.handler(new TractionMessageBox.Handler() {
					@Override
					public boolean onClick(TractionMessageBox msgbox, int btn) {
						// Button 0 is OK and 1 is Cancel, which Escape also picks. Returning true
						// after OK closes the dialog once the callback has been given the value.
						if (btn == 0) { // If OK
							//TODO validate if value is good.
							errorLabel.setVisible(false);
							onValue(obj, PromptDialog.this.getValue());
							return true;
						}
						return true; // On cancel, just close the window.
					}
				})
				.glass();
		
		// Called while the builder is still being configured, because addControls may add enter(0)
		// to it.
		addControls(msgboxBuilder, options, div);
		
		msgbox = msgboxBuilder.getBox();
	}
	
	protected String getValue() {
		// Reads the field that addControls created, so it only works once the constructor has
		// finished.
		return textbox.getText();
	}
	
	/**
	 * The textbox field must be set here, because getValue and show both use it. Enter is bound to
	 * OK only for the single-line TextBox.
	 */
	protected void addControls(TractionMessageBox.Builder msgboxBuilder, Options options, FlowPanel div) {
		if (options.getBoolean("textarea", false)) {
			textbox = new TextArea();
		} else {
			textbox = new TextBox();
			msgboxBuilder.enter(0);
		}
		// The false argument sets the initial text without firing a value-change event.
		textbox.setValue(options.getString("value", ""), false);
		div.add(textbox);
	}
	
	private void setErrorMessage(String message) {
		errorLabel.setText(message);
		errorLabel.setVisible(true);
	}
	
	protected void show() {
		msgbox.center();
		msgbox.show();
		// Focus is requested through GwtUtil.deferSetFocus after the box is shown.
		GwtUtil.deferSetFocus(textbox, true);
	}
	
	protected void hide() {
		msgbox.hide();
	}
	
}
