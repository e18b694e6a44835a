package com.bralatix.gwt.mexico.client.controls;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.UIObject;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.traction.client.DisplayValuePair;
import com.bralatix.gwt.traction.client.Subscription;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.i18nMsg;
import com.bralatix.gwt.traction.client.rpc.ServiceFactory;
import com.bralatix.gwt.traction.client.rpc.SubscribeServiceAsync;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import java.util.ArrayList;

/**
 * encapsulates the SubscriptionControls so the same layout can be used for most of the different controls.
 */
public class SubscriptionControls extends AbstractSubscriptionControls implements ValueChangeHandler<Boolean>	{

	// flag bits: comments=1, edits=2, tags=4, posts=8, attach=16, recurse=32
	public int flagmask;
	/** the Subscription type of these controls */
	public int type;
	/**
	 * May be null; onFlagsChange only styles it when present.
	 */
	public Widget tab; // if there is a corresponding tab then we can highlight it...

	/**
	 * The type picks which checkboxes are visible and how they are labelled. Types not listed (for
	 * example 4) keep the base labels. Every checkbox is registered for value changes whether or
	 * not it is shown.
	 */
	public SubscriptionControls(int type, Widget tab)	{
		this.addStyleName("subscribe-"+Subscription.getTypeName(type));
		this.type = type;
		this.tab = tab;
		switch(type)	{
		case 1: // entry
			posts.setVisible(false);
			comments.setHTML(i18n.core.subscriptions_option_label_entry_comments());
			edits.setHTML(i18n.core.subscriptions_option_label_entry_edits());
			tags.setHTML(i18n.core.subscriptions_option_label_entry_reclassify());
			attach.setVisible(true);
			attach.setHTML(i18n.core.subscriptions_option_label_entry_attachments());
			break;
		case 2: // user
			notify.getElement().setInnerHTML(i18n.core.subscriptions_tab_heading_user()); // tab heading
			posts.setHTML(i18n.core.subscriptions_option_label_user_newentry());
			comments.setHTML(i18n.core.subscriptions_option_label_user_newcomment());
			edits.setHTML(i18n.core.subscriptions_option_label_user_edit());
			tags.setHTML(i18n.core.subscriptions_option_label_user_reclassify());
			break;
		case 3: // project
			notify.getElement().setInnerHTML(i18n.core.subscriptions_tab_heading_project());
			posts.setHTML(i18n.core.subscriptions_option_label_project_newentry());
			comments.setHTML(i18n.core.subscriptions_option_label_project_newcomment());
			edits.setHTML(i18n.core.subscriptions_option_label_project_edit());
			tags.setHTML(i18n.core.subscriptions_option_label_project_reclassify());
			attach.setVisible(true);
			attach.setHTML(i18n.core.subscriptions_option_label_project_attachments());
			break;
		case 5: // label
			notify.getElement().setInnerHTML(i18n.core.subscriptions_tab_heading_label());
			posts.setHTML(i18n.core.subscriptions_option_label_label_newentry());
			comments.setHTML(i18n.core.subscriptions_option_label_label_newcomment());
			edits.setHTML(i18n.core.subscriptions_option_label_label_edit());
			tags.setHTML(i18n.core.subscriptions_option_label_label_reclassify());
			break;
		case 6: // file
			notify.getElement().setInnerHTML(i18n.core.subscriptions_tab_heading_attachments());
			posts.setHTML(i18n.core.subscriptions_option_label_attachments_newentry());
			comments.setVisible(false);
			edits.setHTML(i18n.core.subscriptions_option_label_attachments_edit());
			tags.setVisible(false);
			break;
		case 7: // file container
			posts.setHTML(i18n.core.subscriptions_option_label_files_create());
			comments.setVisible(false);
			edits.setHTML(i18n.core.subscriptions_option_label_files_edit());
			tags.setVisible(false);
			recurse.setVisible(true);
			recurse.setHTML(i18n.core.subscriptions_option_label_files_subdirectories());
			break;
		}
		// get updates
		posts.addValueChangeHandler(this);
		comments.addValueChangeHandler(this);
		edits.addValueChangeHandler(this);
		tags.addValueChangeHandler(this);
		attach.addValueChangeHandler(this);
		recurse.addValueChangeHandler(this);
	}

	/**
	 * Keeps the "tab-subscribed" style and the delete button in step with whether any flag is set.
	 */
	public void onFlagsChange()	{
		boolean has = hasAnyFlags();
		if (tab!=null)	{
			if (has)	tab.addStyleName("tab-subscribed");
			else		tab.removeStyleName("tab-subscribed");
		}
		delete.setVisible(has);
	}

