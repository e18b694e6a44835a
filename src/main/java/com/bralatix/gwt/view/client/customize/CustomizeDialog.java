/*
 * Runs a single popup for editing skin settings: it lists skin options from a remote customize
 * service, shows the selected option's settings in form widgets, previews its CSS and writes edits
 * back as drafts or saved options. Opening goes from show through GWT.runAsync and getInstance
 * into ShowDialogSplitCodeCallback, which resets the dirty flags, switches to compact mode, sets
 * the project and calls loadThenShow. Each server reply reaches an UpdateDialogCallback subclass,
 * which syncs the selector, renders the returned data, adjusts the dirty flags and shows the
 * popup. Widget edits go to DirtyHandler, which enables Apply and Save and, for most events, saves
 * a draft at once. curData, the two dirty flags and ignoreOnSelectionEvents are the state these
 * paths share.
 */
package com.bralatix.gwt.view.client.customize;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.FocusWidget;
import com.google.gwt.user.client.ui.PopupPanel;
import com.bralatix.gwt.dialogs.client.ui.TractionDialogBox;
import com.bralatix.gwt.dialogs.client.ui.TractionMessageBox;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.ObviousDisplayValuePairProvider;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.controls.MultiSelector;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.i18nMsg;
import com.bralatix.gwt.traction.client.rpc.AsyncSuccessCallback;
import com.bralatix.gwt.traction.client.rpc.RunAsyncSuccessCallback;
import com.bralatix.gwt.traction.client.rpc.SplitCodeCallback;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.ui.ToggleButtonGroup;
import com.bralatix.gwt.traction.client.util.Callback;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.css.CssManager;
import com.bralatix.gwt.view.client.event.ProjectChangeEvent;
import com.bralatix.gwt.view.client.event.ProjectChangeHandler;
import com.bralatix.gwt.view.client.rpc.AsyncLoadingCallback;

import java.util.HashMap;

/**
 * The widget fields used here (skinlist, save, apply, the color boxes and the grid buttons) and
 * the click hooks come from AbstractCustomizeDialog; this class wires them to the service and
 * keeps one instance in the static field instance.
 */
public class CustomizeDialog extends AbstractCustomizeDialog {

  //
  // Modal Dialog loading
  //

  private static final class CustomizeDialogSplitCodeCallback extends RunAsyncSuccessCallback {
    /**
     * Receives the singleton once the code fragment has loaded, so the dialog is only built inside
     * the runAsync path.
     */
    private final SplitCodeCallback<CustomizeDialog> callback;

    private CustomizeDialogSplitCodeCallback(SplitCodeCallback<CustomizeDialog> callback) {
      this.callback = callback;
    }

    @Override
    public final void onSuccess() {
      // getInstance() creates the dialog on first use and returns the same object on every later
      // load.
      callback.ready(CustomizeDialog.getInstance());
    }
  }

  private static final class ShowDialogSplitCodeCallback extends SplitCodeCallback<CustomizeDialog> {
    private final Project project;

    private ShowDialogSplitCodeCallback(Project project) {
      this.project = project;
    }

    @Override
    public final void ready(CustomizeDialog dialog) {
      // Order matters: the dirty flags are cleared and compact mode set before loading, and the
      // project is stored before any save reads it through getProjectName.
      dialog.dirty.onDialogReady();
      dialog.hideControlsForCustomize();
      dialog.setProject(project);
      dialog.loadThenShow();
    }
  }

  public static final void showForServer() {
    // A null project means the server-wide default; setProject then titles the dialog with
    // Server_Default.
    show(null);
  }

  public static final void showForProject(Project project) {
    show(project);
  }

  private static final void show(Project project) {
    getInstance(new ShowDialogSplitCodeCallback(project));
  }

  public static final boolean isOpen() {
    // Stays false until the async fragment has run and created the instance.
    return instance != null && instance.dialog.isShowing();
  }

  public static final void showFromJavascript() {
    showForProject(ViewEngine.getSingleProject());
  }

  /**
   * Publishes window.CustomizeDialog.show so page script can open the dialog for ViewEngine's
   * single project.
   */
  public static native void setupJavascript() /*-{
    $wnd.CustomizeDialog = { show : @com.bralatix.gwt.view.client.customize.CustomizeDialog::showFromJavascript() };
  }-*/;

