/*
 * Builds the button bar under a form: save, preview, finish-later, cancel and delete anchors plus
 * an auto-save area and a read-only status label, and forwards clicks to a Handler. setEditing
 * switches between editing mode, where the buttons show, and status mode, where only the status
 * label shows. Which optional buttons appear is asked of the handler, so setHandler must run
 * before any call that ends in setEditing(true), such as reset. The shared controlsEnabled flag
 * gates every click, so disabled controls never reach the handler.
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

  /**
   * Receives all button actions and decides whether delete, preview and finish-later are offered;
   * it stays null until setHandler is called.
   */
  private Handler handler;
  /**
   * Each anonymous ClickHandler only forwards to a private method, where the controlsEnabled check
   * lives.
   */
  private final ClickHandler saveClickHandler = new ClickHandler() {
    public final void onClick(final ClickEvent event) {
      onSaveClick();
    }
  };
  private final ClickHandler previewClickHandler = new ClickHandler() {
    public final void onClick(final ClickEvent event) {
      onPreviewClick();
    }
  };
  private final ClickHandler finishLaterClickHandler = new ClickHandler() {
    public final void onClick(final ClickEvent event) {
      onFinishLaterClick();
    }
  };
  private final ClickHandler cancelClickHandler = new ClickHandler() {
    public final void onClick(final ClickEvent event) {
      onCancelClick();
    }
  };
  private final ClickHandler deleteClickHandler = new ClickHandler() {
    public final void onClick(final ClickEvent event) {
      onDeleteClick();
    }
  };

  public Anchor delete;
  public AutoSaveStatus autoSaveStatus;
  public Anchor cancel;
  public Anchor save;
  public Anchor savedraft;
  public Anchor preview;
  public InlineLabel status;

  public void setHandler(final Handler handler) {
    this.handler = handler;
  }

  public void setSaveText(final String saveButtonText) {
    save.setText(saveButtonText);
  }

  public void setCancelText(final String cancelButtonText) {
    cancel.setText(cancelButtonText);
  }

  public void setPreviewText(final String previewButtonText) {
    preview.setText(previewButtonText);
  }

  /**
   * When editing is false, && short-circuits, so the handler is not consulted and may still be
   * null; when true it must be set. Preview and finish-later both follow isSaveDraftSupported,
   * while save, cancel and the auto-save status follow editing alone.
   */
  public void setEditing(final boolean editing) {
    delete.setVisible(editing && handler.isDeleteSupported());
    save.setVisible(editing);
    preview.setVisible(editing && handler.isSaveDraftSupported());
    cancel.setVisible(editing);
    savedraft.setVisible(editing && handler.isSaveDraftSupported());
    autoSaveStatus.setVisible(editing);
    status.setVisible(!editing);
  }

  /**
   * The flag is what blocks clicks; preview is not passed to GwtUtil.setEnabled, but its click is
   * still ignored through onPreviewClick.
   */
  public void setControlsEnabled(final boolean enabled) {
    controlsEnabled = enabled;
    GwtUtil.setEnabled(delete, enabled);
    GwtUtil.setEnabled(save, enabled);
    GwtUtil.setEnabled(savedraft, enabled);
    GwtUtil.setEnabled(cancel, enabled);
  }

  /**
   * A null message keeps the previous status text but still clears the auto-save text and returns
   * to editing mode; a non-null message is written as HTML and switches to status mode. For
   * example, setStatus("Saved") hides the buttons and shows "Saved".
   */
  public void setStatus(final String message) {
    if (message != null) {
      status.getElement().setInnerHTML(message);
    }
    autoSaveStatus.getElement().setInnerHTML("");
    setEditing(message == null);
  }

  /**
   * Goes through setStatus(null) and so setEditing(true), which needs the handler to be set.
   */
  public void reset() {
    setStatus(null);
  }

  /**
   * The anchors are created with asHTML true and start hidden, so nothing shows until setEditing
   * or setStatus runs. The panel order is actions, delete, auto-save, status.
   */
  public FormControls() {
    final FlowPanel container = new FlowPanel();

    final FlowPanel actionButtonsContainer = new FlowPanel();
    actionButtonsContainer.addStyleName("form-buttons-actions");

    save = new Anchor(i18n.core.Save(), true);
    save.addStyleName("button button-default fm-save");
    save.setVisible(false);
    save.addClickHandler(saveClickHandler);
    actionButtonsContainer.add(save);

    preview = new Anchor(i18n.core.Preview(), true);
    preview.addStyleName("button fm-savedraft");
    preview.setVisible(false);
    preview.addClickHandler(previewClickHandler);
    actionButtonsContainer.add(preview);

    savedraft = new Anchor(i18n.core.Finish_Later(), true);
    savedraft.addStyleName("button fm-finishlater");
    savedraft.setVisible(false);
    savedraft.addClickHandler(finishLaterClickHandler);
    actionButtonsContainer.add(savedraft);

    cancel = new Anchor(i18n.core.Cancel(), true);
    cancel.addStyleName("fm-cancel");
    cancel.setVisible(false);
    cancel.addClickHandler(cancelClickHandler);
    actionButtonsContainer.add(cancel);

    container.add(actionButtonsContainer);

    final FlowPanel deleteContainer = new FlowPanel();
    deleteContainer.addStyleName("form-buttons-delete");

    // An empty <i> element is placed ahead of the translated text inside the same HTML anchor.
    delete = new Anchor("<i></i>" + i18n.core.Delete(), true);
    delete.addStyleName("fm-delete");
    delete.setVisible(false);
    delete.addClickHandler(deleteClickHandler);
    deleteContainer.add(delete);

    container.add(deleteContainer);

    final FlowPanel autoSaveContainer = new FlowPanel();
    autoSaveContainer.addStyleName("form-buttons-autosave");

    autoSaveStatus = new AutoSaveStatus();
    autoSaveContainer.add(autoSaveStatus);

    container.add(autoSaveContainer);

    final FlowPanel statusContainer = new FlowPanel();
    statusContainer.addStyleName("form-buttons-status");

    status = new InlineLabel("");
    status.addStyleName("fm-status");
    status.setVisible(false);
    statusContainer.add(status);

    container.add(statusContainer);

    initWidget(container);
    addStyleName("form-buttons");
  }

  /**
   * Starts true, so clicks work before setControlsEnabled is ever called.
   */
  private boolean controlsEnabled = true;

  /**
   * Numbers continue after the form's next index plus its boost, in button order. For example,
   * next 10 and boost 5 give save 15, preview 16, finish-later 17, cancel 18 and delete 19.
   */
  public void setTabIndex(final Form form) {
    int nextTabIndex = form.getCommon().getNextTabIndex() + form.getCommon().getBoostTabIndex();
    save.setTabIndex(nextTabIndex++);
    preview.setTabIndex(nextTabIndex++);
    savedraft.setTabIndex(nextTabIndex++);
    cancel.setTabIndex(nextTabIndex++);
    delete.setTabIndex(nextTabIndex);
  }

  private final void onSaveClick() {
    if (controlsEnabled) {
      handler.onSave();
    }
  }

  private final void onPreviewClick() {
    if (controlsEnabled) {
      handler.onPreview();
    }
  }

  private final void onFinishLaterClick() {
    if (controlsEnabled) {
      handler.onSaveDraft();
    }
  }

  private final void onCancelClick() {
    if (controlsEnabled) {
      handler.onCancel();
    }
  }

  private final void onDeleteClick() {
    if (controlsEnabled) {
      handler.onDelete();
    }
  }

  /**
   * Adds nothing to Editor.ControlsHandler; it gives this bar its own handler type.
   */
  public interface Handler extends Editor.ControlsHandler {
  }
}
