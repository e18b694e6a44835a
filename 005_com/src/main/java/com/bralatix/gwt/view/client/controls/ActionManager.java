package com.bralatix.gwt.view.client.controls;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.FormElement;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.bralatix.gwt.dialogs.client.ui.TractionMessageBox;
import com.bralatix.gwt.pillbox.client.UserPillBox;
import com.bralatix.gwt.regions.client.ActionRegion;
import com.bralatix.gwt.regions.client.Region;
import com.bralatix.gwt.regions.client.RegionData;
import com.bralatix.gwt.regions.client.event.ClickRegionEvent;
import com.bralatix.gwt.regions.client.event.ClickRegionHandler;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.MoveListItemOperation;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.Proteus;
import com.bralatix.gwt.traction.client.StatusChangeResult;
import com.bralatix.gwt.traction.client.TractionId;
import com.bralatix.gwt.traction.client.User;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.event.KeyActionEvent;
import com.bralatix.gwt.traction.client.event.KeyActionHandler;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.traction.client.rpc.AsyncSuccessCallback;
import com.bralatix.gwt.traction.client.rpc.SdkServiceAsync;
import com.bralatix.gwt.traction.client.rpc.ServiceFactory;
import com.bralatix.gwt.traction.client.util.FormUtil;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.SimpleViewCallback;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.rpc.AsyncLoadingCallback;
import com.bralatix.gwt.view.client.rpc.EditServiceAsync;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;
import com.bralatix.gwt.view.client.rpc.ViewServiceFactory;
import com.bralatix.gwt.view.client.view.PersonalDrafts;

import java.util.ArrayList;
import java.util.HashMap;

import tsi.sdk.gwt.traction.client.AdminServiceAsync;

/**
 * This class is responsible for handling standard Traction actions, such as forms, deletions,
 * worklist changes, list item moves and status changes, when an action region is clicked.
 */
public class ActionManager implements ClickRegionHandler<ActionRegion> {

	/**
	 * Base for status change callbacks: fires the ENTRY_MODERATION event first and only runs the
	 * success or failure handling when that event returns true.
	 */
	private static abstract class StatusChangeActionCallback extends AsyncLoadingCallback<StatusChangeResult> {
		
		protected final ActionRegion actionRegion;
		protected final String fqidStr;
		
		/**
		 * Keeps the list order, so index 0 in the JSON array is the first id in the list; an empty
		 * list yields an empty array.
		 */
		private static final JSONArray getFqidsArray(ArrayList<TractionId> ids) {
			JSONArray arr = new JSONArray();
			int i = 0;
			for (TractionId id : ids) {
				arr.set(i++, new JSONString(id.getFqid()));
			}
			return arr;
		}
		
		protected StatusChangeActionCallback(ActionRegion actionRegion, String fqidStr) {
			this.actionRegion = actionRegion;
			this.fqidStr = fqidStr;
		}
		
		@Override
		public void onSuccess(StatusChangeResult result) {
			// Calls the no-argument onSuccess from AsyncLoadingCallback before anything else, so
			// it still runs when the event vetoes further handling.
			onSuccess();
			boolean eventResult = fireEvent(result);
			// A false result from the moderation event means a listener took over, so neither the
			// alert nor the subclass hook runs.
			if (!eventResult) {
				return;
			}
			if (result.hadFatalError()) {
				GWT.log("Fatal error for " + fqidStr);
				reportFatalModerationActionError(result, actionRegion);
				onActionFailed(result);
			} else {
				onActionSucceeded(result);
			}
		}
		
		private final boolean fireEvent(StatusChangeResult result) {
			JSONObject data = new JSONObject();
			data.put("action", new JSONString(actionRegion.getKey()));
			// A fatal error sends only "failed"; when there is neither a fatal error nor a
			// successful change, the event carries just the action key.
			if (result.hadFatalError()) {
				data.put("failed", getFqidsArray(result.getFailed()));
			} else if (result.hadSuccessfulChanges()) {
				data.put("succeeded", getFqidsArray(result.getSuccessfullyChanged()));
				data.put("skipped", getFqidsArray(result.getSkipped()));
			}
			return Proteus.fireEvent(Proteus.StandardEventType.ENTRY_MODERATION, data);
		}
		