  /**
   * Created lazily by getService and shared by every call.
   */
  private static CustomizeServiceAsync service = null;
  private static CustomizeDialog instance = null;

  /**
   * Loading through GWT.runAsync lets the dialog code sit in its own fragment; the callback
   * receives the instance when it is ready.
   */
  private static final void getInstance(SplitCodeCallback<CustomizeDialog> callback) {
    GWT.runAsync(new CustomizeDialogSplitCodeCallback(callback));
  }

  private static final CustomizeDialog getInstance() {
    if (instance == null) {
      instance = new CustomizeDialog();
    }
    return instance;
  }

  /**
   * The entry point is set only when the proxy is created; later calls return the same proxy.
   */
  public static final CustomizeServiceAsync getService() {
    if (service == null) {
      service = GWT.create(CustomizeService.class);
      ServiceDefTarget target = (ServiceDefTarget) service;
      target.setServiceEntryPoint("/traction/gwt/customize");
    }
    return service;
  }

  /**
   * Does nothing until the dialog has been created once.
   */
  public static final void makeDirtyIfDifferent(String curName) {
    if (instance != null) {
      instance.makeDirtyIfDifferentImpl(curName);
    }
  }

  private final class InitialLoadUpdateDialogCallback extends UpdateDialogCallback {
    @Override
    protected final void updateDirtyState(CustomizeResponse response) {
      // A draft selection turns both flags on, so Apply and Save start enabled; a saved option
      // turns both off.
      boolean isDraft = response.selection.option.isDraft();
      dirty.setDirty(isDraft, isDraft);
    }
  }

  private final class AfterDeleteUpdateDialogCallback extends UpdateDialogCallback {
    @Override
    protected final void updateDirtyState(CustomizeResponse response) {
      // No-op: Update the dialog as we normally would, but don't
      // change the dirty state behavior.
    }
  }

  private final class AfterRenameUpdateDialogCallback extends UpdateDialogCallback {
    @Override
    protected final void updateDirtyState(CustomizeResponse response) {
      // No-op: Update the dialog as we normally would, but don't
      // change the dirty state behavior.
    }
  }

  /**
   * Tracks two flags: settingIsDirty (some setting changed) and cssIsCustomized (the CSS differs
   * from a saved option). Apply is enabled when either is set, Save only when the CSS flag is. For
   * example setDirty(true, false) enables Apply and disables Save.
   */
  private final class DirtyHandler implements ChangeHandler, ClickHandler, ValueChangeHandler<String>, KeyUpHandler {
    private boolean settingIsDirty = false;
    /**
     * Starts true, but onDialogReady clears it before the first load, because opening always goes
     * through ShowDialogSplitCodeCallback.
     */
    private boolean cssIsCustomized = true;

    public void setDirty(boolean settingIsDirty, boolean cssIsCustomized) {
      // Enabling uses the arguments, not the old field values, so the buttons always match the
      // flags stored right after.
      setControlWidgetEnabled(apply, settingIsDirty || cssIsCustomized);
      setControlWidgetEnabled(save, cssIsCustomized);
      this.settingIsDirty = settingIsDirty;
      this.cssIsCustomized = cssIsCustomized;
    }

    public void onDialogReady() {
      setDirty(false, false);
    }

    /**
     * DRAFT marks both flags; SAVE_ONLY clears only the CSS flag and keeps the setting flag;
     * SAVE_AND_APPLY clears both.
     */
    public void onSetData(SaveMode mode) {
      switch (mode) {
        case DRAFT:
          setDirty(true, true);
          break;
        case SAVE_ONLY:
          setDirty(settingIsDirty, false);
          break;
        case SAVE_AND_APPLY:
          setDirty(false, false);
          break;
      }
    }

    public void onKeyUp(KeyUpEvent event) {
      // Typing in overrides marks the setting dirty, keeps the CSS flag and sends no draft, so no
      // request is made per keystroke; the later value change sends one.
      onEvent(false, cssIsCustomized);
    }

    public void onClick(ClickEvent event) {
      onEvent(true, true);
    }

    public void onValueChange(ValueChangeEvent event) {
      onEvent(true, true);
    }

    private final FocusWidget[] widgets() {
      return new FocusWidget[] { save, apply };
    }

