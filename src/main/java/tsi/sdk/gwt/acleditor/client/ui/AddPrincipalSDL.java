/*
 * Builds the widget tree for the add-principal form and turns key and click events into abstract
 * hooks for a subclass. A disclosure panel holds one inner panel with a user section and a group
 * section. The group section is hidden at first, and a results list stays hidden until a lookup
 * fills it. Each section has a close icon, a labelled search box, a lookup button, a throbber and
 * one fixed principal entry. All widgets are public fields created in this constructor, so they
 * already exist when a subclass constructor body runs.
 */
package tsi.sdk.gwt.acleditor.client.ui;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.DisclosurePanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.bralatix.gwt.traction.client.Principal;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.CloseIcon;
import com.bralatix.gwt.traction.client.ui.Throbber;
import com.bralatix.gwt.traction.client.util.GwtUtil;

public abstract class AddPrincipalSDL extends Composite {

	public DisclosurePanel     disclosure;
	public FlowPanel           upanel, gpanel;
	public TextBox             usearch, gsearch;
	public Button              ulookup, glookup;
	public Anchor              editgroups;
	public Throbber            uthrob, gthrob;
	/**
	 * Fixed entries for the visitor user and the everyone group; no click handler is attached
	 * here, so the subclass has to add one.
	 */
	public PrincipalResult     visitor, everyone;
	/**
	 * Made with the no-argument constructor, so it has no acceptor or container until one is set.
	 */
	public PrincipalResultList results;
	public CloseIcon           uclose, gclose;