		protected void onActionFailed(StatusChangeResult result) {
			// nothing for now
		}
		
		protected abstract void onActionSucceeded(StatusChangeResult result);
	}
	
	private static final class SimpleStatusChangeActionCallback extends StatusChangeActionCallback {
		private SimpleStatusChangeActionCallback(ActionRegion actionRegion, String fqidStr) {
			super(actionRegion, fqidStr);
		}
		@Override
		protected final void onActionSucceeded(StatusChangeResult result) {
			// no special processing needed
		}
	}
	
	private static final class RefreshViewStatusChangeActionCallback extends StatusChangeActionCallback {
		private RefreshViewStatusChangeActionCallback(ActionRegion actionRegion, String fqidStr) {
			super(actionRegion, fqidStr);
		}
		@Override
		protected final void onActionSucceeded(StatusChangeResult result) {
			ViewEngine.refresh();
		}
	}
	
	private static final class RefreshModerationControlsStatusChangeActionCallback extends StatusChangeActionCallback {
		private RefreshModerationControlsStatusChangeActionCallback(ActionRegion actionRegion, String fqidStr) {
			super(actionRegion, fqidStr);
		}
		@Override
		protected final void onActionSucceeded(StatusChangeResult result) {
			// Refreshes the controls for the first changed id only; skipped ids are used only when
			// nothing changed, and with neither list nothing is updated.
			if (result.hadSuccessfulChanges()) {
				updateModerationControls(result.getSuccessfullyChanged().get(0), actionRegion);
			} else if (result.hadSkipped()) {
				updateModerationControls(result.getSkipped().get(0), actionRegion);
			}
		}
	}
	
	private static final class DeleteEntriesCallback extends AsyncSuccessCallback<ViewData> {
		private final Region region;
		
		private DeleteEntriesCallback(Region region) {
			this.region = region;
		}
		
		@Override
		public final void onSuccess(ViewData result) {
			// Hides the loading indicator before the error check so it is cleared on both paths.
			ViewEngine.hideLoading();
			String errorText = result.getProperty("errorText");
			if (errorText != null) {
				GwtUtil.showAlertMessage(errorText);
				return;
			}
			// The onsave mode comes from the region that started the delete, captured when the
			// dialog was opened.
			OnSaveMode onsave = OnSaveMode.fromRegion(region);
			switch (onsave) {
				case NONE:
					//
					// nothing to do
					//
					break;
				default:
					//
					// every other mode refreshes the view
					//
					ViewEngine.refresh();
					break;
			}
		}
	}
	
	private static final class GetWorklistUsersActionCallback extends AsyncLoadingCallback<ArrayList<User>> {
		private final String fqid;
		
		private GetWorklistUsersActionCallback(String fqid) {
			this.fqid = fqid;
		}
		
		@Override
		public final void onSuccess(ArrayList<User> result) {
			onSuccess();
			displayWorklistUsersDialog(fqid, result);
		}
	}
	
	private static final class WorklistUserDialogMessageBoxHandler implements TractionMessageBox.Handler {
		private final String fqid;
		private final UserPillBox userPillBox;
		private WorklistUserDialogMessageBoxHandler(String fqid, UserPillBox userPillBox) {
			this.fqid = fqid;
			this.userPillBox = userPillBox;
		}
		
		@Override
		public final boolean onClick(TractionMessageBox msgbox, int buttonIndex) {
			// Index 0 is Save, the first button passed to the dialog builder; any other index
			// closes the dialog without saving.
			switch (buttonIndex) {
				case 0:
					editService().setWorklistUsers(fqid, userPillBox.getList(), AsyncLoadingCallback.simpleDefault());
					break;
				//
				// buttonIndex 1 is cancel, so nothing to be done here
				//
			}
			// Returning true lets the message box close after every button.
			return true;
		}
	}
	