    /**
     * Choosing another entry in skinlist only sets the setting flag and sends no draft; the switch
     * itself runs through the selector's selection handler.
     */
    public void onChange(ChangeEvent event) {
      // The restore selbox is a special case, we don't want to set CSS-callback
      boolean isSkinList = event.getSource() == skinlist;
      onEvent(!isSkinList, !isSkinList);
    }

    private void onEvent(boolean autoSubmitDraft, boolean isCustomized) {
      // With autoSubmitDraft, submitOnDirty saves a DRAFT, and its reply calls onSetData(DRAFT),
      // which sets both flags again.
      setDirty(true, isCustomized);
      if (autoSubmitDraft) {
        submitOnDirty();
      }
    }
  }

  /**
   * Registered in the constructor, so the title and the project name sent with saves follow global
   * project changes.
   */
  private final ProjectChangeHandler projectChangeHandler = new ProjectChangeHandler() {
    public final void onProjectChange(ProjectChangeEvent event) {
      setProject(event.getProject());
    }
  };

  private abstract class UpdateDialogCallback extends AsyncLoadingCallback<CustomizeResponse> {
    @Override
    protected void onSuccessImpl(CustomizeResponse response) {
      // Syncs the option list first, so the selection set next can be found by value.
      selector.sync(response.options, false);
      // When the reply has no selection, only the list is refreshed and the popup is still shown.
      if (response.selection != null) {
        setCurrentOption(response.selection.option);
        setCurrentData(response.selection);
        // Subclasses decide how the dirty flags react; the delete and rename callbacks leave them
        // unchanged.
        updateDirtyState(response);
      }
      CustomizeDialog.this.show();
    }

    protected abstract void updateDirtyState(CustomizeResponse response);
  }

  private final SelectionHandler<CustomizeOption> optionSelectionHandler =
    new SelectionHandler<CustomizeOption>() {
      public final void onSelection(SelectionEvent<CustomizeOption> event) {
        // setSelection raises this flag, so selecting from code does not start a confirmation or a
        // data fetch.
        if (!ignoreOnSelectionEvents) {
          confirmSelection(
              event.getSelectedItem(), new SelectionConfirmationCallback(event.getSelectedItem()));
        }
      }
    };

  private final class SelectionConfirmationCallback implements Callback<Boolean> {
    private final CustomizeOption selectedItem;

    private SelectionConfirmationCallback(CustomizeOption selectedItem) {
      this.selectedItem = selectedItem;
    }

    public final void notify(Boolean confirmed) {
      // On false nothing happens here; confirmSelection has already handled the discard or keep
      // path.
      if (confirmed) {
        setCurrentOption(selectedItem);
        getCurrentData(selectedItem);
      }
    }
  }

  private final AsyncSuccessCallback<CustomizeData> getDataCallback =
      new AsyncSuccessCallback<CustomizeData>() {
        @Override
        public final void onSuccess(CustomizeData data) {
          // Only replaces curData and re-renders the widgets; the dirty flags are left unchanged.
          setCurrentData(data);
        }
      };

  private final PopupPanel.PositionCallback showPanelPositionCallback = new PopupPanel.PositionCallback() {
    private static final int MARGIN_PX = 5;

    public void setPosition(int offsetWidth, int offsetHeight) {
      // Float top right.
      dialog.setPopupPosition(Window.getClientWidth() - offsetWidth - MARGIN_PX, MARGIN_PX);
    }
  };

  private final TractionMessageBox.Handler switchHandler = new TractionMessageBox.Handler() {
    public final boolean onClick(TractionMessageBox msgbox, int buttonIndex) {
      // Index 1 is Discard_Changes in the button array cancelClick passes; Keep_Editing is index
      // 0, the default and the Escape choice, and does nothing.
      if (buttonIndex == 1) {
        onCancelConfirmed();
      }
      return true;
    }

    private final void onCancelConfirmed() {
      // Passes null as the option to select afterwards, because the dialog closes once the delete
      // succeeds.
      getService().deleteOption(curData.option.getValue(), null, deleteOnCancelCallback);
    }
  };

