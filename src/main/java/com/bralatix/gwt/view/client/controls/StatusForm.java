/*
 * Runs a compact status form on AbstractStatusForm, passing submit and more clicks to a
 * StatusFormController that works through the StatusFormView getters. Named users get inline
 * mention suggestions on the text area. For other users the more link is hidden and there is no
 * suggester. On unload the form stops file-drop handling and releases the suggester before the
 * base unload runs.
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

public class StatusForm extends AbstractStatusForm
                        implements StatusFormView
{
    /**
     * Created before either constructor body runs, so when it receives this, suggest is not yet
     * assigned.
     */
    public final StatusFormController<StatusForm> controller = 
        new StatusFormController<StatusForm>(this, Permission.AUTHOR);

    private final InlineSuggest suggest;

    public StatusForm() {
        // Defaults to a named user.
        this(true);
    }

    public StatusForm(boolean namedUser) {
        if (namedUser) {
            // The suggester attaches to the TextArea wrapped by content.
            this.suggest = new InlineSuggest((TextArea) content.getWidget(), new InlineMentionMatcher());
        } else {
            this.more.setVisible(false);
            this.suggest = null;
        }
    }

    @Override
    protected void submitClick(ClickEvent event) {
        controller.handleSubmitClick(event);
    }

    @Override
    protected void moreClick(ClickEvent event) {
        controller.saveDraftAndOpenInExpandedForm(event);
    }

    @Override
    protected void onUnload() {
        controller.stopDropHandling();
        if (suggest != null) {
            // suggest is null for forms built with namedUser false.
            suggest.unload();
        }
        super.onUnload();
    }

    public Composite getMainWidget() {
        return this;
    }

    public ElementPanel getPrompt() {
        return prompt;
    }

    public InlineHTML getIn() {
        return in;
    }

    public AutoSizingTextArea getContent() {
        return content;
    }

    public Anchor getCancelButton() {
        // This form has no cancel link, so null is returned.
        return null;
    }

    public Button getSubmitButton() {
        return submit;
    }

    public Throbber getSubmitThrobber() {
        return throbber;
    }

    public ComboBox<Project, ProjectOracle, ProjectSearch> getProjectSelector() {
        return selector;
    }

    public FileDrop getFileDrop() {
        return filedrop;
    }

    public FlowPanel getAvatar() {
        // This form has no avatar panel, so null is returned.
        return null;
    }

    public AttachmentsView getAttachments() {
        return attachments;
    }
}