	public void onValueChange(ValueChangeEvent<Boolean> event) {
		onFlagsChange();
	}

	@Override
	public void deleteClick(ClickEvent event)	{
		// reset already calls onFlagsChange, so this second call only repeats the same refresh.
		reset();
		onFlagsChange();
	}

	/** a specialized reset() which only affects the Subscription Flags and not the profile controls */
	public void reset() {
		// Clears all six flags, including hidden ones, so getFlags returns 0 afterwards.
		posts.setValue(false);
		comments.setValue(false);
		edits.setValue(false);
		tags.setValue(false);
		attach.setValue(false);
		recurse.setValue(false);
		onFlagsChange();
	}

	/**
	 * Defaults are applied only when nothing is selected yet, so existing choices are kept. Only
	 * visible boxes among posts, comments and recurse are ticked.
	 */
	public void selectDefaultValues() {
		if (!hasAnyFlags())	{
			if (posts.isVisible()) posts.setValue(true);
			if (comments.isVisible()) comments.setValue(true);
			if (recurse.isVisible()) recurse.setValue(true);
		}
		onFlagsChange();
	}

	/**
	 * watch for when the subscription matches the dialog's type...
	 * @param s the Subscription that may match
	 * @return true if the dialog matches this Subscription Type
	 */
	public boolean matches(Subscription s) {
		// Entry (1) and reply (4) subscriptions both belong to the entry controls. For file
		// subscriptions (6) the subject's slash count picks the level: 3 slashes means entry, 2
		// means project, and a file container (7) accepts any count.
		switch(s.getType())	{
		case 1: // entry
		case 4: // reply
			return type == 1;
		case 6: // file
			// need to match on the number of slashes
			int slashes = GwtUtil.countChars(s.getSubject(), '/');
			if (type == 1)		return slashes==3;
			if (type == 3)		return slashes==2;
			if (type == 7) return true; // should be able to assume it's a match...
			GWT.log(s.getSubject()+" has "+slashes+" / chars",null);
			return false;
		}
		// Any other subscription type matches only the same control type.
		return type == s.getType();
	}

	public boolean hasMatches(ArrayList<Subscription> subs)	{
		for (Subscription s : subs) {
			if (matches(s)) return true;
		}
		return false;
	}

	/**
	 * The name is HTML-escaped before it is wrapped in bold, and null is shown as "null". Types
	 * other than user, project and label keep their heading.
	 */
	public void updateText(String subjectName) {
		String escapedName = subjectName == null ? "null" : SafeHtmlUtils.htmlEscape(subjectName);
		switch(type)	{
		case 2: // user
			notify.getElement().setInnerHTML(i18nMsg.core.subscriptions_tab_heading_specific_user("<b>"+escapedName+"</b>"));
			break;
		case 3: // project
			notify.getElement().setInnerHTML(i18nMsg.core.subscriptions_tab_heading_specific_project("<b>"+escapedName+"</b>"));
			break;
		case 5: // label
			notify.getElement().setInnerHTML(i18nMsg.core.subscriptions_tab_heading_specific_label("<b>"+escapedName+"</b>"));
			break;
		}
	}


	/**
	 * When several subscriptions match, each one is applied in turn, so the last match decides the
	 * profile that is returned and the state of any flags they share.
	 */
	public String update(ArrayList<Subscription> subs, String subjectName) {
GWT.log("update["+type+"] for "+subjectName,new Throwable());
		String profile = null;
		updateText(subjectName);
		boolean hasOne = false;
		for (Subscription s : subs) {
			if (matches(s))	{
				hasOne = true;
				profile = s.getProfile();
				updateSingle(s);
			}
		}
		// hide the "remove subscription" option if we didn't find one
		delete.setVisible(hasOne);
		return profile;
	}

	public void updateSingle(Subscription s)	{
		// Only the flag bits allowed for the subscription's own type are applied; every other
		// checkbox keeps its value.
		this.updateSingle(s.flags, Subscription.getFlagMask(s.type), s.profile);
	}

	public void updateSingle(int flags, int flagsmask, String profileValue)	{
		updateFlags(flags, flagsmask);
		GwtUtil.setSelectedValue(profile, profileValue);
	}

	public void updateFlags(int flags, int flagsmask) {
			// Bit values: posts=8, comments=1, edits=2, tags=4, attach=16, recurse=32. These must
			// agree with getFlags.
			updateCheckbox(posts,8,flags,flagsmask);
			updateCheckbox(comments,1,flags,flagsmask);
			updateCheckbox(edits,2,flags,flagsmask);
			updateCheckbox(tags,4,flags,flagsmask);
			updateCheckbox(attach,16,flags,flagsmask);
			updateCheckbox(recurse,32,flags,flagsmask);
	}