  private final AsyncLoadingCallback<CustomizeResponse> deleteOnCancelCallback =
      new AsyncLoadingCallback<CustomizeResponse>() {
    @Override
    protected final void onSuccessImpl(CustomizeResponse response) {
      // Hides the popup and has CssManager restore its previous CSS, dropping the discarded
      // preview.
      dialog.hide();
      CssManager.get().restore();
    }
  };

  private final TractionDialogBox dialog = new TractionDialogBox(false, false, false);
  private final MultiSelector<CustomizeOption> selector;
  private final DirtyHandler dirty;
  private final ToggleButtonGroup<String> grid = new ToggleButtonGroup<String>();

  private Project project;

  /**
   * True only inside setSelection, around selectByValue.
   */
  private boolean ignoreOnSelectionEvents = false;
  /**
   * Null until the first data arrives; save, saveClick, applyClick and deleteClick read it without
   * a check.
   */
  private CustomizeData curData;

  private CustomizeDialog() {
    // The popup wraps this widget; the selector binds the option list to the skinlist box.
    dialog.setWidget(this);
    dialog.addStyleName("customize-dialog");
    dialog.addStyleName("gwt-Proteus");
    dialog.setText(i18n.core.gwtctrl_skin_customize_dialog_title());
    selector = new MultiSelector<CustomizeOption>(skinlist, new ObviousDisplayValuePairProvider());
    selector.addSelectionHandler(optionSelectionHandler);

    // Save stays hidden until customize mode shows it.
    save.setVisible(false);

    // TODO: Eliminate dirty as a separate concept.
    dirty = new DirtyHandler();
    // Color boxes and the grid report value changes and the selects report change events; both
    // send a draft, while overrides key-ups do not.
    skinlist.addChangeHandler(dirty);
    grid.addValueChangeHandler(dirty);
    // The grid's values "1" to "6" go to proteus_grid in submit; render falls back to "1".
    grid.add(grid1, "1");
    grid.add(grid2, "2");
    grid.add(grid3, "3");
    grid.add(grid4, "4");
    grid.add(grid5, "5");
    grid.add(grid6, "6");
    banner_bgcolor.addValueChangeHandler(dirty);
    banner_color.addValueChangeHandler(dirty);
    tabs_bgcolor.addValueChangeHandler(dirty);
    tabs_color.addValueChangeHandler(dirty);
    tabs_selected_color.addValueChangeHandler(dirty);
    tabs_shadow.addChangeHandler(dirty);
    tabs2_bgcolor.addValueChangeHandler(dirty);
    tabs2_color.addValueChangeHandler(dirty);
    tabs2_selected_color.addValueChangeHandler(dirty);
    tabs2_shadow.addChangeHandler(dirty);
    feed_selected_bgcolor.addValueChangeHandler(dirty);
    feed_selected_bdcolor.addValueChangeHandler(dirty);
    title_color.addValueChangeHandler(dirty);
    body_bgcolor.addValueChangeHandler(dirty);
    body_texture.addChangeHandler(dirty);
    link_color.addValueChangeHandler(dirty);
    link_hover_color.addValueChangeHandler(dirty);
    sidebar_hide_threshold.addChangeHandler(dirty);
    font.addChangeHandler(dirty);
    logo_bgcolor.addValueChangeHandler(dirty);
    logo_space_top.addChangeHandler(dirty);
    logo_space_right.addChangeHandler(dirty);
    logo_space_bottom.addChangeHandler(dirty);
    logo_space_left.addChangeHandler(dirty);
    overrides.addKeyUpHandler(dirty);
    overrides.addValueChangeHandler(dirty);

    Global.events.addHandler(ProjectChangeEvent.getType(), projectChangeHandler);
  }

  public void setProject(Project project) {
    // Example: with no project the title becomes the dialog title followed by ": " and the
    // Server_Default text.
    dialog.setText(i18n.core.gwtctrl_skin_customize_dialog_title() + ": " +
        (project != null ? project.getDisplayName() : i18n.core.Server_Default()));
    this.project = project;
  }

  private String getProjectName() {
    return project != null ? project.getName() : null;
  }

