/*
 * Module entry point for the entry edit page. It reads the page's articleEditWindow JavaScript
 * object and publishes three window functions that forward to it. Then, only when
 * FileDropEnabler.setup() succeeds and the page has an attachment form field, it puts a FileDrop
 * widget at the top of the root panel and registers an uploader for FileDropEvent on the global
 * event bus. That uploader reads and writes attachment state, and gets the editor, through the
 * same edit window. The page therefore has to define that object before the module loads.
 */
package com.bralatix.gwt.newentry.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.ui.RootPanel;
import com.bralatix.gwt.dialogs.client.ui.TractionMessageBox;
import com.bralatix.gwt.file.client.AbstractEntryFormFileDropUploaderHandler;
import com.bralatix.gwt.file.client.FileDrop;
import com.bralatix.gwt.file.client.FileDropEnabler;
import com.bralatix.gwt.file.client.FileDropEvent;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.js.AttachmentsDropData;
import com.bralatix.gwt.traction.client.js.TinyMCEEditor;

public class Main implements EntryPoint {

    private FileDrop              filedrop;
    private FileDropUploader      uploader;
    private StandardView          articleEditWindow;

    private native static StandardView getArticleEditWindow() /*-{
    	return $wnd.articleEditWindow;
    }-*/;

    /**
     * Each function is wrapped in $entry so that calls from page script pass through GWT's entry
     * handling. They read the articleEditWindow field when they are called, not when they are
     * defined.
     */
    private native void setupJavascript() /*-{
        var self = this;
        $wnd.getNextAvailableAttachmentNumber = $entry(function() {
            return self.@com.bralatix.gwt.newentry.client.Main::articleEditWindow.getNextAvailableAttachmentNumber();
        });
        $wnd.getAttachmentsUrlParameters = $entry(function() {
            return self.@com.bralatix.gwt.newentry.client.Main::articleEditWindow.getAttachmentsUrlParameters();
        });
        $wnd.hasAttachmentFormElement = $entry(function() {
            return self.@com.bralatix.gwt.newentry.client.Main::hasAttachmentFormElement()();
        });
    }-*/;

    @Override
    public void onModuleLoad() {
        // This must happen before setupJavascript and hasAttachmentFormElement, because both read
        // this field.
        articleEditWindow = getArticleEditWindow();

        // these are set up even if the file upload isn't available
        TractionMessageBox.setupJavascript();
        setupJavascript();
        TinyMCEEditor.setupJavascript();

        GWT.log("called setupJavascript");

        // Both conditions are needed: drop support alone does not create the widget unless the
        // page also has the attachments form field.
        if (FileDropEnabler.setup()) {
            if (hasAttachmentFormElement()) {
                GWT.log("FileDropEnabler.enabled()");
                filedrop = new FileDrop();
                // Index 0 makes the drop widget the first child of the root panel.
                RootPanel.get().insert(filedrop, 0);

                uploader = new FileDropUploader();
                // The uploader only acts through FileDropEvent instances fired on the global event
                // bus; it holds no direct link to the drop widget apart from getFileDrop.
                Global.events.addHandler(FileDropEvent.getType(), uploader);
            }
        }
    }

    private boolean hasAttachmentFormElement() {
    	return articleEditWindow.hasAttachmentFormElement();
    }

    public final class FileDropUploader extends AbstractEntryFormFileDropUploaderHandler {

        public FileDropUploader() {
            // Hands the base handler the root panel's element, which is the document body.
            super(RootPanel.get().getElement());
        }

        @Override
        protected final FileDrop getFileDrop() {
            // Returns the widget created in onModuleLoad; it is set before this uploader is
            // constructed.
            return filedrop;
        }

        @Override
		protected final String getAttachmentsListSerialization() {
			// Every attachment query and update below goes to the page's edit window, so the
			// uploader keeps no attachment state of its own.
			return articleEditWindow.getAttachmentsUrlParameters();
		}

        @Override
		protected final int getNextAvailableAttachmentNumber() {
        	return articleEditWindow.getNextAvailableAttachmentNumber();
        }

        @Override
		protected final boolean isEdit() {
        	return articleEditWindow.isEdit();
        }

        /**
         * Both switches read by the base handler are answered with false for this page.
         */
        @Override
		protected boolean getNumbers() {
            return false;
        }

        @Override
		protected boolean getPreviewImages() {
            return false;
        }

        @Override
        protected final void setUpdatedAttachmentData(AttachmentsDropData data) {
        	articleEditWindow.setAttachments(data);
        }

        @Override
		protected final TinyMCEEditor getTinyMCEEditor() {
            return articleEditWindow.getEditor();
        }

	}

}
