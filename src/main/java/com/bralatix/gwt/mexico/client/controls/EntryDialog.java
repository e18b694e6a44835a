/*
 * Shows the subscriptions of one entry in a four-tab dialog (entry, user, project, labels), each
 * tab holding its own controls. show resets and refills every control from the fetched
 * subscriptions, marks the tabs, picks the tab to open and displays the dialog. okClick copies
 * that list, lets each control add or change subscriptions of its types for the entry's ids and
 * attachment paths, and posts the result. The subs field set by show is the list okClick later
 * copies, so show must run before OK is clicked.
 */
package com.bralatix.gwt.mexico.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.user.client.ui.UIObject;
import com.bralatix.gwt.traction.client.DisplayValuePair;
import com.bralatix.gwt.traction.client.Subscription;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import java.util.ArrayList;

/**
 * Pop up to inspect and modify different subscriptions to an entry.
 **/

public class EntryDialog extends SubscriptionDialog<EntrySubscriptionTarget> {

	/**
	 * The list passed to the latest show; okClick starts from a copy of it.
	 */
	private ArrayList<Subscription> subs;

	public EntrySubscriptionTabs 	 tabs = new EntrySubscriptionTabs();

	/**
	 * Each number matches the subscription type the same control writes in okClick (1 entry, 2
	 * user, 3 project; entryControls also writes types 4 and 6). The second argument is the tab
	 * label that the control marks.
	 */
	public SubscriptionControls	 entryControls   = new SubscriptionControls(1, tabs.entryTab);
	public SubscriptionControls	 userControls    = new SubscriptionControls(2, tabs.userTab);
	public SubscriptionControls 	 projectControls = new SubscriptionControls(3, tabs.projectTab);
	public TagControls	  	 tagsControls    = new TagControls(tabs.tagsTab);

	public EntryDialog() {
		main.insert(tabs,0);

		tabs.entry.add(entryControls);
		tabs.user.add(userControls);
		tabs.project.add(projectControls);
		tabs.tags.add(tagsControls);
		dialog.setText(i18n.core.subscriptions_dialog_settings_heading_entry());
	}

	/**
	 * Show entry subscriptions.
	 **/

	@Override
	public void show(
		EntrySubscriptionTarget	 target,
		UIObject 		 near, 
		ArrayList<Subscription>  subs,
		int			 selectTab
	) {
		this.target = target;
		this.subs   = subs;

		// Reset controls.

		String curprofile = null;
		// All four controls are cleared before being refilled, so nothing is carried over from the
		// entry shown last time.
		entryControls.reset();
	        userControls.reset();
        	projectControls.reset();
		tagsControls.reset();

		// Update controls.

		entryControls.update(subs, null);
	        userControls.update(subs, target.username);
        	projectControls.update(subs, target.projname);
		tagsControls.updateItems(subs, target.labels);

		// Tab bookkeeping.

		boolean selected = false;
		// The selected flag passes through the four calls in tab order, and each call returns the
		// new value. The indexes 0 to 3 match the order in which EntrySubscriptionTabs adds its
		// tabs.
		selected = entryControls.markTab(tabs, 0, tabs.entryTab, subs, selected);
		selected = userControls.markTab(tabs, 1, tabs.userTab, subs, selected);
		selected = projectControls.markTab(tabs, 2, tabs.projectTab, subs, selected);
		selected = tagsControls.markTab(tabs, 3, tabs.tagsTab, subs, selected);

		entryControls.onFlagsChange();

		// Disable or enable label tab.

		tabs.tabs.getTabBar().setTabEnabled(3 /*labels tab*/, target.labels != null && target.labels.size() > 0);

		// Figure out which tab to use.

		if (!selected || (selectTab >= 0)) {
			// A tab is chosen here when no control marked one or the caller asked for a tab; -1
			// means no request and falls back to the entry tab. Example: selected=false with
			// selectTab=-1 opens tab 0, while selected=true with selectTab=-1 skips the whole
			// block.
			if (selectTab == -1) {
				selectTab = 0;
			}
			tabs.tabs.selectTab(selectTab);
			// Only tabs 0 to 2 get default values; the labels tab (3) has no case and keeps what
			// updateItems set.
			switch (selectTab) {
			case 0:
		        	entryControls.selectDefaultValues();
				break;
			case 1:
			        userControls.selectDefaultValues();
				break;
 			case 2:
                                projectControls.selectDefaultValues();
                                break;
		        }
		}

		// Display.

		entryControls.refreshAndSelectProfileThenShow(this, curprofile, near);
	}