  /**
   * When the current data is a draft, the user must choose. Discard deletes the draft and asks the
   * server to select newOption, and the AfterDelete callback renders the reply. Keep puts the old
   * option back in the selector. Both paths report false, so no second fetch runs. Without a draft
   * the switch goes ahead at once.
   */
  private void confirmSelection(final CustomizeOption newOption, final Callback<Boolean> confirmed) {
    if (curData != null && curData.option.isDraft()) {
      TractionMessageBox.Handler switchHandler = new TractionMessageBox.Handler() {
        public boolean onClick(TractionMessageBox msgbox, int buttonIndex) {
          if (buttonIndex == 1) {
            getService().deleteOption(curData.option.getValue(), newOption.getValue(),
                new AfterDeleteUpdateDialogCallback());
          } else {
            setSelection(curData.option.getValue());
          }
          confirmed.notify(false);
          return true;
        }
      };
      TractionMessageBox.create(i18n.core.gwtrpc_tab_workinprogress(), false)
          .msg(i18n.core.gwtctrl_skin_customize_dialog_confirmation_message_switch())
          .buttons(new String[] {i18n.core.Keep_Editing(), i18n.core.Discard_Changes()}, 0).esc(0)
          .handler(switchHandler).showModal();
    } else {
      confirmed.notify(true);
    }
  }

  public void setSelection(String value) {
    // Selecting from code would otherwise fire the selection handler and ask again.
    ignoreOnSelectionEvents = true;
    selector.selectByValue(value);
    ignoreOnSelectionEvents = false;
  }

  private final void setCurrentOption(CustomizeOption option) {
    String css = option.getCss();
    // A non-null CSS is applied at once as a live preview.
    if (css != null) {
      CssManager.get().setCustomCss(css);
    }
    setSelection(option.getValue());
    // Type 1 options are installed ones and cannot be renamed or deleted.
    setEnabled(rename, option.getType() != 1);
    setEnabled(delete, option.getType() != 1);
  }

  /**
   * Sets the widget's enabled state and the "disabled" style class together, so the look matches
   * the state.
   */
  private static void setControlWidgetEnabled(FocusWidget widget, boolean enabled) {
    widget.setEnabled(enabled);
    ElementPanel.toggleStyleName(widget, "disabled", !enabled);
  }

  private final void setEnabled(Anchor anchor, boolean enabled) {
    ElementPanel.toggleStyleName(anchor, "disabled", !enabled);
    anchor.setEnabled(enabled);
  }

  private final void getCurrentData(CustomizeOption option) {
    // The reply goes to getDataCallback, which renders the fetched data.
    getService().getData(option.getValue(), getDataCallback);
  }

  private final void setCurrentData(CustomizeData data) {
    curData = data;
    render(data);
  }

  private final void loadThenShow() {
    // Sends the current CSS name so the server can return the matching option as the selection.
    getService().getOptions(CssManager.get().getCurrentName(), new InitialLoadUpdateDialogCallback());
  }

  private final void show() {
    dialog.setPopupPositionAndShow(showPanelPositionCallback);
  }

  private void setControlsForCustomize(boolean visible) {
    // Toggle visibility depending on customize/non-customize mode.
    save.setVisible(visible);
    customize.setVisible(!visible);
    copy.setVisible(visible);
    rename.setVisible(visible);
    delete.setVisible(visible);
    custom.setVisible(visible);

    // Resize the dialog.
    if (visible) {
      dialog.setWidth("385px");
    } else {
      dialog.setWidth("");
      dialog.getElement().getStyle().setProperty("minWidth", "210px");
    }
  }

  private void hideControlsForCustomize() {
    setControlsForCustomize(false);
  }

  private void showControlsForCustomize() {
    setControlsForCustomize(true);
    // Fetches fresh data for the selected option before the popup is shown again in the wider
    // mode.
    getCurrentData(selector.getSingleSelected());
    show();
  }

  @Override
  public void copyClick(ClickEvent event) {
    // Copy the current skin (prompt for new name.)
    if (curData == null) {
      return;
    }

    String displayName = Window.prompt(
        i18n.core.gwtctrl_skin_customize_dialog_prompt_message_copy_name(),
        curData.option.getRealName());

    // Asks before overwriting an existing custom name and never allows an installed name.
    displayName = promptSafeName(displayName, true, false);
    if (displayName != null) {
      // Marks only the setting flag before saving; the SAVE_ONLY reply then clears the CSS flag
      // again.
      dirty.setDirty(true, false);
      save(displayName, SaveMode.SAVE_ONLY);
    }
  }