	private static final class WorklistUserPillBoxKeyActionHandler implements KeyActionHandler {
		private final TractionMessageBox modal;
		private WorklistUserPillBoxKeyActionHandler(TractionMessageBox modal) {
			this.modal = modal;
		}
		@Override
		public final void onKeyAction(KeyActionEvent event) {
			// Enter and Escape in the pill box act as the Save and Cancel buttons, indices 0 and
			// 1.
			switch (event.getNativeKeyCode()) {
				case KeyCodes.KEY_ENTER:
					modal.clickAndHide(0);
					break;
				case KeyCodes.KEY_ESCAPE:
					modal.clickAndHide(1);
					break;
			}
		}
	}
	
	private static final class ModerationControlsUpdateCallback extends SimpleViewCallback {
		private final ActionRegion region;
		private ModerationControlsUpdateCallback(ActionRegion region) {
			this.region = region;
		}
		
		@Override
		public final boolean beforeRender(ViewRequest request, ViewData view) {
			if (view != null) { // should not be null, but just in case...
				GWT.log("Update moderation controls view output: " + view.getOutput());
				Element elm = getModerationControlsContainer(region);
				if (elm != null) {
					elm.setInnerHTML(view.getOutput());
				}
			}
			return false; // output has been placed above, the view engine must not render it again
		}
	}
	
	private static final class MoveListItemOperationCallback extends AsyncSuccessCallback<ViewData> {
		private final JavaScriptObject onSuccess;
		private final JavaScriptObject onFailure;
		private MoveListItemOperationCallback(JavaScriptObject onSuccess, JavaScriptObject onFailure) {
			this.onSuccess = onSuccess;
			this.onFailure = onFailure;
		}
		
		@Override
		public final void onFailure(Throwable caught) {
			if (onFailure == null) {
				super.onFailure(caught);
			} else {
				GwtUtil.callVoid(onFailure);
			}
		}
		
		@Override
		public final void onSuccess(ViewData result) {
			if (onSuccess != null) {
				GwtUtil.callVoid(onSuccess);
			}
		}
	}
	
	/**
	 * Returns the default {@link AdminServiceAsync} implementation.
	 * @return A reference to the default {@link AdminServiceAsync} implementation.
	 * @see ServiceFactory#getAdminService()
	 */
	private static final AdminServiceAsync adminService() {
		return ServiceFactory.getAdminService();
	}
	
	/**
	 * Returns the default {@link SdkServiceAsync} implementation, used here for status changes.
	 * @return The default {@link SdkServiceAsync} implementation.
	 * @see ServiceFactory#getSdkService()
	 */
	private static final SdkServiceAsync sdkService() {
		return ServiceFactory.getSdkService();
	}
	
	/**
	 * Returns the default {@link EditServiceAsync} implementation for operations that modify content.
	 * @return The default {@link EditServiceAsync} implementation.
	 * @see ViewServiceFactory#getEditService()
	 */
	private static final EditServiceAsync editService() {
		return ViewServiceFactory.getEditService();
	}
	
	/**
	 * Shows the delete confirmation dialog for the entry described by the region. Once the deletion
	 * completes, the view is refreshed unless the region's onsave mode is none.
	 * @param region The {@link Region} representing the deletion action.
	 */
	public static final void invokeDeleteAction(Region region) {
		String fqidSpec = ParseProperty.asString(region, "fqid", "");
		int projId = ParseProperty.asInteger(region, "projId", -1);
		String projName = ParseProperty.asString(region, "projName", null);
		int rec = ParseProperty.asInteger(region, "rec", -1);
		TractionId targetId = new TractionId(fqidSpec, new Project(projId, projName), rec);
		// Accepts either "true" (any case) or the integer 1 for "exact"; any other value deletes
		// all versions.
		boolean exact = "true".equalsIgnoreCase(ParseProperty.asString(region, "exact", "false")) || (ParseProperty.asInteger(region, "exact", 0) == 1);
		GWT.log("invokeDeleteAction with TractionId " + targetId + (exact ? "(exact version)" : "(all versions)"));
		FormController
			.showDeleteDialog(targetId, exact, onConfirmDeleteEntry(targetId, exact, region));
	}
	
	private static final FormController.DeleteConfirmationDialogHandler onConfirmDeleteEntry(final TractionId targetId, final boolean exact, final Region region) {
		return new FormController.DeleteConfirmationDialogHandler(targetId, exact) {
			@Override
			protected final void onBeforeDelete() {
				// nothing to see here, please move along swiftly
			}

			@Override
			protected final AsyncCallback<ViewData> getDeleteEntriesCallback() {
				return new DeleteEntriesCallback(region);
			}
		};
	}
	
