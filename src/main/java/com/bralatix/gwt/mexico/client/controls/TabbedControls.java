package com.bralatix.gwt.mexico.client.controls;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.TabBar;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.traction.client.Subscription;

import java.util.ArrayList;

/**
 * extends the base set of controls (to allow selecting posts/comments/etc)
 * and adds a tabbed-view of sub-items (e.g. labels) above
 * the controls. This class tracks the status of each sub-item and the controls
 * change based on which tab is selected.
 */
public abstract class TabbedControls<T> extends SubscriptionControls	{

	/**
	 * Tabs for the sub-items; each tab's flags and profile are kept in the parallel arrays flags
	 * and profiles, which have the same index as subitems.
	 */
	public TabBar subitemsBar = new TabBar();
	public ArrayList<T> subitems = null;
	public HTML[] tabs;
	public int[] flags;
	public String[] profiles;
	/**
	 * -1 means no sub-item tab is loaded into the checkboxes yet.
	 */
	private int currentIndex = -1;
	private int defaultIndex;

	/**
	 * @param tab the tab that this will control
	 * @param defaultIndex -1 for "last subscription/selection" or an index for "use as default"
	 */
	public TabbedControls(int type, Widget tab, int defaultIndex) {
		super(type, tab);
		this.defaultIndex = defaultIndex;
		container.insert(subitemsBar,0); // top of the list (above the other stuff)
		subitemsBar.addSelectionHandler(new SelectionHandler<Integer>() {
			@Override
			public void onSelection(SelectionEvent<Integer> event) {
				// The outgoing tab's state must be saved before the new one is loaded, or the
				// edits would be overwritten.
				int newIndex = event.getSelectedItem();
				save(currentIndex); // save the current tab's state to the user's recollection
				load(newIndex); // load the new tab's state from user's recollection
				currentIndex = newIndex;
			}
		});
	}

	/** used to translate a T word into text */
	public abstract String getText(T item);
	/** used to get the subscription subject of a T */
	public abstract String getSubject(T item);

	/**
	 * The live checkboxes stand for the current tab; the other tabs are judged by their saved
	 * flags, since the stored value for the current tab may be stale.
	 */
	public boolean hasAnyFlags() {
		boolean ret = hasFlags();
		// also count the saved flags of the other tabs
		if (flags!=null) {
			for(int i=0;i<flags.length;i++) {
				if (i!=currentIndex) ret |= flags[i]!=0;
			}
		}
		return ret;
	}

	public void onFlagsChange()	{
		if (currentIndex != -1)	{
			if (hasFlags())	tabs[currentIndex].addStyleName("tab-subscribed");
			else			tabs[currentIndex].removeStyleName("tab-subscribed");
		}
		super.onFlagsChange();
	}

	public void save(int index)	{
		if (index!=-1)	{
			flags[index] = getFlags();
			profiles[index] = getProfile();
		}
	}
	
	public void load(int index)	{
		if (index!=-1)	{
			// initialize the values to what is saved
			int curflags = flags[index];
			updateSingle(curflags,63,profiles[index]);
			// Delete is visible only when the loaded tab has flags set.
			delete.setVisible(curflags>0);
		}
	}
	
	public void clear()	{
		currentIndex = -1;
		int sz = subitemsBar.getTabCount();
		// Always removes index 0, because the remaining tabs shift down after each removal.
		for(int i=0;i<sz;i++) subitemsBar.removeTab(0);
	}
	
	public int getSubjectIndex(String subject)	{
		// linear search over the sub-items
		if (subject==null) return -1; // probably can't happen but this avoids an NPE...
		for(int i=0;i<subitems.size();i++) {
			// find by T.getSubject() == subject
			if (subject.equals(getSubject(subitems.get(i)))) return i;
		}
		return -1;
	}	
	public boolean updateItems(ArrayList<Subscription> subs, ArrayList<T> subitems) {

		GWT.log("updateItems: "+subs,null);
		// redraw the tabs
		this.subitems = subitems;
		clear();
		int sz = subitems.size();
		// With no sub-items the arrays keep their old contents and no tab is selected.
		if (sz==0)	return false; // no tabs for this widget, nothing to do and nothing to show... so no params to save
		tabs = new HTML[sz];
		flags = new int[sz];
		profiles = new String[sz];
		// now set the tabs back up
		for(int i=0;i<sz;i++)	{
			T item = subitems.get(i);
			String text = getText(item);
			HTML tab = new HTML(text == null ? "null" : SafeHtmlUtils.htmlEscape(text));
			tabs[i] = tab;
			subitemsBar.addTab(tab);
		}
		// distribute the subscriptions into their respective objects...
		int firstMatch = -1;
		int lastMatch = -1;
		for (Subscription s : subs) {
			// mark the tabs
			if (s.type == type) {
				// Subscriptions whose subject matches no sub-item are logged and ignored.
				int i = getSubjectIndex(s.subject);
				// found a matching subscription for this item...
				if (i!=-1) {
					// record first and latest matches
					if (firstMatch==-1) firstMatch=i;
					lastMatch=i;
					// mark subscribed tab...
					tabs[i].addStyleName("tab-subscribed");
					// update profile and flags for this subitem...
GWT.log("profile["+i+"]="+s.profile,null);
					profiles[i] = s.profile;
					flags[i] = s.flags;
				} else {
					GWT.log("Found a subscription for an item that doesn't exist here!",null);
				}
			}
		}

		// select the tab for the select index
		int selectIndex = firstMatch!=-1 ? ( defaultIndex != -1 ? firstMatch : lastMatch ) : defaultIndex != -1 ? defaultIndex : flags.length-1;
		subitemsBar.selectTab(selectIndex);
		return true;
	}
	
	/**
	 * mimic the original SubscriptionControls.modifySubscriptions() by setting the flags for any new
	 * and then adding to those that are already present.
	 * 
	 * @param modify the subscriptions to be modified
	 * @param subtype the new Subscription Type
	 * @param subject the updated subject (for adding new entries if necessary) 
	 */
	public void modifySubscriptions(ArrayList<Subscription> modify, int subtype, String subject)	{
		// side track to avoid wiping out other subscriptions
		int size = subitems.size();
		// Flags entries in modify that are already updated, so that only sub-items still missing
		// get a new subscription.
		boolean[] found = new boolean[size];

		// make sure the current tab's state is saved...
		save(currentIndex);
		
		// mark everything previously with the correct properties...
		for (Subscription s : modify) {
			if (s.getType() == subtype) {
				// find by getSubject(T) == subject
				int i = getSubjectIndex(s.getSubject());
				// found a matching subscription for this item...
				if (i!=-1) {
					// Saved tab state replaces the existing entry, even when the flags are now 0.
					s.profile = profiles[i];
					s.flags = flags[i];
					found[i] = true;
				}
			}
		}
		// add the rest
		for(int i=0;i<size;i++) {
			if (!found[i]) {
				int curflags = flags[i];
				if (curflags!=0) {
					subject = getSubject(subitems.get(i));
					String profile = profiles[i];
					Subscription s = new Subscription(subtype, null, subject, profile, curflags, null);
					modify.add(s);
				}
			}
		}
	}


}