  @Override
  public void renameClick(ClickEvent event) {
    // Prompt for new name, then rename the skin.
    if (curData == null) {
      return;
    }

    String displayName = Window.prompt(
        i18n.core.gwtctrl_skin_customize_dialog_prompt_message_new_name(),
        curData.option.getRealName());
    displayName = promptSafeName(displayName, true, false);
    if (displayName != null) {
      // The rename callback updates the dialog but keeps the dirty flags.
      getService().renameOption(
          curData.option.getValue(), displayName, new AfterRenameUpdateDialogCallback());
    }
  }

  @Override
  public void deleteClick(ClickEvent event) {
    // Check if they really want to delete it and do it already!
    switch (curData.option.getType()) {
      case 2:
      case 3:
        if (Window.confirm(
            i18nMsg.core.gwtctrl_skin_customize_dialog_confirmation_message_delete(
                curData.option.getDisplayText()) + "\n\n" +
                i18n.core.gwtctrl_skin_customize_dialog_confirmation_message_delete_ok() + "\n" +
                i18n.core.gwtctrl_skin_customize_dialog_confirmation_message_delete_cancel())) {
          dirty.setDirty(true, false);
          // Sends the current CSS name so the reply selects that option after the delete.
          getService().deleteOption(curData.option.getValue(),
              CssManager.get().getCurrentName(), new AfterDeleteUpdateDialogCallback());
        }
        // TODO: display an alert message when the delete failed.
    }
  }

  @Override
  public void customizeClick(ClickEvent event) {
    // Show the '+' stuff.
    showControlsForCustomize();
  }

  /** Save the skin (prompt if different than the base skin.) */
  @Override
  protected void saveClick(ClickEvent event) {
    String displayName = curData.option.getRealName();
    // When the CSS is not customized an installed name may be kept, so settings save under it
    // without a prompt; overwriting is not confirmed here.
    displayName = promptSafeName(displayName, false, !dirty.cssIsCustomized);
    if (displayName != null) {
      save(displayName, SaveMode.SAVE_ONLY);
    }
  }

  /** Save the skin (prompt if different than the base skin.) */
  @Override
  public void applyClick(ClickEvent event) {
    String displayName = curData.option.getRealName();
    // Same name rules as saveClick, but SAVE_AND_APPLY also closes the dialog when the reply
    // arrives.
    displayName = promptSafeName(displayName, false, !dirty.cssIsCustomized);
    if (displayName != null) {
      save(displayName, SaveMode.SAVE_AND_APPLY);
    }
  }

  /** Throw away the change and possibly prompt/delete if there's a draft. */
  @Override
  public final void cancelClick(ClickEvent event) {
    // If they actually customized the CSS, then prompt to discard.
    if (dirty.cssIsCustomized) {
      // The discard choice goes to switchHandler, which deletes the draft before closing.
      TractionMessageBox.create(i18n.core.gwtrpc_tab_workinprogress(), false)
          .msg(i18n.core.gwtctrl_skin_customize_dialog_confirmation_message_cancel())
          .buttons(new String[] {i18n.core.Keep_Editing(), i18n.core.Discard_Changes()}, 0).esc(0)
          .handler(switchHandler).showModal();
    } else {
      // Nothing customized, so the dialog closes and CssManager's previous CSS is restored without
      // asking.
      dialog.hide();
      CssManager.get().restore();
    }
  }

  /**
   * Prompt the user with a name that isn't the system default or a name that they have already used.
   */
  private String promptSafeName(String displayName, boolean promptOverwrite, boolean allowInstalled) {
    // Loops until the name matches no option, matches a custom option the user accepts, or matches
    // an installed one when allowed. For example "Blue" matching an installed option with
    // allowInstalled false prompts for another name; "Blue 2" matches nothing and is returned.
    // Cancelling any prompt or confirm returns null.
    if (displayName == null) {
      return null;
    }
    boolean isNameOk = false;
    while (!isNameOk) {

      CustomizeOption option = findFirstOptionByDisplayName(displayName);
      if (option != null) {
        if (option.getType() == 1) {
          if (allowInstalled) {
            isNameOk = true;
          } else {
            displayName = Window.prompt(
                i18nMsg.core.gwtctrl_skin_customize_dialog_prompt_message_uneditable_alt_name(
                    displayName), displayName);
            if (displayName == null) {
              return null;
            }
          }
          // Checks the new name again, since it may also match an option.
          continue;
        } else {
          if (promptOverwrite &&
            !Window.confirm(
                i18nMsg.core.gwtctrl_skin_customize_dialog_confirmation_message_overwrite(displayName))) {
            return null;
          } else {
            isNameOk = true;
            continue;
          }
        }
      } else {
        isNameOk = true;
        continue;
      }
    }
    return displayName;
  }

