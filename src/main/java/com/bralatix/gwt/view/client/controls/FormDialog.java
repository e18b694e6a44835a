/*
 * Base dialog that hosts a FormEditor, with static factories that pick the concrete dialog
 * subclass from a "dialogType" property or, failing that, from the form name. render builds the
 * editor and passes it the stored properties and defaults. The editor then calls back into a
 * DefaultFormEditorHandler, whose onRender sets the title, styles, templates menu and maximize
 * button and stores the editor in fm. When the "liveform" parameter is "t", the dialog polls the
 * forms service one check at a time and re-renders when the form has changed on the server. hide
 * ends that polling by switching the mode off.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.Anchor;
import com.bralatix.gwt.dialogs.client.ui.TractionDialogBox;
import com.bralatix.gwt.dialogs.client.ui.TractionMessageBox;
import com.bralatix.gwt.forms.client.CommonForm;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.FormsServiceFactory;
import com.bralatix.gwt.forms.client.rpc.LoadDraftResult;
import com.bralatix.gwt.forms.client.rpc.SaveDraftResult;
import com.bralatix.gwt.forms.client.rpc.SetFormDataResult;
import com.bralatix.gwt.regions.client.ActionRegion;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.traction.client.rpc.AsyncSuccessCallback;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.rpc.Deletion;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewServiceFactory;

import java.util.Date;
import java.util.HashMap;

import tsi.sdk.gwt.traction.client.controls.SubmitFeedbackDialog;

public abstract class FormDialog extends TractionDialogBox {

	public static final String PROP_NAME_DIALOG_TYPE = "dialogType";

	protected enum LiveFormMode {

		OFF,
		READY,
		ON;

		/**
		 * READY means live mode was requested. render promotes it to ON, and only ON starts or
		 * continues polling.
		 */
		public static final LiveFormMode loadInit() {
			if ("t".equals(ViewEngine.state.getParameter("liveform"))) {
				return LiveFormMode.READY;
			}

			return LiveFormMode.OFF;
		}

	}

	public static final FormDialog createFormDialog(final HashMap<String, String> formProperties) {
		return createFormDialog(formProperties, new HashMap<String, String>());
	}

	public static final FormDialog createFormDialog(final HashMap<String, String> formProperties,
			final HashMap<String, String> defaultValues) {
		switch (getFormDialogType(ParseProperty.asGetProperty(formProperties))) {
			case "eventitem":
				return withDefaults(ScheduleItemDialog.createFromProperties(formProperties), defaultValues);
			case "taskitem":
				return withDefaults(TaskItemDialog.createFromProperties(formProperties), defaultValues);
			case "formsetup":
				return withDefaults(new EntryFormSetupFormDialog(formProperties), defaultValues);
			case "navigation":
				return withDefaults(new NavigationFormDialog(formProperties), defaultValues);
			case "proxy":
				return withDefaults(new ProxyFormDialog(formProperties), defaultValues);
			case "entry":
			default:
				return withDefaults(new EntryFormDialog(formProperties), defaultValues);
		}
	}

	private static FormDialog withDefaults(final FormDialog dialog, final HashMap<String, String> defaultValues) {
		// An empty map is treated like null, so the one-argument factory never calls setDefaults.
		if (defaultValues != null && !defaultValues.isEmpty()) {
			dialog.setDefaults(defaultValues);
		}
		return dialog;
	}

	public static final FormDialog createFormDialog(final ActionRegion actionRegion) {
		switch (getFormDialogType(actionRegion)) {
			case "taskitem":
				return TaskItemDialog.createFromActionRegion(actionRegion);
			case "eventitem":
				return ScheduleItemDialog.createFromActionRegion(actionRegion);
			case "formsetup":
				return new EntryFormSetupFormDialog(actionRegion.getRegionData().getProperties(), actionRegion);
			case "navigation":
				return new NavigationFormDialog(actionRegion.getRegionData().getProperties(), actionRegion);
			case "proxy":
				return new ProxyFormDialog(actionRegion.getRegionData().getProperties());
			case "entry":
			default:
				return new EntryFormDialog(actionRegion.getRegionData().getProperties(), actionRegion);
		}
	}

	/**
	 * Missing properties become empty strings before classification.
	 */
	private static final String getFormDialogType(final GetProperty actionRegion) {
		return getFormDialogType(ParseProperty.asString(actionRegion, PROP_NAME_DIALOG_TYPE, ""), ParseProperty.asString(actionRegion, "form", ""));
	}

	private static final String getFormDialogType(String dialogType, String formName) {
		if (dialogType == null) {
			dialogType = "";
		}
		else {
			dialogType = dialogType.trim().toLowerCase();
		}

		// An explicit dialogType wins, and its aliases are normalised. For example, " Form_Setup "
		// trims and lowercases to form_setup and yields formsetup.
		switch (dialogType) {
			case "taskitem":
			case "eventitem":
			case "formsetup":
			case "entry":
			case "navigation":
			case "proxy":
				return dialogType;
			case "entryformsetup":
			case "entry_form_setup":
			case "form_setup":
				return "formsetup";
		}

		if (formName == null) {
			formName = "";
		}
		else {
			formName = formName.trim().toLowerCase();
		}

		// Without a recognised dialogType the form name decides. search_filter maps to navigation,
		// and exact or contained taskitem and eventitem names map to those types, with taskitem
		// checked first. Anything else, including an empty name, yields entry, so a form named
		// my_taskitem_list becomes taskitem.
		switch (formName) {
			case "taskitem":
			case "eventitem":
			case "entry":
				return formName;
			case "search_filter":
				return "navigation";
		}

		if (formName.contains("taskitem")) {
			return "taskitem";
		}
		else if (formName.contains("eventitem")) {
			return "eventitem";
		}
		else {
			return "entry";
		}
	}

	/**
	 * A private copy made by setProperties, so additions such as template_fqid do not reach the
	 * caller's map.
	 */
	protected HashMap<String, String> properties;
	/**
	 * Stored by reference rather than copied; refresh replaces it with a new map.
	 */
	protected HashMap<String, String> defaults;
	/**
	 * Set only by setForm from onRender, so it stays null until the editor has rendered. render
	 * works with its own local editor variable instead.
	 */
	protected FormEditor fm;
	protected class DefaultTemplatesMenuHandler implements TemplatesMenu.Handler {
		public void onOpenTemplate(final String id) {
			// Relies on fm being set, and reopens the form with the template id added to the
			// properties.
			properties.put("template_fqid", id);
			fm.openTemplate(properties, defaults);
		}
		public void onSaveTemplate() {
			fm.saveTemplate();
		}
		public void onDeleteTemplate() {
			final String id = getTemplateId();
			// Without a template id, the menu status is refreshed with false and an error box is
			// shown instead of a confirmation.
			if (id == null) {
				onDeleteTemplateInvalid();
			}
			else {
				onDeleteTemplate(id);
			}
		}
		private final void onDeleteTemplateInvalid() {
			templates.updateMenu(false);
			TractionMessageBox.create(true).title(i18n.core.gwtctrl_template_delete_failure_dialog_heading()).msg(i18n.core.gwtctrl_template_delete_failure_dialog_message()).okButton().showModal();
		}
		private final void onDeleteTemplate(final String fqid) {
			// Delete sits at index 0, the only index the confirmation handler acts on. The other
			// index settings all point at 1, which is Cancel.
			TractionMessageBox.create(true).
				title(i18n.core.gwtctrl_delete_confirm_dialog_heading()).
				msg(i18n.core.gwtctrl_template_delete_confirm_dialog_message()).
				buttons(new String[] { i18n.core.Delete(), i18n.core.Cancel() }, 1).
				esc(1).
				enter(1).
				handler(new DeleteTemplateMessageBoxConfirmationHandler(fqid)).
				showModal();
		}
	}

	private final class DeleteTemplateMessageBoxConfirmationHandler implements TractionMessageBox.Handler {

		private final String fqidSpec;

		private DeleteTemplateMessageBoxConfirmationHandler(final String fqidSpec) {
			this.fqidSpec = fqidSpec;
		}

		public final boolean onClick(final TractionMessageBox msgbox, final int buttonIndex) {
			// Any other button, Cancel included, only closes the box.
			if (buttonIndex == 0) { // Delete
				ViewServiceFactory.getEditService().deleteEntries(Deletion.simpleSingleDeletion(this.fqidSpec, false), new DeleteTemplateConfirmationCallback());
			}

			return true; // close dialog
		}

	}

	@SuppressWarnings("serial")
	private final class DeleteTemplateConfirmationCallback extends AsyncSuccessCallback<ViewData> {

		public final void onSuccess(final ViewData result) {
			onDeleteTemplateSuccess();
		}

	}

	protected abstract class DefaultFormEditorHandler implements FormEditor.Handler {
		public void onRender(final FormEditor fm, final FormData data) {
			final CommonForm common = fm.getForm().getCommon();
			// Title precedence is the "title" property, then "html", then the form's own title.
			String title = properties.get("title");
			if (title == null) {
				title = properties.get("html");
				if (title == null) {
					title = common.getTitle();
				}
			}
			final String className = common.getClassName();
			if (className != null) {
				addStyleName(className);
			}
			// The edit-mode class is always added, unlike the optional form class name and width.
			addStyleName(common.getEditModeClassName());
			final String width = common.getWidth();
			if (width != null) {
				setWidth(width);
			}
			if (common.isTemplatesSupported()) {
				addTemplatesMenu(fm, data);
			}
			addMaximizeButton(fm);
			// The title is escaped first and only the fixed wrapper is trusted markup, so "A & B"
			// becomes <i></i><span>A &amp; B</span>.
			SafeHtml title_html = SafeHtmlUtils.fromString(title);
			title_html = SafeHtmlUtils.fromTrustedString("<i></i><span>" + title_html.asString() + "</span>");
			setHTML(title_html);
			// Storing the editor in fm enables cancel-on-close and the template actions, and
			// copies the editor's id onto the dialog element.
			setForm(fm);

			center();

			common.focus(true);

			GWT.log("FormDialog: rendered=" + data.values);
		}
		public final void onSaveTemplate(final FormEditor fm, final SetFormDataResult result) {
			onSave(fm, result);
		}
		public final void onSave(final FormEditor fm, final SetFormDataResult result) {
			// Template saves go through the same split, so onSaveFailure shows result errors and
			// the subclass only handles success.
			if (result.hasErrors()) {
				onSaveFailure(fm, result);
			}
			else {
				onSaveSuccess(fm, result);
			}
		}
		public void onPreview(FormEditor formEditor, SaveDraftResult result) {
			hide();

			// The preview state is a copy of the current view state, so other parameters carry
			// over. Type, id and rec are set to the preview target, the saved draft id and the
			// current user's id.
			ViewState newState = ViewEngine.state.copy();
			newState.setType("userprofile/workinprogress/preview");
			newState.setParameter("id", result.saved.id);
			newState.setParameter("rec", String.valueOf(ViewEngine.getUser().id));

			ViewEngine.navigate(newState);
		}
		public void onSaveDraft(FormEditor fm, SaveDraftResult result) {
			hide();
		}
		public void onFailure(final FormEditor fm, final Throwable t) {
			// The feedback dialog appears only when standard GWT exception handling does not take
			// the error. Logging and hiding happen in both cases.
			if (!AsyncSuccessCallback.defaultHandleStandardGwtException(t)) {
				SubmitFeedbackDialog.handle(t);
			}
			GWT.log("Failed to load form", t);
			hide();
		}
		public void onCancel(final FormEditor fm) {
			hide();
		}
		public void onDelete(final FormEditor editor, final ViewData result) {
			final String errorText = result.getProperty("errorText");
			// A server error text keeps the dialog open with the message on the form. Otherwise
			// the dialog closes and the page refreshes unless the form's on-save mode is NONE.
			if (errorText != null) {
				fm.getForm().setErrorMessage(errorText);
			}
			else {
				final OnSaveMode onSave = OnSaveMode.fromProperties(editor.getForm().getProperties());
				hide();
				if (onSave != OnSaveMode.NONE) {
					ViewEngine.refresh();
				}
			}
		}
		protected void onSaveFailure(final FormEditor fm, final SetFormDataResult result) {
			defaultSaveFailure(fm, result);
		}
		protected abstract void onSaveSuccess(final FormEditor fm, final SetFormDataResult result);
	}
	protected TemplatesMenu templates = null;
	protected Anchor maximize;
	protected LiveFormMode liveFormMode;
	protected Date lastFormRender = null;
	protected ActionRegion actionRegion;

	public FormDialog() {
		this(null);
	}

	public FormDialog(final HashMap<String, String> properties) {
		super(false, false);

		addStyleName("fm-dialog");

		setGlassEnabled(true);

		setProperties(properties);

		liveFormMode = LiveFormMode.loadInit();
	}

	public FormDialog(final HashMap<String, String> properties, final ActionRegion actionRegion) {
		this(properties);
		this.actionRegion = actionRegion;
	}

	public FormDialog(final HashMap<String, String> properties, final HashMap<String, String> defaults) {
		this(properties);

		setDefaults(defaults);
	}

	public void hide() {
		// Switching the mode off first turns any pending poll or modification reply into a no-op,
		// since both check for ON.
		liveFormMode = LiveFormMode.OFF;
		super.hide();
	}

	/**
	 * This center method is overridden to ensure that the container is always centered on the page.
	 */
	public void center() {
		doCenter();

		// schedule a second center to center the container after all it contents has been updated in the DOM
		scheduleCenter();
	}

	public void setProperties(final HashMap<String, String> properties) {
		if (properties == null) {
			this.properties = null;
		}
		else {
			this.properties = new HashMap<String, String>(properties);
		}
	}

	public void setDefaults(final HashMap<String, String> defaults) {
		this.defaults = defaults;
	}

	public void render() {
		final FormEditor fm = createFormEditor();
		fm.setBoostTabIndex(5000);
		fm.render(properties, defaults);
		// A placeholder caption until the editor's onRender sets the real title.
		setHTML("&nbsp;");
		setWidget(fm);

		// Each poll asks whether the form changed since this time, so every render, including one
		// from refresh, moves the window forward.
		this.lastFormRender = new Date();

		if (this.liveFormMode == LiveFormMode.READY) {
			this.liveFormMode = LiveFormMode.ON;
		}
		
		if (this.liveFormMode == LiveFormMode.ON) {
			setupRefresh();
		}

		center();
	}

	public void setupRefresh() {
		// The command returns false, so it runs once after 500 ms. The next check is scheduled
		// only after the server replies, which keeps a single check in flight.
		Scheduler.get().scheduleFixedDelay(new FormModificationCheckRepeatingCommand(), 500);
	}

	private final class FormModificationCheckRepeatingCommand implements Scheduler.RepeatingCommand {
		
		public final boolean execute() {
			checkFormModified();
			return false;
		}

	}

	@SuppressWarnings("serial")
	private final class RefreshCallback extends AsyncSuccessCallback<Boolean> {

		public final void onSuccess(final Boolean modified) {
			// A null reply counts as not modified.
			onCheckFormModified(modified != null && modified);
		}

	}

	public void render(final LoadDraftResult draft) {
		final FormEditor fm = createFormEditor();
		fm.setBoostTabIndex(5000);
		// Unlike render(), this path leaves lastFormRender and the live-form mode untouched, so it
		// never starts polling.
		fm.render(draft);
		setWidget(fm);

		center();
	}

	/**
	 * Override to prevent default close until form is canceled, saved, or drafted.
	 */
	protected void onCloseClick(final ClickEvent event) {
		// Once an editor is attached, closing goes through its cancel so the handler decides when
		// to hide. Before onRender, the default close runs.
		if (fm != null) {
			fm.cancel();
		}
		else {
			super.onCloseClick(event);
		}
	}

	protected void onUnload() {
		super.onUnload();
		// Clears the maximized class on the page root so the page is not left maximized after the
		// dialog goes away.
		ElementPanel.toggleStyleName(Document.get().getDocumentElement(), "fm-maximized", false);
	}

	protected TemplatesMenu.Handler getTemplatesMenuHandler() {
		return new DefaultTemplatesMenuHandler();
	}

	/********************
	 * Implement in Subclasses
	 ********************/

	/**
	 * Override to return the fqid of the template associated with this form reference spec.
	 *
	 * @return the fqid
	 */
	protected abstract String getTemplateId();
	protected abstract boolean isTemplate(final FormData fd);
	protected abstract boolean canDelete(final FormData fd);
	protected abstract FormEditor.Handler getFormEditorHandler();

	private native void scheduleCenter() /*-{
		var panel = this;
		setTimeout(function () {
			panel.@com.bralatix.gwt.view.client.controls.FormDialog::doCenter()();
		}, 0);
	}-*/;

	private void addMaximizeButton(final FormEditor fm) {

		// Created once and reused, so later renders do not add duplicate buttons.
		if (maximize == null) {
			maximize = new Anchor("<i></i>", true);
			maximize.addStyleName("fm-maximize");
			maximize.addClickHandler(new MaximizeClickHandler());
			getControlPanel().add(maximize);
		}
	}

	private final class MaximizeClickHandler implements ClickHandler {

		public final void onClick(final ClickEvent event) {
			final Element documentElement = Document.get().getDocumentElement();
			// The maximized flag lives as a class on the document element. The dialog is
			// re-centered only when it returns to normal size.
			final boolean isMaximized = ElementPanel.hasStyleName(documentElement, "fm-maximized");
			ElementPanel.toggleStyleName(documentElement, "fm-maximized", !isMaximized);
			
			if (isMaximized) {
				center();
			}
		}

	}
	
	private final void setForm(final FormEditor fm) {
		this.fm = fm;
		getElement().setId(fm.getForm().getCommon().getEditor().getId());
	}

	private void addTemplatesMenu(final FormEditor fm, final FormData data) {
		// The first render only creates the menu. Later renders refresh its delete status from
		// isTemplate and canDelete.
		if (templates != null) {
			// update status
			templates.updateMenu(isTemplate(data) && canDelete(data));
		}
		else {
			templates = new TemplatesMenu(properties, getTemplatesMenuHandler());
			getControlPanel().add(templates);
		}
	}

	private final void doCenter() {
		super.center(); // avoid recursion, bypass center method override
	}

	private final void checkFormModified() {
		if (this.liveFormMode == LiveFormMode.ON) {
			FormsServiceFactory.getFormsService().isFormModifiedSince(properties, lastFormRender, new RefreshCallback());
		}
	}

	private final void onCheckFormModified(boolean modified) {
		// A detected change re-renders through refresh, which schedules the next check itself.
		// Otherwise the next check is scheduled directly, and nothing is scheduled once the mode
		// is off.
		if (modified && this.liveFormMode == LiveFormMode.ON) {
			refresh();
		}
		else {
			if (this.liveFormMode == LiveFormMode.ON) {
				setupRefresh();
			}
		}
	}

	protected final void refresh() {
		// A fresh map is passed to the current form's submit and then used as the defaults for the
		// re-render, replacing any earlier defaults.
		defaults = new HashMap<String, String>();
		fm.getForm().submit(defaults);
		render();
	}

	protected FormEditor createFormEditor() {
		return new DefaultFormEditor(getFormEditorHandler());
	}

	protected final void defaultSaveFailure(final FormEditor fm, final SetFormDataResult result) {
		// The dialog stays open. The error goes on the form and the controls' status is set to
		// null.
		fm.getForm().setErrorMessage(result.getErrorMessage());
		fm.getControls().setStatus(null);
	}

	private final void onDeleteTemplateSuccess() {
		// fm is null if no editor has rendered, and in that case no editor is notified.
		if (fm != null) {
			fm.afterDeleteTemplate();
		}
	}

}