	/**
	 * Resets the order of the list identified by the given list context.
	 * @param listContext The encoded list context string.
	 */
	public static final void invokeResetListAction(String listContext) {
		if (listContext != null) {
			// The loading indicator is shown without a matching hide in the no-op callback here.
			ListManager.showLoading(listContext);
			editService()
				.resetListOrder(listContext, AsyncSuccessCallback.noOp());
		}
	}
	
	/**
	 * Moves a list item between two neighbouring items. The application can provide success/failure
	 * callbacks should custom notifications be desired.
	 * @param listContextEncoding The DIV element's <code>list-context</code> attribute.
	 * @param selectedId The TRID of the item to move.
	 * @param previousId The TRID of the item that the selected item will succeed.
	 * @param nextId The TRID of the item that the selected item will precede.
	 * @param onSuccess Called after a successful save.
	 * @param onFailure Called after the save fails.
	 */
	public static final void invokeListItemMoveAction(String listContextEncoding, String selectedId, String previousId, String nextId, JavaScriptObject onSuccess, JavaScriptObject onFailure) {
		HashMap<String, String> listDataAttributes = new HashMap<String, String>();
		listDataAttributes.put("list-context", listContextEncoding);
		// The list context travels as a data attribute under "list-context" rather than as its own
		// argument.
		editService()
			.moveListItem(
				  new MoveListItemOperation(selectedId, previousId, nextId, listDataAttributes)
				, new MoveListItemOperationCallback(onSuccess, onFailure));
	}
	
	/**
	 * Called whenever the user attempts to add or remove an entry from his or her worklist. The logged-in user
	 * is the target user; otherwise see {@link #invokeWorklistAction(String, String, int)}.
	 * @param method The operation to perform on the worklist, either "add" or "remove".
	 * @param fqid The target entry's FQID.
	 */
	public static final void invokeWorklistAction(String method, String fqid) {
		// ViewEngine.getUser() must be non-null here, since its id is read with no check.
		invokeWorklistAction(method, fqid, ViewEngine.getUser().getId());
	}
	
	/**
	 * Simple shortcut method to {@link EditServiceAsync#modifyWorklist(String, java.util.Map, AsyncCallback)}.
	 * @param method The operation to perform on the worklist, either "add" or "remove".
	 * @param fqid The target entry's FQID.
	 * @param targetUserId The target user (not necessarily the logged-in user).
	 */
	public static final void invokeWorklistAction(String method, String fqid, int targetUserId) {
		HashMap<String, String> variables = new HashMap<String, String>();
		variables.put("fqid", fqid);
		variables.put("userid", String.valueOf(targetUserId));
		editService()
			.modifyWorklist(method, variables, AsyncSuccessCallback.noOp());
	}
	
	/**
	 * Called whenever a user elects to edit an entry's worklist assignments; loads the assigned users
	 * and then shows the edit dialog.
	 * @param fqid The target entry's FQID.
	 */
	public static final void invokeEditWorklistUsersAction(String fqid) {
		editService()
			.getWorklistUsers(fqid, new GetWorklistUsersActionCallback(fqid));
	}
	
	/**
	 * Displays the modal dialog for editing the worklist assignment of a target entry.
	 * @param fqid The target entry's FQID.
	 * @param result The list of users who are assigned to the worklist for the target entry.
	 */
	private static final void displayWorklistUsersDialog(String fqid, ArrayList<User> result) {
		FlowPanel body = new FlowPanel();
		Label label = new Label(i18n.core.WorklistEdit_label());
		body.add(label);
		UserPillBox userPillBox = UserPillBox.createDefaultInstance();
 		// The existing assignees are loaded into the pill box before it is shown, so Save sends
 		// the edited full list and not just additions.
 		userPillBox.set(result);
 		body.add(userPillBox);
		// The key handler needs the shown modal, so it can only be attached after showModal
		// returns.
		TractionMessageBox modal = createWorklistUsersDialogBuilder(fqid, body, userPillBox).showModal();
		userPillBox.addKeyActionHandler(getWorklistUserPillBoxKeyActionHandler(modal));
		userPillBox.setFocus(true);
	}
	