	public void updateCheckbox(CheckBox chk, int forflag, int flags, int flagsmask) {
		// Checkboxes whose bit is not in the mask are left as they are, not cleared.
		if ((flagsmask&forflag)!=0) chk.setValue((flags&forflag)!=0);
	}

	public boolean hasAnyFlags() {
		return hasFlags();
	}

	public boolean hasFlags() {
		int flags = getFlags();
		GWT.log("hasFlags(): "+flags,null);
		return flags != 0;
	}

	public void setFlags(int flags) {
		// 63 sets all six bits (1+2+4+8+16+32), so every checkbox is written.
		updateFlags(flags, 63);
		
	}

	public int getFlags()	{
		// Example: posts and edits ticked gives 8|2 = 10.
		int flags = (posts.getValue()?8:0) |
				(comments.getValue()?1:0) |
				(edits.getValue()?2:0) |
				(tags.getValue()?4:0) |
				(attach.getValue()?16:0) |
				(recurse.getValue()?32:0);
		return flags;
	}

	public String getProfile()	{
		return GwtUtil.getSelectedValue(profile);
	}

	/**
	 * EntrySubscriptionDialog uses EntrySubscriptionTabs instead of a class that implements AbstractSubscriptionControls,
	 * so the calling function passes in the tabs and the index of the tab to mark...
	 */
	public boolean markTab(EntrySubscriptionTabs entrysubscriptions, int index, Widget tab,
			ArrayList<Subscription> subs, boolean selectedTab) {
		// Selects only the first matching tab; the returned flag tells later calls that a tab has
		// already been selected.
		if (hasMatches(subs)) {
			tab.addStyleName("tab-subscribed");
			if (!selectedTab) {
				entrysubscriptions.tabs.selectTab(index);
				selectedTab = true;
			}
		} else {
			tab.removeStyleName("tab-subscribed");
		}
		return selectedTab;
	}

	/**
	 * Overwrites every matching subscription of this type with the current profile and flags. If
	 * none matched, a new one is added only when the masked flags are non-zero. Matches are
	 * updated even when the flags become 0.
	 */
	public void modifySubscriptions(ArrayList<Subscription> modify, int subtype, String subject)	{
		// get the flag mask off the subscription...
		// loop through all the subscriptions and overwrite any matches...
		int flagmask = Subscription.getFlagMask(subtype);
		GWT.log("modifySubscriptions["+subtype+"] for "+subject+" mask="+flagmask,null);
		boolean found = false;
		for (Subscription s : modify) {
			if (s.getType() == subtype && matches(s)) {
				s.profile = getProfile();
				// Masking drops bits that this subscription type does not support.
				s.flags = getFlags() & flagmask;
				found = true;
			}
		}
		// and if there wasn't a match add a new one...
		if (!found) {
			int flags = getFlags() & flagmask;
			if (flags!=0) {
				String profile = getProfile();
				Subscription s = new Subscription(subtype, null, subject, profile, flags, null);
				modify.add(s);

			}
		}
	}


	/**
	 * When profile options already exist, the dialog is shown at once. Otherwise it is shown only
	 * after the profile list arrives. The list is refreshed in both cases.
	 */
	public final void refreshAndSelectProfileThenShow(final SubscriptionDialog dialog, final String selectProfile, final UIObject showNear)	{
		// select the profile and show it IMMEDIATELY if profile is present.
		GwtUtil.setSelectedValue(profile,selectProfile);
		final int startingCount = profile.getItemCount();
		if (startingCount>0)	{
			dialog.dialog.showRelativeTo(showNear);
		}

		// update the profile w/in a callback to get the current list....
		final SubscribeServiceAsync service = ServiceFactory.getSubscribeService();
		service.getNotificationProfiles(new SubscriptionCallback<ArrayList<DisplayValuePair>>() {
			@Override
			public void onSuccess(ArrayList<DisplayValuePair> list) {
GWT.log("list: "+list,null);
				GwtUtil.syncOptions(profile, list, true);
				GwtUtil.setSelectedValue(profile, selectProfile);
				// inform the parent dialog in case it wants to observe this...
				dialog.notifyOptions(list);
				// and only show now if we haven't yet shown...
				if (startingCount<=0) dialog.dialog.showRelativeTo(showNear);
			}
		});
	}
}
