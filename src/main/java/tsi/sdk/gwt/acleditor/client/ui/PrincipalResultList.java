/*
 * Shows lookup results, errors and a no-match message inside one flow panel, and hands clicked
 * principals to an acceptor along with the list's namespace. Showing and hiding go to an outer
 * container when one is set, and otherwise to the list itself. One options object, shared by every
 * instance, decides whether the include-inactive checkbox and a close icon appear above the
 * results.
 */
package tsi.sdk.gwt.acleditor.client.ui;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.Principal;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.CloseIcon;

import java.util.ArrayList;

public class PrincipalResultList extends Composite {

	/**
	 * Starts unchecked; reset unchecks it again, and each user lookup's results set it to the
	 * value that was searched with.
	 */
	public InactiveUsers inactive = new InactiveUsers(false);

	private static final Options options = Options.get(PrincipalResultList.class);
	private final FlowPanel results;
	private PrincipalAcceptor acceptor = null;
	private String namespace = "";
	private Panel container;

	private CloseIcon close;

	/**
	 * Empty namespace, no acceptor and no container; callers attach an acceptor afterwards.
	 */
	public PrincipalResultList() {
		this("", null, null);
	}

	public PrincipalResultList(String namespace, PrincipalAcceptor acceptor, Panel container) {
		super();
		this.namespace = namespace;
		this.acceptor = acceptor;
		this.container = container;
		results = new FlowPanel();
		initWidget(results);
	}

	public void setAcceptor(PrincipalAcceptor acceptor) {
		this.acceptor = acceptor;
	}

	public void setContainer(Panel container) {
		this.container = container;
	}

	public void displayError(Throwable t) {
		results.clear();
		results.add(new Label(String.valueOf(t)));
		setVisible(true);
	}

	/**
	 * A null list clears and hides the panel, and an empty list shows the no-match message.
	 * Otherwise principals with a null encoding become separator labels (the first styled
	 * separator-first, later ones separator-rest), and the rest become clickable entries. For type
	 * p a note is appended in all three cases, even after a null reply has hidden the list.
	 */
	public void displayResults(char type, boolean inactive,
				   ArrayList<Principal> principals) {

		if (principals == null) {
			reset();
		}
		else
		if (principals.isEmpty()) {
			results.clear();
			addInactiveUsers(type, inactive);
			results.add(new HTML(i18n.core.acladmin_checknames_no_matches_message() + ""));
			setVisible(true);
		} else {
			boolean isFirstSeparator = true;

			results.clear();
			addInactiveUsers(type, inactive);
			for (Principal p : principals) {
				if (p.getEncoding() == null) {
					Label sep = new Label(p.getDisplayName());
					sep.addStyleName(isFirstSeparator ? "separator-first" : "separator-rest");
					isFirstSeparator = false;
					results.add(sep);
				} else {
					FlowPanel flow = new FlowPanel();
					PrincipalResult r = new PrincipalResult(p);
					addResultHandler(r);
					flow.add(r);
					results.add(flow);
				}
			}
			setVisible(true);
		}

		if (type == 'p')
			results.add(new Label(i18n.core.acladmin_checknames_principal_class_note()));

	}

	/**
	 * When a container is set, only the container is shown or hidden and the list's own visibility
	 * is left alone.
	 */
	@Override
	public void setVisible(boolean visible) {
		if (container != null)
			container.setVisible(visible);
		else
			super.setVisible(visible);
	}

	public void reset() {
		results.clear();
		setVisible(false);
		inactive.check.setValue(false);
	}

	/**
	 * The checkbox is added only for user lookups; the close icon is created once and the same
	 * icon is added again after each clear.
	 */
	private void addInactiveUsers(char type, boolean checked) {
		// Append the inactive users checkbox for user lookups, if enabled
		if (type == 'u' && options.getBoolean("showInactiveUsersCheckbox", true)) {
			inactive.check.setValue(checked);
			results.add(inactive);
		}

		if (options.getBoolean("showCloseIcon", false)) {
			if (close == null) {
				close = new CloseIcon();
				close.addClickHandler(new ClickHandler() {
					public void onClick(ClickEvent e) {
						reset();
					}});
			}
			results.add(close);
		}
	}

	/* Click handlers for dynamic buttons */
	public void addResultHandler(final PrincipalResult result) {
		result.add.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				accept(result.p);
			}});
	}

	/**
	 * Clicks are dropped while no acceptor is set.
	 */
	public void accept(Principal p) {
		if (acceptor != null)
			acceptor.accept(p, namespace);
	}

}
