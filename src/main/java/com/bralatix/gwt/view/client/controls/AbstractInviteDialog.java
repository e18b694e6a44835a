/*
 * Lays out an invitation form from top to bottom: hidden warning and error rows, a people picker,
 * a custom message box, a spaces picker, and an actions row with the send button, cancel link, a
 * throbber and a hidden status line. Only send and cancel are wired, each to its abstract hook.
 * Showing warnings, errors and status, and reading the pickers and the message, are left to
 * subclasses through the public fields.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineHTML;
import com.google.gwt.user.client.ui.TextArea;
import com.bralatix.gwt.pillbox.client.MemberPillBox;
import com.bralatix.gwt.pillbox.client.ProjectPillBox;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.ui.Throbber;

public abstract class AbstractInviteDialog extends Composite {

	public FlowPanel errors, warning;
	public MemberPillBox members;
	public TextArea message;
	public ProjectPillBox projects;
	public Anchor cancel;
	public Button send;
	public InlineHTML status;
	public Throbber throbber;
	
	public AbstractInviteDialog() {
		FlowPanel container = new FlowPanel();
		// The warning and error rows start hidden, so an untouched form shows no message area.
		warning = new FlowPanel();
		warning.addStyleName("invite-warning-row");
		warning.setVisible(false);
		container.add(warning);
		errors = new FlowPanel();
		errors.addStyleName("invite-errors-row");
		errors.setVisible(false);
		container.add(errors);
		FlowPanel membersRow = new FlowPanel();
		membersRow.addStyleName("invite-members-row");
		ElementPanel membersLabel = new ElementPanel("LABEL");
		membersLabel.getElement().setInnerHTML(""+i18n.core.gwtctrl_invitation_dialog_people_input_label());
		membersRow.add(membersLabel);
		// The member picker comes from an invitation-specific factory, while the project picker
		// uses the default one.
		members = MemberPillBox.createInstanceForInvitation();
		membersRow.add(members);
		container.add(membersRow);
		FlowPanel messageRow = new FlowPanel();
		messageRow.addStyleName("invite-message-row");
		ElementPanel messageLabel = new ElementPanel("LABEL");
		messageLabel.getElement().setInnerHTML(""+i18n.core.gwtctrl_invitation_dialog_custom_message_field_label());
		messageRow.add(messageLabel);
		message = new TextArea();
		messageRow.add(message);
		container.add(messageRow);
		FlowPanel projectsRow = new FlowPanel();
		projectsRow.addStyleName("invite-projects-row");
		ElementPanel projectsLabel = new ElementPanel("LABEL");
		projectsLabel.getElement().setInnerHTML(""+i18n.core.gwtctrl_invitation_dialog_spaces_input_label());
		projectsRow.add(projectsLabel);
		projects = ProjectPillBox.createDefaultInstance();
		projectsRow.add(projects);
		container.add(projectsRow);
		FlowPanel actionsRow = new FlowPanel();
		actionsRow.addStyleName("invite-actions-row");
		// The button is created with empty text and labelled afterwards through setText, so the
		// translated label is shown as plain text.
		send = new Button("", new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				sendClick(event);
			}
		});
		send.addStyleName("button");
		send.setText(""+i18n.core.gwtctrl_invitation_dialog_send_button_value());
		actionsRow.add(send);
		cancel = new Anchor(""+i18n.core.Cancel(),true);
		cancel.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				cancelClick(event);
			}
		});
		actionsRow.add(cancel);
		// The throbber and status line sit after cancel, so progress and results appear beside the
		// actions.
		throbber = new Throbber();
		actionsRow.add(throbber);
		status = new InlineHTML("");
		status.addStyleName("status");
		status.setVisible(false);
		actionsRow.add(status);
		container.add(actionsRow);
		
		initWidget(container);
	}
	
	/**
	 * Called on every click; send is never disabled here, so repeated clicks reach the hook
	 * repeatedly.
	 */
	protected abstract void sendClick(ClickEvent event);
	
	protected abstract void cancelClick(ClickEvent event);
	
}
