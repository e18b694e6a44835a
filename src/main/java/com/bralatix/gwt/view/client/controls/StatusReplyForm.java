/*
 * A reply form that exposes its inherited widgets through StatusFormView and forwards the submit,
 * more and cancel clicks to a StatusReplyFormController. That controller is built with COMMENT
 * permission and the fqid of the entry being replied to. The constructor also starts live activity
 * for that fqid and adds inline mention suggestions to the content text area. On unload it drops
 * the file drop registration and unloads the suggest before the superclass unload runs.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineHTML;
import com.google.gwt.user.client.ui.TextArea;
import com.bralatix.gwt.file.client.FileDrop;
import com.bralatix.gwt.traction.client.Permission;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.controls.ComboBox;
import com.bralatix.gwt.traction.client.controls.InlineMentionMatcher;
import com.bralatix.gwt.traction.client.controls.InlineSuggest;
import com.bralatix.gwt.traction.client.controls.ProjectOracle;
import com.bralatix.gwt.traction.client.controls.ProjectSearch;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.ui.Throbber;
import com.tractionsoftware.gwt.user.client.ui.AutoSizingTextArea;

public class StatusReplyForm extends AbstractStatusReplyForm implements StatusFormView {

  public final StatusReplyFormController controller;
  private final InlineSuggest suggest;

  public StatusReplyForm(String fqid) {
    // The controller's constructor calls this view's getters right away to set tab indexes, the
    // project permission and drop handling, so the inherited widgets must already be set when this
    // runs.
    controller = new StatusReplyFormController(this, Permission.COMMENT, fqid);

    liveActivity.initializeForActivity(fqid, "newcomment", "entry_reply");
    // The suggest is bound to the text area inside the auto-sizing content widget, the same inner
    // widget the controller uses for its tab index and select-all.
    suggest = new InlineSuggest((TextArea) content.getWidget(), new InlineMentionMatcher());
  }

  // button click handlers, delegated to the controller

  @Override
  protected void submitClick(ClickEvent event) {
    controller.handleSubmitClick(event);
  }

  @Override
  protected void moreClick(ClickEvent event) {
    // Saves the text as a draft, then has the handler open that draft in the expanded form and
    // clears this form.
    controller.saveDraftAndOpenInExpandedForm(event);
  }

  @Override
  protected void cancelClick(ClickEvent event) {
    // Submit and cancel stay disabled until the handler's cancel callback succeeds or fails.
    controller.handleCancelClick(event);
  }

  @Override
  protected void onUnload() {
    // Removing the registration stops global file drop events from reaching the uploader of a form
    // that is no longer attached.
    controller.stopDropHandling();
    suggest.unload();
    super.onUnload();
  }

  // implemented to make StatusFormView happy

  @Override
  public Composite getMainWidget() {
    // The controller's uploader uses this widget's element as its drop target.
    return this;
  }

  @Override
  public ElementPanel getPrompt() {
    return null;
  }

  @Override
  public InlineHTML getIn() {
    return in;
  }

  @Override
  public AutoSizingTextArea getContent() {
    return content;
  }

  @Override
  public Anchor getCancelButton() {
    return cancel;
  }

  @Override
  public Button getSubmitButton() {
    return submit;
  }

  @Override
  public Throbber getSubmitThrobber() {
    return throbber;
  }

  @Override
  public ComboBox<Project, ProjectOracle, ProjectSearch> getProjectSelector() {
    return selector;
  }

  @Override
  public FileDrop getFileDrop() {
    return filedrop;
  }

  @Override
  public FlowPanel getAvatar() {
    return avatar;
  }

  @Override
  public AttachmentsView getAttachments() {
    return attachments;
  }
}
