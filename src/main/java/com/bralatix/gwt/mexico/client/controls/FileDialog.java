/*
 * Edits the subscriptions of a file or folder in a dialog with a single panel. show resets the
 * FileControls, fills their items with one entry per containing path from the target's path,
 * restores default values and displays the dialog. okClick copies the fetched list, applies the
 * control's choices to the target's path under the dialog's type, and posts the result.
 */
package com.bralatix.gwt.mexico.client.controls;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.user.client.ui.UIObject;
import com.bralatix.gwt.traction.client.DisplayValuePair;
import com.bralatix.gwt.traction.client.Subscription;

import java.util.ArrayList;

/**
 * Edit subscriptions to files and folders.
 **/

public class FileDialog extends SubscriptionDialog<FileSubscriptionTarget> {

	protected ArrayList<Subscription>  subs;
	protected FileControls		   controls;

	/**
	 * The subscription type given to the constructor, used both for the heading choice in
	 * FileControls and for the type okClick writes.
	 */
	protected int  		type; 

	public FileDialog(int type, String text) {

		// Controls

		controls = new FileControls(type, null, -1);
		this.type = type;
		dialog.setText(text);
		main.insert(controls, 0);
	}

	@Override
	public void show(
		FileSubscriptionTarget 	 target, 
		UIObject 		 near, 
		ArrayList<Subscription>  subs, 
		int			 selectTab
	) {	
		this.target = target;
		this.subs   = subs;

		// Reset controls.

		controls.reset();    // clean up relics.

		// Menu items.

		controls.updateItems(subs, fileParts(target.getSubject(), target.projname));

		// Reselect last selected value.
	
		controls.selectDefaultValues(); 

		// Display.

		controls.refreshAndSelectProfileThenShow(this, null, near);
	}

	/**
	 * Postback subscription choices.
	 **/ 

	@Override
	public void okClick(ClickEvent e) {
		ArrayList<Subscription> modify = new ArrayList<Subscription>(subs);

		// Only the target's full path is written, whichever item was selected in the controls.
		controls.modifySubscriptions(modify, type, target.getSubject());

		okSubscriptions(modify);
	}

	//- UTILITIES

	/**
	 * Calculate files subscriptions possible for modifying by stepping through each containing 
	 * directory. Includes one for shared project folders.
	 **/

 	private ArrayList<DisplayValuePair> fileParts(String path, String projname) {
	      	ArrayList<DisplayValuePair> ret = new ArrayList<DisplayValuePair>();

		// One leading slash is dropped, so the absolute and relative forms of a path give the same
		// items.
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		String parts[] = path.split("/");

		// Starts at 1, so the first segment on its own is never offered; each item is the path
		// down to segment i. Example: "/share/docs/a.txt" gives "share/docs/", labelled with
		// projname, and then "share/docs/a.txt", labelled "a.txt".
		for (int i = 1; i < parts.length; ++i) {
			String xpath = EntryDialog.join(parts, i+1);
                	// split drops a trailing empty segment, so for a folder the last join has no
                	// slash; this puts it back. "a/b/" splits to [a,b], join gives "a/b", and the
                	// item becomes "a/b/".
                	if (path.endsWith("/") && !xpath.endsWith("/")) {
				xpath += "/";
			}
			// Under share or attachments the second segment is the project folder, so that item is
			// labelled with the project name instead of the raw segment.
			if (i == 1 && (parts[0].equals("share") || parts[0].equals("attachments"))) {
				ret.add(new DisplayValuePair(xpath, projname));
			} else {
				ret.add(new DisplayValuePair(xpath, parts[i]));
			}
		}

		GWT.log("fileParts: "+path+" -> "+ret, null);
		return ret;
	}
}
