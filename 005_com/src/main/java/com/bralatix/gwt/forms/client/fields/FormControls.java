/*
 * Builds a form's save, preview, finish-later, cancel and delete anchors, plus an auto-save status
 * and a status label, and passes their clicks to a Handler. setEditing decides what shows: while
 * editing, save, cancel and the auto-save status show, and delete, preview and finish-later also
 * need the handler to report support. Outside editing, only the status label shows. Clicks reach
 * the handler only while the controls are enabled. setHandler must be called before setEditing,
 * setStatus or any click, since all three dereference the handler.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineLabel;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.traction.client.Editor;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.util.GwtUtil;

public class FormControls extends Composite {

  public void setHandler(Handler handler) {
    this.handler = handler;
  }

  public void setSaveText(String saveButtonText) {
    save.setText(saveButtonText);
  }

  public void setCancelText(String cancelButtonText) {
    cancel.setText(cancelButtonText);
  }

  public void setPreviewText(String previewButtonText) {
    preview.setText(previewButtonText);
  }

  public void setEditing(boolean editing) {
    // Delete shows only when editing and the handler supports deletion.
    this.delete.setVisible( editing && this.handler.isDeleteSupported() );
    this.save.setVisible( editing );
    // Preview follows the draft-support flag, the same one that governs finish-later.
    this.preview.setVisible( editing && this.handler.isSaveDraftSupported() );
    this.cancel.setVisible( editing );
    this.savedraft.setVisible( editing && this.handler.isSaveDraftSupported() );
    this.autoSaveStatus.setVisible( editing );
    // The status label is shown exactly when the editing controls are hidden.
    this.status.setVisible( !editing );
  }

  public void setControlsEnabled(boolean enabled) {
    // This flag gates the click callbacks below. setEnabled is applied to four anchors; preview is
    // not among them, but its clicks are still gated by the flag.
    this.controlsEnabled = enabled;
    GwtUtil.setEnabled(this.delete, enabled);
    GwtUtil.setEnabled(this.save, enabled);
    GwtUtil.setEnabled(this.savedraft, enabled);
    GwtUtil.setEnabled(this.cancel, enabled);
  }

  public void setStatus(String message) {
    // A null message keeps the previous status text and switches to editing mode. A non-null
    // message replaces the text as HTML and leaves editing mode. The auto-save status is cleared
    // in both cases.
    if (message != null) this.status.getElement().setInnerHTML(message);
    this.autoSaveStatus.getElement().setInnerHTML("");
    setEditing(message == null);
  }

  public void reset() {
    // Returns to editing mode with the auto-save status cleared.
    setStatus(null);
  }

  /**
   * Set by setHandler and null until then.
   */
  private Handler handler;

  public interface Handler extends Editor.ControlsHandler {
  }

  public FormControls() {
    FlowPanel container = new FlowPanel();

    // The true flag makes the anchor treat its text as HTML, so the empty i element renders ahead
    // of the localized label.
    this.delete = new Anchor("<i></i>"+i18n.core.Delete(), true);
    this.delete.addStyleName("fm-delete");
    // Every control starts hidden until setEditing or setStatus runs.
    this.delete.setVisible(false);
    this.delete.addClickHandler(deleteClickHandler);
    container.add(this.delete);

    this.autoSaveStatus = new AutoSaveStatus();
    container.add(this.autoSaveStatus);

    this.save = new Anchor(i18n.core.Save(), true);
    this.save.addStyleName("button button-default fm-save");
    this.save.setVisible(false);
    this.save.addClickHandler(saveClickHandler);
    container.add(this.save);

    this.preview = new Anchor(i18n.core.Preview(), true);
    this.preview.addStyleName("button fm-savedraft");
    this.preview.setVisible(false);
    this.preview.addClickHandler(previewClickHandler);
    container.add(this.preview);

    this.savedraft = new Anchor(i18n.core.Finish_Later(), true);
    this.savedraft.addStyleName("button fm-savedraft");
    this.savedraft.setVisible(false);
    this.savedraft.addClickHandler(finishLaterClickHandler);
    container.add(this.savedraft);

    this.cancel = new Anchor(i18n.core.Cancel(), true);
    this.cancel.addStyleName("fm-cancel");
    this.cancel.setVisible(false);
    this.cancel.addClickHandler(cancelClickHandler);
    container.add(this.cancel);

    this.status = new InlineLabel("");
    this.status.addStyleName("fm-status");
    this.status.setVisible(false);
    container.add(this.status);

    // On a Composite, initWidget must run before addStyleName, which needs the wrapped element.
    initWidget(container);
    addStyleName("form-buttons");
  }

  /**
   * Starts true, so clicks reach the handler even if setControlsEnabled is never called.
   */
  private boolean controlsEnabled = true;
  public AutoSaveStatus autoSaveStatus;
  public Anchor cancel;
  public Anchor delete;
  public Anchor save;
  public Anchor savedraft;
  public Anchor preview;
  public InlineLabel status;

  public void setTabIndex(Form form) {
    // Numbering starts at the common form's next tab index plus its boost. For example, 10 and 100
    // give save 110, preview 111, finish-later 112, cancel 113 and delete 114. The counter is not
    // written back to the common form.
    int nextTabIndex = form.getCommon().getNextTabIndex()+form.getCommon().getBoostTabIndex();
    this.save.setTabIndex(nextTabIndex++);
    this.preview.setTabIndex(nextTabIndex++);
    this.savedraft.setTabIndex(nextTabIndex++);
    this.cancel.setTabIndex(nextTabIndex++);
    this.delete.setTabIndex(nextTabIndex);
  }

  /**
   * Field initializers run before the constructor body, so these handlers already exist when the
   * constructor attaches them.
   */
  private final ClickHandler saveClickHandler = new ClickHandler() {
    @Override
    public final void onClick(ClickEvent event) {
      onSaveClick();
    }
  };
  private final ClickHandler previewClickHandler = new ClickHandler() {
    @Override
    public final void onClick(ClickEvent event) {
      onPreviewClick();
    }
  };
  private final ClickHandler finishLaterClickHandler = new ClickHandler() {
    @Override
    public final void onClick(ClickEvent event) {
      onFinishLaterClick();
    }
  };
  private final ClickHandler cancelClickHandler = new ClickHandler() {
    @Override
    public final void onClick(ClickEvent event) {
      onCancelClick();
    }
  };
  private final ClickHandler deleteClickHandler = new ClickHandler() {
    @Override
    public final void onClick(ClickEvent event) {
      onDeleteClick();
    }
  };

  private final void onSaveClick() {
    // Clicks made while the controls are disabled are dropped silently.
    if (this.controlsEnabled) {
      this.handler.onSave();
    }
  }

  private final void onPreviewClick() {
    if (this.controlsEnabled) {
      this.handler.onPreview();
    }
  }

  private final void onFinishLaterClick() {
    if (this.controlsEnabled) {
      this.handler.onSaveDraft();
    }
  }

  private final void onCancelClick() {
    if (this.controlsEnabled) {
      this.handler.onCancel();
    }
  }

  private final void onDeleteClick() {
    if (this.controlsEnabled) {
      this.handler.onDelete();
    }
  }

}