  /**
   * Linear scan that compares against the display text and returns the first match; displayName is
   * non-null because promptSafeName returns early on null.
   */
  private CustomizeOption findFirstOptionByDisplayName(String displayName) {
    for (int i = 0; i < selector.getItemCount(); i++) {
      CustomizeOption cur = selector.getItem(i);
      if (displayName.equals(cur.getDisplayText())) {
        return cur;
      }
    }
    return null;
  }

  public void submitOnDirty() {
    // Forcefully submit as a draft. Use whatever the current name is.
    if (curData != null) {
      // Reuses the current real name and the DRAFT mode; without data there is nothing to send.
      save(curData.option.getRealName(), SaveMode.DRAFT);
    }
  }

  public void save(String displayName, SaveMode mode) {
    // Writes the widget values into curData.data in place, so the map sent is also the one kept
    // locally; requires curData to be non-null.
    submit(curData.data);
    curData.data.put("display_name", displayName);
    getService().setData(
        displayName, curData, getProjectName(), ViewEngine.skinName,
        mode, new SetDataUpdateDialogCallback(mode));
  }

  private final class SetDataUpdateDialogCallback extends UpdateDialogCallback {
    private final SaveMode mode;

    private SetDataUpdateDialogCallback(SaveMode mode) {
      this.mode = mode;
    }

    @Override
    protected final void onSuccessImpl(CustomizeResponse response) {
      // The super call runs first: it renders the reply and calls updateDirtyState, which passes
      // the mode to onSetData.
      super.onSuccessImpl(response);

      // Relies on the reply carrying a selection, as it reads the option without a null check.
      CustomizeOption option = response.selection.option;
      // Passes the saved option's CSS and value to CssManager, so the page keeps the saved skin.
      CssManager.get().updateFromCustomizeDialog(option.getCss(), option.getValue());
      if (SaveMode.SAVE_AND_APPLY == mode) {
        dialog.hide();
      }
    }

    @Override
    protected final void updateDirtyState(CustomizeResponse response) {
      dirty.onSetData(mode);
    }
  }

  /**
   * Reads each widget as raw text or selected value with no checks; keys match those render reads.
   */
  public void submit(HashMap<String, String> data) {
    // 1 column
    data.put("proteus_grid", grid.getValue());
    // 2 banner
    data.put("proteus_banner_bgcolor", banner_bgcolor.getText());
    data.put("proteus_banner_color", banner_color.getText());
    // 3 primary tabs
    data.put("proteus_tabs_bgcolor", tabs_bgcolor.getText());
    data.put("proteus_tabs_color", tabs_color.getText());
    data.put("proteus_tabs_selected_color", tabs_selected_color.getText());
    data.put("proteus_tabs_shadow", GwtUtil.getSelectedValue(tabs_shadow));
    // 4 secondary tabs
    data.put("proteus_tabs2_bgcolor", tabs2_bgcolor.getText());
    data.put("proteus_tabs2_color", tabs2_color.getText());
    data.put("proteus_tabs2_selected_color", tabs2_selected_color.getText());
    data.put("proteus_tabs2_shadow", GwtUtil.getSelectedValue(tabs2_shadow));
    // 5 right-pane
    data.put("proteus_feed_selected_bgcolor", feed_selected_bgcolor.getText());
    data.put("proteus_feed_selected_bdcolor", feed_selected_bdcolor.getText());
    // 6 body
    data.put("proteus_title_color", title_color.getText());
    data.put("proteus_body_bgcolor", body_bgcolor.getText());
    data.put("proteus_body_texture", GwtUtil.getSelectedValue(body_texture));
    data.put("proteus_link_color", link_color.getText());
    data.put("proteus_link_hover_color", link_hover_color.getText());
    data.put("proteus_sidebar_hide_threshold", sidebar_hide_threshold.getText());
    data.put("proteus_font", GwtUtil.getSelectedValue(font));
    // 7 square logo settings
    data.put("proteus_logo_bgcolor", logo_bgcolor.getText());
    data.put("proteus_logo_space_top", logo_space_top.getText());
    data.put("proteus_logo_space_right", logo_space_right.getText());
    data.put("proteus_logo_space_bottom", logo_space_bottom.getText());
    data.put("proteus_logo_space_left", logo_space_left.getText());
    // 8 overrides
    data.put("proteus_overrides", overrides.getValue());

    // Options are always editable.
    data.put("editable", "true");
  }