	/**
 	 * Extract path prefix for filtering attachments.
	 **/

	private String getProjectAttachPath(String path) {  
                // Drops one leading slash and keeps the first two segments, e.g. "/a/b/c" gives
                // "a/b/". The path needs at least two segments, because join reads xs[0] and
                // xs[1].
                if (path.startsWith("/")) { path = path.substring(1); }
		String xs[] = path.split("/");
		return join(xs, 2);
	}

	/**
	 * Needs at least three segments after the leading slash is dropped, because join reads xs[0]
	 * to xs[2].
	 */
	private String getEntryAttachPath(String path) { 
		if (path.startsWith("/")) { path = path.substring(1); }
		String xs[] = path.split("/");
		    
		// For "a/b/c/d" join gives "a/b/c/", which is kept as it is;
		// with exactly three parts, "a/b/c" becomes "a/b/c/".
		String prefix = join(xs, 3);
		return prefix.endsWith("/") ? prefix : prefix + "/";
	}

	/**
 	 * Update profile selection in controls.
	 **/

	@Override
	public void notifyOptions(ArrayList<DisplayValuePair> options) {
		// Each call brings the profile list of one control in line with the given options.
		GwtUtil.syncOptions(userControls.profile,    options, true);
		GwtUtil.syncOptions(projectControls.profile, options, true);
		GwtUtil.syncOptions(tagsControls.profile,    options, true);
	}

	/**
	 * Postback subscription choices.
	 **/

	@Override
	public void okClick(ClickEvent e) {
		// A new list is built, so the list object in subs is not changed by the updates below; the
		// Subscription elements themselves are shared. The three entryControls calls apply the
		// same checkbox state to the thread (type 4), the single entry (type 1) and the entry's
		// attachment path (type 6).
		ArrayList<Subscription> modify = new ArrayList<Subscription>(subs);

		// Thread.

		entryControls.modifySubscriptions(modify, 4,  target.rootfqid);

		// Single entry.

		entryControls.modifySubscriptions(modify, 1,   target.fqid);

		// Entry attachments.
 
		entryControls.modifySubscriptions(modify, 6,  getEntryAttachPath(target.path));

		// Project.

		projectControls.modifySubscriptions(modify, 3, target.projid);

		// Project attachments.
 
        	projectControls.modifySubscriptions(modify, 6,  getProjectAttachPath(target.path));

		// User.

		userControls.modifySubscriptions(modify, 2,    target.userid);

		// Labels.

		tagsControls.modifySubscriptions(modify, 5,   null);

		// Receives the copy after all seven updates.
		okSubscriptions(modify);
	}
	
	//- UTILITIES

	/**
	 * Join the first len parts with slashes.
	 **/

	public static final String join(String[] xs, int len)
	{
		StringBuilder ret = new StringBuilder();
		int i = 0;
		// A slash follows each part except the array's last element, so the result ends with a
		// slash whenever len is less than xs.length: join([a,b,c],2) is "a/b/" and join([a,b,c],3)
		// is "a/b/c". A len greater than xs.length throws ArrayIndexOutOfBoundsException.
		for ( ; i < len; ++i) {
			ret.append(xs[i]);
			if (i != xs.length -1) {
				ret.append("/");
			}
		}
		return ret.toString();
	}
}
