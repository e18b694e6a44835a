/*
 * Builds a help menu panel whose items open dialogs filled from view content, send feedback, or
 * open the forum and documentation pages in a new window. The shared showDialog helper fetches the
 * view at /name_ and shows its child named name_ as a modal message box, so the about, bookmarklet
 * and keyboard-shortcut items all reuse it. The bookmarklet item is added only when the sew option
 * is true.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.Window;
import com.bralatix.gwt.dialogs.client.ui.TractionMessageBox;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.TractionMenuPanel;
import com.bralatix.gwt.view.client.GetCallback;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

import tsi.sdk.gwt.traction.client.controls.SubmitFeedbackDialog;

public class HelpMenu {

	protected TractionMenuPanel panel;
	
	/**
	 * Shows a simple modal dialog with content from the view.
	 * @param name an internal name for this dialog (asks view at /name_)
	 * @param title a default title if the view doesn't define one
	 */
	public static final void showDialog(final String name, final String title) {
		// The request path and the child looked up in the callback use the same name_ key, and the
		// dialog's style class is derived from name, e.g. about gives /about_, about_ and
		// about-dialog.
		ViewEngine.get("/"+name+"_",new GetCallback() {
			@Override
			public void render(ViewRequest request, ViewData view) {
				ViewData about = view.getChildByName(name+"_");
				// A title property defined by the view wins over the default title passed in.
				TractionMessageBox.create(about.getProperty("title",title),true)
					.msg(about.getOutput())
					.esc(0)
					.styleName(name+"-dialog")
					.showModal();
			}
		});
	}
	
	/**
	 * Displays the "about" TeamPage dialog
	 */
	public static final void showAboutDialog() {
		showDialog("about",i18n.core.control_about_title());
	}

	public static final void showInstallBookmarkletDialog() {
		showDialog("installbookmarklet",i18n.core.Install_Bookmarklet());
	}

	
	public HelpMenu() {
	    panel = new TractionMenuPanel(true,false);
	    panel.addStyleName("help-menu");
		panel.addItem("about",i18n.core.About_TeamPage(),new Command() {
			@Override  public void execute() {
				showAboutDialog();
	        }
		});
		panel.addItem("feedback",i18n.core.feedback_send(),new Command() {
			@Override  public void execute() {
				SubmitFeedbackDialog.feedback();
			}
		});
		// Items appear in the order they are added, so the bookmarklet entry, when present, sits
		// between feedback and forum.
		if (Options.get().getBoolean("sew")) {
			panel.addItem("bookmarklet",i18n.core.Install_Bookmarklet(),new Command() {
				@Override  public void execute() {
					showInstallBookmarkletDialog();
				}
			});
		}
		panel.addItem("forum",i18n.core.TeamPage_Forum(),new Command() {
			@Override  public void execute() {
	            Window.open(i18n.core.TeamPage_Forum_url(), "_blank", "");
	        }
		});
		panel.addItem("doc",i18n.core.Documentation(),new Command() {
			@Override  public void execute() {
	            Window.open(i18n.core.Documentation_url(), "_blank", "");
	        }
		});
		panel.addItem("kbd",i18n.core.keyboard_shortcuts_title(),new Command() {
			@Override  public void execute() {
				showDialog("keyboardshortcuts",i18n.core.keyboard_shortcuts_title());
			}
		});
	}	
}