	private static final TractionMessageBox.Builder createWorklistUsersDialogBuilder(String fqid, FlowPanel body, UserPillBox userPillBox) {
		return
				TractionMessageBox
					.create(i18n.core.WorklistEdit_title(), true)
					.styleName("worklist-manager-dialog")
					.widget(body)
					.buttons(new String[] { i18n.core.Save(), i18n.core.Cancel() }, 0)
					.handler(new WorklistUserDialogMessageBoxHandler(fqid, userPillBox));
	}
	
	private static final KeyActionHandler getWorklistUserPillBoxKeyActionHandler(TractionMessageBox modal) {
		return new WorklistUserPillBoxKeyActionHandler(modal);
	}
	
	//
	// Sends a status change (publish, hide, lock, etc.) for the region's
	// target entry to the SDK service.
	//
	private static final void invokeStatusChangeActionViaService(String statusChangeActionName, ActionRegion actionRegion) {
		String fqid = actionRegion.getProperty("fqid");
		// A status change with no target fails at once instead of sending an empty id to the
		// service.
		if (fqid == null) {
			throw new NullPointerException("No target for status change action " + statusChangeActionName + "?");
		}
		sdkService()
			.changeStatus(
				  new String[] { fqid }
				, statusChangeActionName
				, getStatusChangeActionCallback(actionRegion, fqid));
	}
	
	private static final AsyncCallback<StatusChangeResult> getStatusChangeActionCallback(ActionRegion actionRegion, String fqid) {
		// "refresh" takes priority; otherwise the moderation controls are redrawn in place only
		// when a container can be found, and with neither nothing is refreshed.
		if (actionRegion.getPropertyBoolean("refresh", false)) {
			return new RefreshViewStatusChangeActionCallback(actionRegion, fqid);
		} else {
			Element elm = getModerationControlsContainer(actionRegion);
			if (elm != null) {
				return new RefreshModerationControlsStatusChangeActionCallback(actionRegion, fqid);
			} else {
				return new SimpleStatusChangeActionCallback(actionRegion, fqid);
			}
		}
	}
	
	/**
	 * Invoked whenever a form action is detected, such as new/edit forms; the {@link ActionRegion} is used to
	 * create a {@link FormDialog} to display information to the user.
	 * @param actionRegion The {@link ActionRegion} representing the form's action.
	 */
	public static final void invokeFormAction(final ActionRegion actionRegion) {
		FormDialog dialog = getFormDialog(actionRegion);
		GWT.log("form action invocation: " + actionRegion + " => " + dialog);
		dialog.render();
	}
	
	/**
	 * Invoked whenever a feed's search/filter button is processed; opens the search filter form dialog
	 * with the region's properties as options.
	 * @param actionRegion The region representing the search/filter instantiation button.
	 */
	public static final void invokeSearchFilterFormAction(final ActionRegion actionRegion) {
		FilterMenu.openSearchFilterFormDialogDefault(Options.create(actionRegion.toHashMap()));
	}
	
	/**
	 * Get a reference to a {@link FormDialog} representing the form action requested by the user.
	 * @param actionRegion The {@link ActionRegion} representing the form's action.
	 * @return A reference to a {@link FormDialog} representing the form action requested by the user.
	 */
	public static final FormDialog getFormDialog(ActionRegion actionRegion) {
		return FormDialog.createFormDialog(actionRegion);
	}
	
	/**
	 * Issues a GET-based view request for the action handler requested by the user.
	 * @param actionName The sub-action specified by the user.
	 * @param state The {@link ViewState} to update with specific action parameters.
	 */
	public static final void invokeActionHandlerViewAsGet(String actionName, ViewState state) {
		state.setType("actionhandler");
		state.setParameter("action", actionName);
		ViewEngine.get(state, null);
	}
	
