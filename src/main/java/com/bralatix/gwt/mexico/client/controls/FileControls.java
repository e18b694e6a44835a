/*
 * Adapts the tabbed controls to file and folder paths. Each item is a DisplayValuePair: its
 * display text labels the item, and its value is the path that is subscribed. A heading goes above
 * the inherited widgets. Loading an item shows the posts and recurse options only for folders, and
 * when there are no subscriptions the posts and edits options start checked.
 */
package com.bralatix.gwt.mexico.client.controls;

import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.traction.client.DisplayValuePair;
import com.bralatix.gwt.traction.client.Subscription;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.ElementPanel;

import java.util.ArrayList;

/**
 * Subscriptions to a single file or folder path.
 **/

public class FileControls extends TabbedControls<DisplayValuePair> {

	public FileControls(
		int	type, 
		Widget	tab, 
		int	defaultIndex
	) {
		// FileDialog passes null for the tab and -1 for defaultIndex.
		super(type, tab, defaultIndex);

		// Heading

		ElementPanel h3 = new ElementPanel("H3");
		// Type 6 is the attachment type that EntryDialog and ProjectDialog use for attachment
		// paths; any other type gets the plain watch heading.
		if (type == 6) {
			h3.setText(i18n.core.subscriptions_dialog_file_watch_attachments_heading());
		} else {
			h3.setText(i18n.core.subscriptions_dialog_file_watch_heading());
		}
		container.insert(h3, 0);
	}

	/**
 	 * Folders offer posts and recursion, whereas files don't.
	 **/ 

	@Override
	public void load(int choice) {		
		super.load(choice);
		// A choice of -1 selects no item, so visibility and labels are left as they are. A value
		// ending in a slash counts as a folder: "proj/docs/" shows posts and recurse, while
		// "proj/docs/a.txt" hides them.
		if (choice != -1) {
			boolean isFolder = subitems.get(choice).value.endsWith("/");

			posts.setVisible(isFolder);
			recurse.setVisible(isFolder);
			edits.setHTML(
				(isFolder)?
					i18n.core.subscriptions_option_label_files_edit():
					i18n.core.subscriptions_option_label_file_edit());
		}
	}

	/**
	 * Set defaults for new subscriptions.
	 **/

	@Override
	public boolean updateItems(ArrayList<Subscription> subs, ArrayList<DisplayValuePair> subitems) {
		boolean ret = super.updateItems(subs, subitems);
		// Defaults apply only when no subscriptions exist; posts is checked only if it is visible
		// at that moment, that is, for a folder.
		if (subs == null || subs.isEmpty()) {
			if (posts.isVisible()) {
				posts.setValue(true);
			}
			edits.setValue(true);
		}
		return ret;
	}

	//- ABSTRACT METHODS

	@Override
	public String getText(DisplayValuePair p) {
		return p.displayText;
	}

	@Override
	public String getSubject(DisplayValuePair p) {
		return p.value;
	}
}
