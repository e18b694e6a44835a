/*
 * Drives the lookup form for picking a user or group to add to an access list. A search box or the
 * lookup button sends a findPrincipals request to the admin RPC service. The reply either adds a
 * single match at once or fills the shared results list, whose clicks come back here through
 * accept. accept hands the principal to page script and scrolls the page's principal list to it.
 * It then either collapses the form or selects the search text for another entry, while userShow
 * and groupShow reset the form and pick which of the two sections is shown.
 */
package tsi.sdk.gwt.acleditor.client.ui;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.dom.client.OptionElement;
import com.google.gwt.dom.client.SelectElement;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.RootPanel;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.Principal;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import java.util.ArrayList;
import java.util.HashMap;

import tsi.sdk.gwt.traction.client.AdminService;
import tsi.sdk.gwt.traction.client.AdminServiceAsync;

/**
 * Generic add user form.
 * 
 */
public class AddPrincipal extends AddPrincipalSDL implements PrincipalAcceptor {

	/**
	 * scroll treats option i as starting at i times this many pixels, so option 20 maps to 220.
	 */
	private static final int SELECT_LINE_HEIGHT = 11;
	/**
	 * Offsets below this snap to 0, and no offset goes beyond scrollHeight minus this.
	 */
	private static final int SELECT_END_HEIGHT = 66;

	private final AdminServiceAsync admin;

	private Panel lookup = null;

	/**
	 * Read from options in the constructor; when true, accept collapses the form after each add.
	 */
	private boolean closeOnAccept = true;
	/**
	 * Always the opposite of closeOnAccept, so a form left open selects the search text for the
	 * next entry.
	 */
	private boolean selectAllOnAccept = false;

	/**
	 * Sent to the server wrapped in a Project and passed to the group editor; null means no
	 * project.
	 */
	private String project = null;
	private final String namespace = "";

	public AddPrincipal(String project) {
		// The RPC proxy has to be pointed at its servlet path before any findPrincipals call.
		admin = GWT.create(AdminService.class);
		ServiceDefTarget target = (ServiceDefTarget) admin;
		target.setServiceEntryPoint("/traction/gwt/admin");

		// Toggling the include-inactive checkbox reruns the user lookup at once with the new
		// value.
		results.inactive.check.addClickHandler(new ClickHandler() {

			@Override
			public void onClick(ClickEvent event) {
				inactiveClicked(event);
			}});

		// Clicks on list results and on the fixed visitor and everyone entries all end up in
		// accept below.
		results.setAcceptor(this);
		addResultHandler(visitor);
		addResultHandler(everyone);

		Options options = Options.get(this);

		closeOnAccept = options.getBoolean("closeOnAccept", true);
		selectAllOnAccept = (! closeOnAccept);

		this.project = project;

		// groupEditLink defaults to true; only an explicit false hides the edit-groups link.
		if (! options.getBoolean("groupEditLink", true))
			editgroups.setVisible(false);
	}

	@Override
	public void usearchEnter(KeyDownEvent event) {
		uLookup();
	}

	@Override
	public void usearchEsc(KeyDownEvent event) {
		close();
	}

	@Override
	public void ulookupClick(ClickEvent event) {
		uLookup();
		event.preventDefault();
	}

	@Override
	public void gsearchEnter(KeyDownEvent event) {
		gLookup();
	}
	
	@Override
	public void gsearchEsc(KeyDownEvent event) {
		close();
	}

	@Override
	public void glookupClick(ClickEvent event) {
		gLookup();
		event.preventDefault();
	}

	@Override
	public void ucloseClick(ClickEvent event) {
		close();
	}

	@Override
	public void gcloseClick(ClickEvent event) {
		close();
	}

	private void gLookup() {
		// A confirmation is asked only for a blank search; any text goes straight to the lookup.
		if (confirm(gsearch.getText(), i18n.core.acladmin_checknames_lookup_group_all_confirmation_message())) {
			gthrob.on();
			doLookup(gsearch.getText(), 'g', false);
		}
	}

	private void uLookup() {
		if (confirm(usearch.getText(), i18n.core.acladmin_checknames_lookup_user_all_confirmation_message())) {
			uthrob.on();
			// User lookups pass the checkbox state, while group lookups always pass false.
			doLookup(usearch.getText(), 'u', results.inactive.check.getValue());
		}
	}

	/**
	 * Returns true without a dialog when search is null or holds non-blank text; a blank string
	 * shows a confirm dialog with question and returns the user's answer.
	 */
	private boolean confirm(String search, String question) {
		return search == null || GwtUtil.isNotBlank(search) ||
		      Window.confirm(question);
	}