	/**
	 * Only these exact, case-sensitive keys go to the SDK status service; other unknown keys
	 * become action handler view requests.
	 */
	private static final boolean isStatusChangeAction(String actionName) {
		if (actionName == null) {
			return false;
		} else {
			switch (actionName) {
				case "HideDraft":
				case "HidePublished":
				case "HideExact":
				case "HideAll":
				case "PublishDraft":
				case "PublishExact":
				case "UnpublishPublished":
				case "UnpublishExact":
				case "ShowExact":
				case "Lock":
				case "Unlock":
					return true;
				default:
					return false;
			}
		}
	}
	
	private static final void updateModerationControls(TractionId id, ActionRegion region) {
		String statusChangeActionName = region.getKey();
		// Works on a copy so the global view state is not changed by this partial request.
		ViewState state = ViewEngine.state.copy();
		state.setType("moderationheader_");
		state.setParameter("fqid", id.getFqid());
		state.setParameter("statusChangeActionName", statusChangeActionName);
		GWT.log("Requesting " + state + " to update moderation controls.");
		ViewEngine.get(state, new ModerationControlsUpdateCallback(region));
	}
	
	private static final void reportModerationActionFailure(TractionId target, String failureMessage, ActionRegion region) {
		Element elm = getOrCreateErrorMessageContainer(region);
		if (elm == null) {
			GwtUtil.showAlertMessage(failureMessage);
		} else {
			elm.setInnerHTML(failureMessage);
		}
	}
	
	private static final void reportFatalModerationActionError(StatusChangeResult failed, ActionRegion region) {
		GwtUtil.showAlertMessage(failed.getFatalError());
	}
	
	/**
	 * The error container is a child with class "error" in the first DIV inside the anonymous
	 * container; one is created when none exists, and null is returned when there is no DIV.
	 */
	private static final Element getOrCreateErrorMessageContainer(ActionRegion region) {
		Element elm = getAnonymousModerationControlsContainer(region);
		if (elm == null) {
			return null;
		}
		// dig down to first div...
		for (elm = elm.getFirstChildElement(); elm != null && !elm.getTagName().equalsIgnoreCase("DIV"); elm = elm.getNextSiblingElement());
		if (elm == null) {
			return null;
		}
		Element container;
		for (container = elm.getFirstChildElement(); container != null && !container.getClassName().contains("error"); container = container.getNextSiblingElement());
		if (container == null) {
			container = DOM.createElement("DIV");
			container.setClassName("error");
			elm.appendChild(container);
		}
		return container;
	}
	
	/**
	 * The anonymous enclosing element wins; an element with id "mc-" plus the FQID is used only
	 * when there is none.
	 */
	private static final Element getModerationControlsContainer(ActionRegion region) {
		Element anonymous = getAnonymousModerationControlsContainer(region);
		GWT.log("getAnonymousModerationControlsContainer => " + anonymous);
		if (anonymous != null) {
			return anonymous;
		} else {
			String fqidStr = region.getProperty("fqid");
			if (fqidStr != null) {
				Element fromId = DOM.getElementById("mc-" + fqidStr);
				GWT.log("FQID " + fqidStr + " found -> " + fromId);
				return fromId;
			}
			return null;
		}
	}
	
	//
	// nearest enclosing element (the region's own included) whose class name contains "_anonymous"
	//
	private static final Element getAnonymousModerationControlsContainer(ActionRegion region) {
		for (Element elm = region.getElement(); elm != null; elm = elm.getParentElement()) {
			String className = elm.getClassName();
			if (className != null && className.contains("_anonymous")) {
				return elm;
			}
		}
		return null;
	}
	
	private static final void invokeExtSearchAdminAction(ActionRegion region) {
		adminService()
			.extSearchIndexAdmin(
				  region.getProperty("engine")
				, region.getProperty("op")
				, region.getProperty("state")
				, AsyncSuccessCallback.noOp());
	}
	