  /**
   * Missing keys fall back to defaults: "1" for the grid, "true" for both tab shadows, "ticks" for
   * the texture, "sansserif" for the font, and an empty string for the rest.
   */
  public void render(CustomizeData cdata) {
    HashMap<String, String> data = cdata.data;

    // 1 column
    grid.setValue(getProperty(data, "proteus_grid", "1"));
    // 2 banner
    banner_bgcolor.setText(getProperty(data, "proteus_banner_bgcolor", ""));
    banner_color.setText(getProperty(data, "proteus_banner_color", ""));
    // 3 primary tabs
    tabs_bgcolor.setText(getProperty(data, "proteus_tabs_bgcolor", ""));
    tabs_color.setText(getProperty(data, "proteus_tabs_color", ""));
    tabs_selected_color.setText(getProperty(data, "proteus_tabs_selected_color", ""));
    GwtUtil.setSelectedValue(tabs_shadow, getProperty(data, "proteus_tabs_shadow", "true"));
    // 4 secondary tabs
    tabs2_bgcolor.setText(getProperty(data, "proteus_tabs2_bgcolor", ""));
    tabs2_color.setText(getProperty(data, "proteus_tabs2_color", ""));
    tabs2_selected_color.setText(getProperty(data, "proteus_tabs2_selected_color", ""));
    GwtUtil.setSelectedValue(tabs2_shadow, getProperty(data, "proteus_tabs2_shadow", "true"));
    // 5 right-pane
    feed_selected_bgcolor.setText(getProperty(data, "proteus_feed_selected_bgcolor", ""));
    feed_selected_bdcolor.setText(getProperty(data, "proteus_feed_selected_bdcolor", ""));
    // 6 body
    title_color.setText(getProperty(data, "proteus_title_color", ""));
    body_bgcolor.setText(getProperty(data, "proteus_body_bgcolor", ""));
    GwtUtil.setSelectedValue(body_texture, getProperty(data, "proteus_body_texture", "ticks"));
    link_color.setText(getProperty(data, "proteus_link_color", ""));
    link_hover_color.setText(getProperty(data, "proteus_link_hover_color", ""));
    sidebar_hide_threshold.setText(getProperty(data, "proteus_sidebar_hide_threshold", ""));
    GwtUtil.setSelectedValue(font, getProperty(data, "proteus_font", "sansserif"));
    // 7 square logo settings
    logo_bgcolor.setText(getProperty(data, "proteus_logo_bgcolor", ""));
    logo_space_top.setText(getProperty(data, "proteus_logo_space_top", ""));
    logo_space_right.setText(getProperty(data, "proteus_logo_space_right", ""));
    logo_space_bottom.setText(getProperty(data, "proteus_logo_space_bottom", ""));
    logo_space_left.setText(getProperty(data, "proteus_logo_space_left", ""));
    // 8 overrides
    overrides.setValue(getProperty(data, "proteus_overrides", ""));
  }

  private static String getProperty(HashMap<String, String> map, String name, String def) {
    // Example: a map without proteus_font makes getProperty(map, "proteus_font", "sansserif")
    // return "sansserif"; a stored empty string is kept as is.
    String ret = map.get(name);
    return (ret != null) ? ret : def;
  }

  private final void makeDirtyIfDifferentImpl(String curName) {
    if (curData != null) {
      // A name different from the loaded option's value marks the setting flag and keeps the CSS
      // flag, so Apply becomes enabled.
      if (!curName.equals(curData.option.getValue())) {
        dirty.setDirty(true, dirty.cssIsCustomized);
      }
    }
  }
}