	/**
	 * The options map carries inactive as the string true or false. On success with a non-empty
	 * search and exactly one principal, that principal is added directly and the list cleared; any
	 * other reply, including one hit for an empty search, is shown in the list. Both throbbers are
	 * switched off in either callback because the caller switched on only one of them.
	 */
	public void doLookup(final String search, final char type, final boolean inactive) {
		HashMap<String, String> options = new HashMap<String, String>();
		options.put("inactive", inactive ? "true"
					: "false");
		Project p = (project != null ? new Project(project) : null);
		admin.findPrincipals(search, type, p, options, 
			new AsyncCallback<ArrayList<Principal>>() {

			@Override
			public void onSuccess(ArrayList<Principal> principals) {
				uthrob.off();
				gthrob.off();
				if ((! search.isEmpty()) &&
				    principals != null &&
				    principals.size() == 1) {
					accept(principals.get(0), "");
					results.reset();
				} else {
					results.displayResults(type, inactive, principals);
				}
			}

			@Override
			public void onFailure(Throwable t) {
				uthrob.off();
				gthrob.off();
				results.displayError(t);
			}

			});
	}

	/* Click handlers for dynamic buttons */
	public void addResultHandler(final PrincipalResult result) {
		// The fixed visitor and everyone entries are wired here rather than through the results
		// list, and reach accept with an empty namespace.
		result.add.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent e) { accept(result.p, ""); }});
	}

	private void inactiveClicked(ClickEvent event) {
		uthrob.on();
		doLookup(usearch.getText(), 'u', results.inactive.check.getValue());
	}

	/* Wire in to ACL Client Javascript */
	public static native void add(String aclType, Principal p, String namespace) /*-{
		$wnd.aclEditor.api.add(aclType, p, namespace);
	}-*/;
	
	/**
	 * Passes the principal to the page's ACL editor script under the acluser type and scrolls the
	 * principal list to it. When the form stays open, the text in the matching search box is
	 * selected so the next name can be typed over it.
	 */
	@Override
	public void accept(Principal p, String namespace) {
		add("acluser", p, "");
		scroll(p);
		if (closeOnAccept)
			close();
		else if (selectAllOnAccept)
			if (p.isGroup())
				gsearch.selectAll();
			else
				usearch.selectAll();
	}

	/**
	 * results.reset also unchecks the include-inactive checkbox.
	 */
	public void reset() {
		uthrob.off();
		gthrob.off();
		results.reset();
		usearch.setText("");
		gsearch.setText("");
	}

	/**
	 * RootPanel.get finds the page element with id acl_lookup; it is stored in lookup and made
	 * visible before the disclosure opens.
	 */
	public void userShow() {
		reset();
		upanel.setVisible(true);
		gpanel.setVisible(false);
		lookup = RootPanel.get("acl_lookup");
		lookup.setVisible(true);
		disclosure.setOpen(true);
		usearchFocus();
	}

	/**
	 * Same sequence as userShow, with the group section shown instead.
	 */
	public void groupShow() {
		reset();
		upanel.setVisible(false);
		gpanel.setVisible(true);
		lookup = RootPanel.get("acl_lookup");
		lookup.setVisible(true);
		disclosure.setOpen(true);
		gsearchFocus();
	}

	/**
	 * Only collapses the disclosure; the acl_lookup panel and any results are left as they are.
	 */
	public void close() {
		disclosure.setOpen(false);
	}

	@Override
	public void editgroupsClick(ClickEvent event) {
		showGroupEditor(project);
	}

	/**
	 * Looks for the option whose value equals the principal's encoding, first in the principal
	 * select and then in the group members selector. It scrolls only when the list overflows.
	 * Example: option 20 gives 220, and with scrollHeight 300 the max is 234, so 220 is kept;
	 * option 3 gives 33, below 66, so the list scrolls to the top. Any exception is swallowed and
	 * the scroll position is left unchanged.
	 */
	public void scroll(Principal p) {

		try {
			String encoding = p.getEncoding();

			Element elm = DOM.getElementById("acl_principals_select");
			if (elm == null)
				elm = DOM.getElementById("groups_members_selector");
			if (elm == null)
				return;

			SelectElement select = SelectElement.as(elm);

			if (select.getScrollHeight() > select.getClientHeight()) {

				NodeList<OptionElement> options = select.getOptions();

				for (int i = 0; i < options.getLength(); i += 1) {
					OptionElement option = options.getItem(i);
					if (encoding.equals(option.getValue())) {

						int top = i * SELECT_LINE_HEIGHT;
						int max = select.getScrollHeight() - SELECT_END_HEIGHT;

						if (top < SELECT_END_HEIGHT)
							top = 0;
						else if (top > max)
							top = max;

						select.setScrollTop(top);
						break;
					}
				}
			}

		} catch (Exception e) {
			/* In case we change names, or it isn't scrollable, etc */
		}
	}

	/* Wire in to Group Manager Javascript */
	private static native void showGroupEditor_(String query) /*-{
		$wnd.showGroupEditor(query);
	}-*/;

	/**
	 * Builds the query for the group editor script: a null project gives &server=true, and project
	 * docs gives &proj=docs.
	 */
	public static void showGroupEditor(String project) {
		if (project == null) {
			showGroupEditor_("&server=true");
		} else {
			showGroupEditor_("&proj=" + project);
		}
	}

}
