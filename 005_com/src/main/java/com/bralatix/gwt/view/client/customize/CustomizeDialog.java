/*
 * Runs the skin customization dialog for one project, or for the server default when the project
 * is null, and keeps the page's live CSS in step with it. The static show methods go through
 * GWT.runAsync to a single lazily built instance. That instance resets its dirty state, sets the
 * project and asks the service for options; the dialog appears only when the response arrives.
 * Field edits reach DirtyHandler, which enables apply and may save a draft at once. save copies
 * field values into curData.data through submit and sends them with setData. Replies go through
 * UpdateDialogCallback, which syncs the option list, applies CSS and renders values back through
 * render.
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

import java.util.ArrayList;
import java.util.HashMap;

public class CustomizeDialog extends AbstractCustomizeDialog {
	
	/**
	 * Turns the end of GWT.runAsync into a SplitCodeCallback call, so the dialog is built only
	 * after its code fragment has loaded and the caller receives the shared instance.
	 */
	private static final class CustomizeDialogSplitCodeCallback extends RunAsyncSuccessCallback {
		private final SplitCodeCallback<CustomizeDialog> callback;
		
		private CustomizeDialogSplitCodeCallback(final SplitCodeCallback<CustomizeDialog> callback) {
			this.callback = callback;
		}
		
		public final void onSuccess() {
			callback.ready(CustomizeDialog.getInstance());
		}
	}
	
	/**
	 * Runs on each open: it clears dirty state, which disables apply, switches to the compact
	 * layout and sets the project and title, then requests options; the dialog is shown only when
	 * that response arrives.
	 */
	private static final class ShowDialogSplitCodeCallback extends SplitCodeCallback<CustomizeDialog> {
		private final Project project;
		
		private ShowDialogSplitCodeCallback(final Project project) {
			this.project = project;
		}
		
		@Override
		public final void ready(final CustomizeDialog dialog) {
			dialog.dirty.setDirty(false, false);
			dialog.hideControlsForCustomize();
			dialog.setProject(project);
			dialog.loadThenShow();
		}
	}
	
	/**
	 * A null project stands for the server default: setProject shows the Server_Default title and
	 * getProjectName then passes null to setData.
	 */
	public static final void showForServer() {
		show(null);
	}

	public static final void showForProject(Project project) {
		show(project);
	}
	
	private static final void show(Project project) {
		getInstance(new ShowDialogSplitCodeCallback(project));
	}
	
	/**
	 * Returns false before the first open because the instance is created lazily.
	 */
	public static final boolean isOpen() {
		 return instance != null && instance.dialog.isShowing();
	}
	
	public static final void showFromJavascript() {
		showForProject(ViewEngine.getProject());
	}
	
	/**
	 * Publishes tractionCustomizeDialog on the host window so page scripts can open the dialog,
	 * ask whether it is showing and flag it dirty; each function forwards to the matching static
	 * method.
	 */
	public static native void setupJavascript() /*-{
		$wnd.tractionCustomizeDialog = {
			showForServer: function() {
				@com.bralatix.gwt.view.client.customize.CustomizeDialog::showForServer()();
			},

			showForProject: function(project) {
				@com.bralatix.gwt.view.client.customize.CustomizeDialog::showForProject(Lcom/bralatix/gwt/traction/client/Project;)(project);				
			},

			showFromJavascript: function() {
				@com.bralatix.gwt.view.client.customize.CustomizeDialog::showFromJavascript()();
			},		

			isOpen: function() {
				return @com.bralatix.gwt.view.client.customize.CustomizeDialog::isOpen()();
			},

			makeDirtyIfDifferent: function(name) {
				@com.bralatix.gwt.view.client.customize.CustomizeDialog::makeDirtyIfDifferent(Ljava/lang/String;)(name);
			}
		};
	}-*/;
	
	/**
	 * Both are created on first use and then reused, so one dialog and one service proxy serve the
	 * whole page.
	 */
	private static CustomizeServiceAsync service = null;
	private static CustomizeDialog instance = null;
	
	/**
	 * Wraps the request in a runAsync split point; the callback gets the instance once the
	 * fragment is loaded.
	 */
	private static final void getInstance(final SplitCodeCallback<CustomizeDialog> callback) {
		GWT.runAsync(new CustomizeDialogSplitCodeCallback(callback));
	}
	
	/**
	 * Builds the dialog on first call; it is called only from the split-point callback, after the
	 * code has loaded.
	 */
	private static final CustomizeDialog getInstance() {
		if (instance == null) {
			instance = new CustomizeDialog();
		}
		return instance;
	}

	/**
	 * Creates the RPC proxy once and binds it to the relative customize endpoint; later calls
	 * reuse the same proxy.
	 */
	public static final CustomizeServiceAsync getService() {
		if (service == null) {
			service = GWT.create(CustomizeService.class);
			final ServiceDefTarget target = (ServiceDefTarget) service;
			target.setServiceEntryPoint("/traction/gwt/customize");
		}
		return service;
	}
	
	/**
	 * Does nothing if the dialog was never built, so page scripts may call it at any time.
	 */
	public static final void makeDirtyIfDifferent(final String curName) {
		if (instance != null) {
			instance.makeDirtyIfDifferent_(curName);
		}
	}

	/**
	 * Falls back to def only when the key is absent or maps to null; an empty string is kept.
	 * Example: a map without "proteus_grid" yields "1".
	 */
	private static final String getProperty(HashMap<String, String> map, String name, String def) {
		String ret = map.get(name);

		return ((ret != null) ? ret : def);
	}
	
	private final SelectionHandler<CustomizeOption> optionSelectionHandler = new SelectionHandler<CustomizeOption>() {
		public final void onSelection(SelectionEvent<CustomizeOption> event) {
			// Skipped while setSelection changes the selector from code, so restoring a selection
			// starts no confirmation and no data load.
			if (!ignoreOnSelectionEvents) {
				confirmSelection(event.getSelectedItem(), new SelectionConfirmationCallback(event.getSelectedItem()));
			}
		}
	};
	
	/**
	 * On true it applies the chosen option and fetches its data; on false it does nothing, because
	 * the discard path reloads through its own deleteOption response and the keep path has already
	 * restored the selector.
	 */
	private final class SelectionConfirmationCallback implements Callback<Boolean> {
		private final CustomizeOption selectedItem;

		private SelectionConfirmationCallback(final CustomizeOption selectedItem) {
			this.selectedItem = selectedItem;
		}

		public final void notify(Boolean confirmed) {
			if (confirmed) {				
				setCurrentOption(selectedItem);
				getCurrentData(selectedItem);
			}
		}
	}
	
	/**
	 * Listens to every editable field. It enables or disables the registered widgets to show
	 * unsaved changes, and it records isCustomized, which applyClick and cancelClick read.
	 */
	@SuppressWarnings("rawtypes")
	public class DirtyHandler implements ChangeHandler, ClickHandler, ValueChangeHandler<String>, KeyUpHandler {
		/**
		 * Starts true, but the open path resets it to false before each show.
		 */
		private boolean isCustomized = true;
		private final ArrayList<FocusWidget> widgets = new ArrayList<FocusWidget>();
		
		public void addWidget(FocusWidget widget) {
			widgets.add(widget);
		}

		/**
		 * Marks the dialog dirty; with autoSubmitDraft the current values are saved as a draft at
		 * once through submitOnDirty.
		 */
		public void onEvent(boolean autoSubmitDraft, boolean isCustomized) {
			setDirty(true, isCustomized);
			if (autoSubmitDraft) {
				submitOnDirty();
			}
		}

		/**
		 * false disables each registered widget and adds the "disabled" style, true does the
		 * reverse; isCustomized is overwritten in both cases.
		 */
		public void setDirty(boolean isDirty, boolean isCustomized) {
			for (final FocusWidget widget : widgets) {
				widget.setEnabled(isDirty);
				ElementPanel.toggleStyleName(widget, "disabled", !isDirty);	
			}
			
			this.isCustomized = isCustomized;
		}

		/**
		 * Key-ups in overrides only enable apply and keep the current isCustomized; no draft is
		 * saved until a value-change event arrives.
		 */
		@Override
		public void onKeyUp(KeyUpEvent event) {
			onEvent(false, this.isCustomized);
		}

		@Override
		public void onClick(ClickEvent event) {
			onEvent(true, true);
		}

		@Override
		public void onValueChange(ValueChangeEvent event) {
			onEvent(true, true);
		}

		/**
		 * A skin list change is neither a customization nor an autosave, because the selector's
		 * own handler switches options; any other change source saves a draft.
		 */
		@Override
		public void onChange(ChangeEvent event) {
			final boolean isSkinList = event.getSource() == skinlist;
			onEvent(!isSkinList, !isSkinList);
		}
	}
	
	/**
	 * Shared response handler: it syncs the option list, applies the returned selection's CSS and
	 * values, can reset dirty state from the draft flag, then shows the dialog.
	 */
	private class UpdateDialogCallback extends AsyncLoadingCallback<CustomizeResponse> {

		private final boolean clearDirtyFlag;

		public UpdateDialogCallback(final boolean clearDirtyFlag) {
			this.clearDirtyFlag = clearDirtyFlag;
		}

		@Override
		public void onSuccess(CustomizeResponse response) {
			selector.sync(response.options, false);

			if (response.selection != null) {
				setCurrentOption(response.selection.option);
				setCurrentData(response.selection);
				
				// A draft selection leaves apply enabled and isCustomized true, so cancel will ask
				// first; a saved option gives setDirty(false, false).
				if (clearDirtyFlag) {
					boolean isDraft = response.selection.option.isDraft();
					dirty.setDirty(isDraft, isDraft);
				}
			}

			// Showing here also repositions the popup, so it realigns after each reply.
			show();
			super.onSuccess();
		}
	};
	
	/**
	 * Keeps the title and project in line with app-wide project changes; it is registered once in
	 * the constructor.
	 */
	private final ProjectChangeHandler projectChangeHandler = new ProjectChangeHandler() {
		public final void onProjectChange(ProjectChangeEvent event) {
			setProject(event.getProject());
		}
	};
	
	private final AsyncSuccessCallback<CustomizeData> getDataCallback = new AsyncSuccessCallback<CustomizeData>() {
		public final void onSuccess(CustomizeData data) {
			setCurrentData(data);
		}
	};
	
	/**
	 * Pins the popup to the top right. Example: client width 1200 and popup width 385 give left
	 * 1200 - 385 - 5 = 810, top 5.
	 */
	private final PopupPanel.PositionCallback showPanelPositionCallback = new PopupPanel.PositionCallback() {
		 private static final int MARGIN_PX = 5;
		 
		 public void setPosition(final int offsetWidth, final int offsetHeight) {
				dialog.setPopupPosition(Window.getClientWidth() - offsetWidth - MARGIN_PX, MARGIN_PX);
		 }
	 };
	 
	private final TractionMessageBox.Handler switchHandler = new TractionMessageBox.Handler() {

		public final boolean onClick(TractionMessageBox msgbox, int buttonIndex) {
			// Index 1 is Discard Changes in the buttons array; Keep Editing and Esc give 0.
			// Returning true closes the box.
			if (buttonIndex == 1) {
				onCancelConfirmed();
			}
			return true;
		}
		
		private final void onCancelConfirmed() {
			// Deletes the current draft and passes null as the second argument.
			getService().deleteOption(curData.option.getValue(), null, deleteOnCancelCallback);
		}
	};
	
	/**
	 * Once the draft is deleted, hides the dialog and restores the CSS through CssManager.restore.
	 */
	private final AsyncLoadingCallback<CustomizeResponse> deleteOnCancelCallback = new AsyncLoadingCallback<CustomizeResponse>() {
		public final void onSuccess(CustomizeResponse response) {
			dialog.hide();
			CssManager.get().restore();
			super.onSuccess();
		}
	};
	
	private final TractionDialogBox dialog = new TractionDialogBox(false, false, false);
	/**
	 * Set in the constructor around skinlist, so option choices go through the list box.
	 */
	private final MultiSelector<CustomizeOption> selector;
	private final DirtyHandler dirty = new DirtyHandler();
	private final ToggleButtonGroup<String> grid = new ToggleButtonGroup<String>();
	
	private Project project;	
	/**
	 * Set only for the length of setSelection.
	 */
	private boolean ignoreOnSelectionEvents = false;
	/**
	 * Last data loaded for the selected option; null until the first reply with a selection.
	 * copyClick and renameClick check for null, but apply, delete and save expect it to be set.
	 */
	private CustomizeData curData;
	
	/**
	 * Reached only through getInstance. Colour boxes register for value changes, which autosave;
	 * list and spacing fields register for change events; overrides gets both key-up and
	 * value-change.
	 */
	private CustomizeDialog() {
		dialog.setWidget(this);
		dialog.addStyleName("customize-dialog");
		dialog.addStyleName("gwt-Proteus");
		dialog.setText(i18n.core.gwtctrl_skin_customize_dialog_title());
		
		this.selector = new MultiSelector<CustomizeOption>(skinlist, new ObviousDisplayValuePairProvider());
		this.selector.addSelectionHandler(optionSelectionHandler);

		// apply is the only widget whose enabled state follows the dirty flag.
		dirty.addWidget(apply);
		skinlist.addChangeHandler(dirty);
		
		grid.addValueChangeHandler(dirty);
		// Each grid toggle button stands for a value "1" to "6", which submit and render store
		// under proteus_grid.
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
		dialog.setText(i18n.core.gwtctrl_skin_customize_dialog_title() + ": "  +
			(project != null ? project.getDisplayName() : i18n.core.Server_Default()));

		this.project = project;
	}
	
	private String getProjectName() {
		return (this.project != null) ? this.project.getName() : null;
	}

	private void confirmSelection(final CustomizeOption newOption, final Callback<Boolean> confirmed) {
		// Switching away from a draft would lose it, so the user is asked first; any other case
		// confirms at once.
		if (curData != null && curData.option.isDraft()) {
			TractionMessageBox.Handler switchHandler = new TractionMessageBox.Handler() {
				public boolean onClick(TractionMessageBox msgbox, int buttonIndex) {
					if (buttonIndex == 1) {
						// Discard deletes the draft, asks the server to move to the new option,
						// and renders that reply without resetting dirty state.
						getService().deleteOption(curData.option.getValue(), newOption.getValue(), new UpdateDialogCallback(false));
					} else {
						setSelection(curData.option.getValue());
					}
					// Always false here: both branches have already updated the dialog, so the
					// caller must not load data again.
					confirmed.notify(false);
					return true;
				}
			};
			
			TractionMessageBox.create(i18n.core.gwtrpc_tab_workinprogress(), false)
					.msg(i18n.core.gwtctrl_skin_customize_dialog_confirmation_message_switch())
					.buttons(new String[] { i18n.core.Keep_Editing(), i18n.core.Discard_Changes()}, 0)
					.esc(0).handler(switchHandler).showModal();
		} else {
			confirmed.notify(true);
		}
	}
	
	public void setSelection(final String value) {
		// Only selection events fired synchronously inside selectByValue are suppressed, since the
		// flag is cleared right after.
		ignoreOnSelectionEvents = true;
		selector.selectByValue(value);
		ignoreOnSelectionEvents = false;
	}
	
	/**
	 * Applies the option's CSS live when it has one, selects it without prompting, then enables or
	 * disables rename and delete by type.
	 */
	private final void setCurrentOption(CustomizeOption option) {
		final String css = option.getCss();
		if (css != null) {
			CssManager.get().setCustomCss(css);
		}
		setSelection(option.getValue());
		// installed options (type 1) can't be renamed or deleted
		setEnabled(rename, option.getType() != 1);
		setEnabled(delete, option.getType() != 1);
	}
	
	/**
	 * Updates both the style and the enabled state, so the look matches whether the anchor can be
	 * used.
	 */
	private final void setEnabled(final Anchor anchor, final boolean enabled) {
		ElementPanel.toggleStyleName(anchor, "disabled", !enabled);
		anchor.setEnabled(enabled);
	}
	
	private final void getCurrentData(CustomizeOption option) {
		// Async; the result goes through getDataCallback to setCurrentData, which stores and
		// renders it.
		getService().getData(option.getValue(), getDataCallback);
	}
	
	private final void setCurrentData(CustomizeData data) {
		curData = data;
		render(data);
	}
	
	private final void loadThenShow() {
		// Sends the name of the CSS now in use with the options request; the reply is handled with
		// clearDirtyFlag true, so the dirty state follows whether the returned selection is a
		// draft.
		getService().getOptions(CssManager.get().getCurrentName(), new UpdateDialogCallback(true));
	}
	
	private final void show() {
		dialog.setPopupPositionAndShow(this.showPanelPositionCallback);
	}

	/**
	 * true shows the editing tools, hides the customize button and fixes the width at 385px; false
	 * gives the compact layout with a 210px minimum width.
	 */
	private void setControlsForCustomize(boolean visible) {
		customize.setVisible(!visible);
		copy.setVisible(visible);
		rename.setVisible(visible);
		delete.setVisible(visible);
		custom.setVisible(visible);
		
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
	
	/**
	 * Entering edit mode reloads the selected option's data and shows again so the popup is placed
	 * for the new width.
	 */
	private void showControlsForCustomize() {
		setControlsForCustomize(true);
		getCurrentData(selector.getSingleSelected());
		show();
	}
	
	@Override
	public void copyClick(ClickEvent event) {
		// Nothing to copy before data has loaded.
		if(curData == null) {
			return;
		}

		String displayName = Window.prompt(i18n.core.gwtctrl_skin_customize_dialog_prompt_message_copy_name(),
				curData.option.getRealName());

		// A null from a cancelled prompt passes straight through; the overwrite question is asked,
		// and installed names are turned away.
		displayName = promptSafeName(displayName, true, false);
		if (displayName != null) {
			// The copy is saved as a final option with the dialog left open; the reply, with
			// clearDirtyFlag true, then sets dirty state from the saved option.
			dirty.setDirty(true, false);
		    save(displayName, false, false);
		}
	}
	
	@Override
	public void renameClick(ClickEvent event) {
		if(curData != null) {
			String displayName = Window.prompt(i18n.core.gwtctrl_skin_customize_dialog_prompt_message_new_name(),
					curData.option.getRealName());

			displayName = promptSafeName(displayName, true, false);
			if (displayName != null) {
			    // The reply is rendered without resetting dirty state.
			    getService().renameOption(curData.option.getValue(), displayName, new UpdateDialogCallback(false));
			}
		}
	}

	@Override
	public void deleteClick(ClickEvent event) {
		// Only types 2 and 3 can be deleted; type 1 and any other type are ignored.
		switch(curData.option.getType()) {
		case 2:
		case 3:
			if(Window.confirm(i18nMsg.core.gwtctrl_skin_customize_dialog_confirmation_message_delete(curData.option.getDisplayText()) + "\n\n" +
					i18n.core.gwtctrl_skin_customize_dialog_confirmation_message_delete_ok() + "\n"  +
					i18n.core.gwtctrl_skin_customize_dialog_confirmation_message_delete_cancel())) {
								
				dirty.setDirty(true, false);

				// Sends the current CSS name with the deleted option; the reply is rendered with
				// dirty state left as set just above.
				getService().deleteOption(curData.option.getValue(), CssManager.get().getCurrentName(), new UpdateDialogCallback(false));	
			}
			break;
		}
	}

	@Override
	public void customizeClick(ClickEvent event) {
		this.showControlsForCustomize();
	}

	@Override
	public void applyClick(ClickEvent event) {
		// Saves under the current real name as a final option and hides the dialog. An installed
		// name is allowed only while isCustomized is false; otherwise the user is asked for
		// another name.
		String displayName = curData.option.getRealName();

		displayName = promptSafeName(displayName, false, !dirty.isCustomized);
		if (displayName != null) {
			save(displayName, false, true);
		}
	}
	
	@Override
	public final void cancelClick(ClickEvent event) {
		// With customizations, asks first through switchHandler, which deletes the draft on
		// discard; otherwise it closes and restores the previous CSS at once.
		if (dirty.isCustomized) {
			TractionMessageBox.create(i18n.core.gwtrpc_tab_workinprogress(), false)
					.msg(i18n.core.gwtctrl_skin_customize_dialog_confirmation_message_cancel())
					.buttons(new String[] { i18n.core.Keep_Editing(), i18n.core.Discard_Changes()},0)
					.esc(0).handler(switchHandler).showModal();
		} else {
            dialog.hide();
            CssManager.get().restore();
		}
	}
	
	/**
	 * Loops until the name is usable. A free name passes. An installed name passes only if
	 * allowInstalled, or else the user is asked for another name, which is checked again. Any
	 * other taken name needs confirmation when promptOverwrite is set. A cancel at any step
	 * returns null. Example: "Blue" is installed and allowInstalled is false, so the user is
	 * prompted; "Blue 2" is not found and is returned.
	 */
	private String promptSafeName(String displayName, boolean promptOverwrite, boolean allowInstalled) {
		if (displayName == null) {
			return null;
		}
		boolean isNameOk = false;
		while (!isNameOk) {
			final CustomizeOption option = findFirstOptionByDisplayName(displayName);
			if (option == null) {
				isNameOk = true;
			} else if (option.getType() == 1) {
				if (allowInstalled) {
					isNameOk = true;
				} else {
					displayName = Window.prompt(i18nMsg.core.gwtctrl_skin_customize_dialog_prompt_message_uneditable_alt_name(displayName), displayName);
					if(displayName == null) {
						return null;
					}
				}
			} else if (promptOverwrite && !Window.confirm(i18nMsg.core.gwtctrl_skin_customize_dialog_confirmation_message_overwrite(displayName))) {
				return null;
			} else {
				isNameOk = true;
			}
		}
		return displayName;
	}
	
	/**
	 * Linear scan of the selector items with an exact, case-sensitive display-text match; the
	 * first match wins.
	 */
	private CustomizeOption findFirstOptionByDisplayName(String displayName) {
		for(int i = 0; i < selector.getItemCount(); i++) {
			final CustomizeOption cur = selector.getItem(i);
			if(displayName.equals(cur.getDisplayText())) {
				return cur;
			}
		}
		
		return null;
	}
	
	/**
	 * Saves the current values as a draft under the current real name without hiding; does nothing
	 * before data has loaded.
	 */
	public void submitOnDirty() {
		if (curData != null) {
			save(curData.option.getRealName(), true, false);
		}
	}

	public void save(String displayName, boolean isDraft, final boolean hide) {
		// Writes the field values into curData.data in place, then stores the display name, so the
		// map sent is the one just edited.
		submit(curData.data);
		curData.data.put("display_name", displayName);
		
		// A null project name saves for the server default; the reply goes through
		// UpdateDialogSetDataCallback.
		getService().setData(displayName, curData, getProjectName(),
            ViewEngine.skinName, isDraft, new UpdateDialogSetDataCallback(hide));
	}
	
	/**
	 * After the usual update it pushes the saved option's CSS and value into CssManager so the
	 * page keeps them, then hides when asked, as applyClick asks.
	 */
	private final class UpdateDialogSetDataCallback extends UpdateDialogCallback {
		private final boolean hide;

		private UpdateDialogSetDataCallback(boolean hide) {
			super(true);
			this.hide = hide;
		}

		public final void onSuccess(final CustomizeResponse response) {
			super.onSuccess(response);
			final CustomizeOption option = response.selection.option;
			CssManager.get().updateFromCustomizeDialog(option.getCss(), option.getValue());
			if (hide) {
				dialog.hide();
			}
		}
	}

	/**
	 * Mirrors render, using the same proteus_ keys; list boxes give their selected value, and
	 * "editable" is set to "true". Keys not written here stay in the map.
	 */
	public void submit(HashMap<String,String> data) {
		data.put("proteus_grid", grid.getValue());
		
		data.put("proteus_banner_bgcolor", banner_bgcolor.getText());
		data.put("proteus_banner_color", banner_color.getText());
		
		data.put("proteus_tabs_bgcolor", tabs_bgcolor.getText());
		data.put("proteus_tabs_color", tabs_color.getText());
		data.put("proteus_tabs_selected_color", tabs_selected_color.getText());
		data.put("proteus_tabs_shadow", GwtUtil.getSelectedValue(tabs_shadow));
			
		data.put("proteus_tabs2_bgcolor", tabs2_bgcolor.getText());
		data.put("proteus_tabs2_color", tabs2_color.getText());
		data.put("proteus_tabs2_selected_color", tabs2_selected_color.getText());
		data.put("proteus_tabs2_shadow", GwtUtil.getSelectedValue(tabs2_shadow));
		
		data.put("proteus_feed_selected_bgcolor", feed_selected_bgcolor.getText());
		data.put("proteus_feed_selected_bdcolor", feed_selected_bdcolor.getText());
				
		data.put("proteus_title_color", title_color.getText());
		
		data.put("proteus_body_bgcolor", body_bgcolor.getText());
		data.put("proteus_body_texture", GwtUtil.getSelectedValue(body_texture));
		
		data.put("proteus_link_color", link_color.getText());
		data.put("proteus_link_hover_color", link_hover_color.getText());
		
		data.put("proteus_font", GwtUtil.getSelectedValue(font));
		
		data.put("proteus_logo_bgcolor", logo_bgcolor.getText());
		data.put("proteus_logo_space_top", logo_space_top.getText());
		data.put("proteus_logo_space_right", logo_space_right.getText());
		data.put("proteus_logo_space_bottom", logo_space_bottom.getText());
		data.put("proteus_logo_space_left", logo_space_left.getText());
		
		data.put("proteus_overrides", overrides.getValue());
		
		data.put("editable", "true");
	}

	/**
	 * Fills every field from the map. A missing key takes a default: grid "1", both shadows
	 * "true", texture "ticks", font "sansserif", and an empty string for the rest.
	 */
	public void render(CustomizeData cdata) {
		HashMap<String,String> data = cdata.data;
		
		grid.setValue(CustomizeDialog.getProperty(data, "proteus_grid", "1"));
		
		banner_bgcolor.setText(CustomizeDialog.getProperty(data, "proteus_banner_bgcolor", ""));
		banner_color.setText(CustomizeDialog.getProperty(data, "proteus_banner_color", ""));
		
		tabs_bgcolor.setText(CustomizeDialog.getProperty(data, "proteus_tabs_bgcolor", ""));
		tabs_color.setText(CustomizeDialog.getProperty(data, "proteus_tabs_color", ""));
		tabs_selected_color.setText(CustomizeDialog.getProperty(data, "proteus_tabs_selected_color", ""));
		GwtUtil.setSelectedValue(tabs_shadow, CustomizeDialog.getProperty(data, "proteus_tabs_shadow", "true"));
			
		tabs2_bgcolor.setText(CustomizeDialog.getProperty(data, "proteus_tabs2_bgcolor", ""));
		tabs2_color.setText(CustomizeDialog.getProperty(data, "proteus_tabs2_color", ""));
		tabs2_selected_color.setText(CustomizeDialog.getProperty(data, "proteus_tabs2_selected_color", ""));
		GwtUtil.setSelectedValue(tabs2_shadow, CustomizeDialog.getProperty(data, "proteus_tabs2_shadow", "true"));
		
		feed_selected_bgcolor.setText(CustomizeDialog.getProperty(data, "proteus_feed_selected_bgcolor", ""));
		feed_selected_bdcolor.setText(CustomizeDialog.getProperty(data, "proteus_feed_selected_bdcolor", ""));
				
		title_color.setText(CustomizeDialog.getProperty(data, "proteus_title_color", ""));
		
		body_bgcolor.setText(CustomizeDialog.getProperty(data, "proteus_body_bgcolor", ""));
		GwtUtil.setSelectedValue(body_texture, CustomizeDialog.getProperty(data, "proteus_body_texture", "ticks"));
		
		link_color.setText(CustomizeDialog.getProperty(data, "proteus_link_color", ""));
		link_hover_color.setText(CustomizeDialog.getProperty(data, "proteus_link_hover_color", ""));
		
		GwtUtil.setSelectedValue(font, CustomizeDialog.getProperty(data, "proteus_font", "sansserif"));
		
		logo_bgcolor.setText(CustomizeDialog.getProperty(data, "proteus_logo_bgcolor", ""));
		logo_space_top.setText(CustomizeDialog.getProperty(data, "proteus_logo_space_top", ""));
		logo_space_right.setText(CustomizeDialog.getProperty(data, "proteus_logo_space_right", ""));
		logo_space_bottom.setText(CustomizeDialog.getProperty(data, "proteus_logo_space_bottom", ""));
		logo_space_left.setText(CustomizeDialog.getProperty(data, "proteus_logo_space_left", ""));
		
		overrides.setValue(CustomizeDialog.getProperty(data, "proteus_overrides", ""));
	}
	
	public final void makeDirtyIfDifferent_(final String curName) {
		// When the named CSS differs from the option being edited, apply is enabled and
		// isCustomized is kept; an equal name or no data changes nothing.
		if (this.curData != null && !curName.equals(this.curData.option.getValue())) {
			dirty.setDirty(true, this.dirty.isCustomized);
		}
	}
}
