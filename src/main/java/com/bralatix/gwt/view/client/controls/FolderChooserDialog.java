/*
 * Prompt dialog that lets a page pick a server folder. It offers a folder tree plus an Up link
 * that re-roots the tree at the parent path, and the chosen folder's URL is the dialog's value.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.FlowPanel;
import com.bralatix.gwt.dialogs.client.ui.TractionMessageBox;
import com.bralatix.gwt.traction.client.Options;

public class FolderChooserDialog extends PromptDialog {

	/**
	 * Publishes a window-level function so page scripts can open the dialog with an options object
	 * and a callback handle.
	 */
	public static native void setupJavascript() /*-{

		$wnd.folderChooserDialog = function(options, callback) {

			@com.bralatix.gwt.view.client.controls.FolderChooserDialog::openFolderChooser(Lcom/google/gwt/core/client/JavaScriptObject;Lcom/google/gwt/core/client/JavaScriptObject;)(options, callback);
		};
	}-*/;
	
	public static final void openFolderChooser(JavaScriptObject options, JavaScriptObject handler) {
		
		FolderChooserDialog dialog = new FolderChooserDialog(new Options(options), handler);
		dialog.show();
	}

	private FolderChooser tree;
	private String url;
	private Anchor up;
	
	public FolderChooserDialog(Options options, JavaScriptObject handler) {
		
		super(options, handler);
	}

	@Override
	protected void addControls(TractionMessageBox.Builder msgboxBuilder, Options options, FlowPanel div) {

		// The starting folder comes from the value option and falls back to the root path.
		url = options.getString("value", "/");
		
		up = new Anchor("Up");
		up.addStyleName("doc-path-up");
		up.addClickHandler(new ClickHandler() {
			
			@Override
			public void onClick(ClickEvent event) {

				String parent = getParent(url);
				if (parent != null) {
					
					url = parent;
					tree.setRoot(url);
					// Hides the link once the new root has no parent, for example after moving
					// from "/a" up to "/".
					up.setVisible(getParent(url) != null);
				}
			}
		});
		// The link is added only when the starting folder has a parent.
		if (getParent(url) != null) {
			
			div.add(up);
		}
		
		tree = new FolderChooser(url);
		div.add(tree);
	}
	
	/**
	 * Strips one trailing slash, then keeps everything up to and including the last slash. So
	 * "/a/b/" gives "/a/" and "/a" gives "/". "/" becomes empty with no slash left, so it gives
	 * null.
	 */
	private String getParent(String url) {

		if (url.endsWith("/")) {
			
			url = url.substring(0, url.length() - 1);
		}
		int lastSlash = url.lastIndexOf('/');
		return lastSlash >= 0 ? url.substring(0, lastSlash + 1) : null;
	}

	@Override
	protected String getValue() {

		return tree.getSelectedFolderPath();
	}
}