	public AddPrincipalSDL() {

		FlowPanel container = new FlowPanel();
		disclosure = new DisclosurePanel();
		disclosure.addStyleName("addprincipal-container");
		disclosure.setAnimationEnabled(true);

			// The same panel is given to the disclosure as both header and content further down.
			FlowPanel toc = new FlowPanel();
			toc.addStyleName("addprincipal-container");

				FlowPanel inner = new FlowPanel();
				inner.addStyleName("addprincipal");

					// User Panel
					upanel = new FlowPanel();

						// Each close icon only forwards to its hook; what closing does is up to
						// the subclass.
						uclose = new CloseIcon();
						uclose.addClickHandler(new ClickHandler() {
							public void onClick(ClickEvent e) {
								ucloseClick(e);
							}});
						upanel.add(uclose);

						Label userLabel = new Label(i18n.core.acladmin_user_lookup_textbox_label() + "");
						userLabel.setText(i18n.core.acladmin_user_lookup_textbox_label() + "");
						upanel.add(userLabel);

						usearch = new TextBox();
						usearch.addStyleName("searchbox");
						// Enter and Escape are handled by two separate listeners, each ignoring
						// every other key; preventDefault stops the browser's own action for that
						// key before the hook runs.
						usearch.addKeyDownHandler(new KeyDownHandler() {
							public void onKeyDown(KeyDownEvent event) {
								int key = event.getNativeKeyCode();
								switch (key) {
									case KeyCodes.KEY_ENTER:
										event.preventDefault();
										usearchEnter(event);
										break;
									default:
								}
							}
						});
						usearch.addKeyDownHandler(new KeyDownHandler() {
							public void onKeyDown(KeyDownEvent event) {
								int key = event.getNativeKeyCode();
								switch (key) {
									case KeyCodes.KEY_ESCAPE:
										event.preventDefault();
										usearchEsc(event);
										break;
									default:
								}
							}
						});
						upanel.add(usearch);

						// The lookup button forwards to ulookupClick, which in AddPrincipal also
						// cancels the click's default action.
						ulookup = new Button(i18n.core.acladmin_name_lookup_button_value() + "", new ClickHandler() {
							public void onClick(ClickEvent e) {
								ulookupClick(e);
							}
						});
						upanel.add(ulookup);

						uthrob  = new Throbber();
						upanel.add(uthrob);

						// The visitor entry sits between two translated text fragments, so the
						// sentence around it comes wholly from i18n.
						FlowPanel visitorPanel = new FlowPanel();

						InlineLabel visitorBefore = new InlineLabel(i18n.core.acladmin_add_visitor_before() + "");
						visitorBefore.setText(i18n.core.acladmin_add_visitor_before() + "");
						visitorPanel.add(visitorBefore);

							visitor = new PrincipalResult(new Principal("system:u:visitor", i18n.core.Visitor() + "", false, "visitor"));
							visitorPanel.add(visitor);

						InlineLabel visitorAfter = new InlineLabel(i18n.core.acladmin_add_visitor_after() + "");
						visitorAfter.setText(i18n.core.acladmin_add_visitor_after() + "");
						visitorPanel.add(visitorAfter);

						// Add the visitor results
						upanel.add(visitorPanel);

					inner.add(upanel);

					// Group panel
					gpanel = new FlowPanel();
					// Only one section is meant to show at a time; AddPrincipal's userShow and
					// groupShow switch the two.
					gpanel.setVisible(false);

						gclose = new CloseIcon();
						gclose.addClickHandler(new ClickHandler() {
							public void onClick(ClickEvent e) {
								gcloseClick(e);
							}});
						gpanel.add(gclose);

						// The true argument makes the anchor treat its translated text as HTML.
						editgroups = new Anchor(i18n.core.acladmin_edit_groups_link() + "", true);
						editgroups.addStyleName("edit-groups");
						editgroups.addClickHandler(new ClickHandler() {
							public void onClick(ClickEvent e) {
								editgroupsClick(e);
							}});
						gpanel.add(editgroups);

						Label groupLabel = new Label(i18n.core.acladmin_group_lookup_textbox_label() + "");
						groupLabel.setText(i18n.core.acladmin_group_lookup_textbox_label() + "");
						gpanel.add(groupLabel);

						gsearch  = new TextBox();
						gsearch.addStyleName("searchbox");
						gsearch.addKeyDownHandler(new KeyDownHandler() {
							public void onKeyDown(KeyDownEvent event) {
								int key = event.getNativeKeyCode();
								switch (key) {
									case KeyCodes.KEY_ENTER:
										event.preventDefault();
										gsearchEnter(event);
										break;
									default:
								}
							}
						});
						gsearch.addKeyDownHandler(new KeyDownHandler() {
							public void onKeyDown(KeyDownEvent event) {
								int key = event.getNativeKeyCode();
								switch (key) {
									case KeyCodes.KEY_ESCAPE:
										event.preventDefault();
										gsearchEsc(event);
										break;
									default:
								}
							}
						});
						gpanel.add(gsearch);
						gpanel.add(glookup = new Button(i18n.core.acladmin_name_lookup_button_value() + "", new ClickHandler() {
							public void onClick(ClickEvent e) {
								glookupClick(e);
							}
						}));

						gthrob  = new Throbber();
						gpanel.add(gthrob);

						FlowPanel everyonePanel = new FlowPanel();

						InlineLabel everyoneBefore = new InlineLabel(i18n.core.acladmin_add_everyone_before() + "");
						everyoneBefore.setText(i18n.core.acladmin_add_everyone_before() + "");
						everyonePanel.add(everyoneBefore);

							everyone = new PrincipalResult(new Principal("system:g:everyone", i18n.core.acladmin_everyone_groups_heading() + "", false, "everyone"));
							everyonePanel.add(everyone);

						InlineLabel everyoneAfter = new InlineLabel(i18n.core.acladmin_add_everyone_after() + "");
						everyoneAfter.setText(i18n.core.acladmin_add_everyone_after() + "");
						everyonePanel.add(everyoneAfter);

						// Add the everyone group
						gpanel.add(everyonePanel);

					inner.add(gpanel);

					// Kept hidden until displayResults or displayError makes it visible.
					results = new PrincipalResultList();
					results.addStyleName("searchresults");
					results.setVisible(false);

				inner.add(results);
			toc.add(inner);
		disclosure.setHeader(toc);
		disclosure.setContent(toc);

		// Runs after toc has been placed in the disclosure, so getParent returns the element
		// holding it; horizontal overflow scrolls and vertical overflow is clipped.
		DOM.setStyleAttribute(toc.getParent().getElement(), "overflowX", "auto");
		DOM.setStyleAttribute(toc.getParent().getElement(), "overflowY", "hidden");

		container.add(disclosure);

		// initWidget wraps the outer container, so the disclosure is a child of the composite
		// rather than the composite itself.
		initWidget(container);
		addStyleName("gwt-Proteus");
	}

	/**
	 * The focus call is deferred, which lets it take effect after the panel has been made visible.
	 */
	protected void gsearchFocus() {
		GwtUtil.deferSetFocus(gsearch, true);
	}

	protected void usearchFocus() {
		GwtUtil.deferSetFocus(usearch, true);
	}

	/**
	 * Hooks called from the handlers built in the constructor; AddPrincipal implements each one.
	 */
	protected abstract void editgroupsClick(ClickEvent e);
	protected abstract void gcloseClick(ClickEvent e);
	protected abstract void glookupClick(ClickEvent e);
	protected abstract void gsearchEnter(KeyDownEvent e);
	protected abstract void gsearchEsc(KeyDownEvent e);
	protected abstract void ucloseClick(ClickEvent e);
	protected abstract void ulookupClick(ClickEvent e);
	protected abstract void usearchEnter(KeyDownEvent e);
	protected abstract void usearchEsc(KeyDownEvent e);
}