	private static final void invokeVersionComparisonAction(ActionRegion region) {
		// The search starts at the parent, so the region's own element is never taken as the form.
		Element elm = region.getElement().getParentElement();
		FormElement diffForm = null;
		while (elm != null) {
			// Only a form named "diff" counts; without one the click does nothing.
			if ("form".equalsIgnoreCase(elm.getNodeName()) && "diff".equals(elm.getAttribute("name"))) {
				diffForm = elm.cast();
				break;
			}
			elm = elm.getParentElement();
		}
		if (diffForm == null) {
			return;
		}
		ViewState newState = ViewEngine.state.copy();
		newState.setType("diff");
		// Versions A and B are read from the form fields at click time, while the record and
		// project come from the region only when it has them.
		if (region.hasProperty("target")) {
			newState.setParameter("rec", region.getProperty("target"));
		}
		if (region.hasProperty("proj")) {
			newState.setParameter("proj", region.getProperty("proj"));
		}
		newState.setParameter("A", FormUtil.getFormFieldValue(diffForm, "A"));
		newState.setParameter("B", FormUtil.getFormFieldValue(diffForm, "B"));
		ViewEngine.navigate(newState);
	}
	
	private static final void invokeExtSearchDocumentAdminAction(ActionRegion region) {
		adminService()
			.extSearchDocumentAdmin(
				  region.getProperty("engine")
				, region.getProperty("op")
				, region.getProperty("id")
				, AsyncSuccessCallback.noOp());
	}
	
	public ActionManager() {
		// Every instance registers itself for action region clicks, so creating two would handle
		// each click twice.
		Global.events.addHandler(ActionRegion.events.CLICK, this);
	}
	
	@Override
	public void onClick(ClickRegionEvent<ActionRegion> event) {
		invokeAction(event.getRegion());
		// Stops the browser default and bubbling so the link's href is not followed and outer
		// regions do not also react.
		event.getEvent().preventDefault();
		event.stopPropagation();
	}
	
	/**
	 * Inspects the specified action region to determine which specific action the area represents. This is
	 * done because all actions are encoded in client pages using a standard data interface.
	 * @param actionRegion The {@link ActionRegion} containing the detected action key (the specific action)
	 * and parameters to parse.
	 */
	public final void invokeAction(ActionRegion actionRegion) {
		RegionData regionData = actionRegion.getRegionData();
		String key = actionRegion.getKey(); // e.g. form, Delete, PublishDraft, etc.
		// A null key becomes "" so the string switch cannot throw; "" then falls to the default
		// branch as an action handler request.
		if (key == null) {
			key = "";
		}
		switch (key) {
			case "form":
				invokeFormAction(actionRegion);
				return;
			case "searchFilterForm":
				invokeSearchFilterFormAction(actionRegion);
				return;
			case "refresh":
				FeedManager.refreshSectionTableEntry(null, actionRegion, null);
				return;
			case "refreshView":
			case "refreshPage":
				ViewEngine.refresh();
				return;
			case "rs":
				ViewEngine.makeSearchOrRapidSelectorRequest(ViewEngine.getProj(), actionRegion.getProperty("rs"));
				return;
			case "CompareSelectedVersions":
				invokeVersionComparisonAction(actionRegion);
				return;
			case "invite-to-page":
				InviteDialog.inviteToPage(actionRegion);
				return;
			case "WorklistAdd":
				invokeWorklistAction("add", actionRegion.getProperty("fqid"));
				return;
			case "WorklistRemove":
				invokeWorklistAction("remove", actionRegion.getProperty("fqid"));
				return;
			case "WorklistEdit":
				invokeEditWorklistUsersAction(actionRegion.getProperty("fqid"));
				return;
			case "ResetList":
				invokeResetListAction(actionRegion.getProperty("list-context"));
				return;
			case "Delete":
				invokeDeleteAction(actionRegion);
				return;
			case "ExtSearchIndexAdmin":
				invokeExtSearchAdminAction(actionRegion);
				return;
			case "ExtSearchDocumentAdmin":
				invokeExtSearchDocumentAdminAction(actionRegion);
				return;
			default:
				// Keys starting with "draft-" are checked before status changes, so such a key
				// never reaches the status service.
				if (key.startsWith("draft-")) {
					//
					// Handled by PersonalDrafts
					//
					PersonalDrafts.invokeDraftAction(regionData);
				} else if (isStatusChangeAction(key)) {
					invokeStatusChangeActionViaService(key, actionRegion);
				} else {
					// Uses a copy so setting the type and action does not change the region's own
					// view state.
					invokeActionHandlerViewAsGet(key, regionData.getViewState().copy());
				}
			break;
		}
	}
}
