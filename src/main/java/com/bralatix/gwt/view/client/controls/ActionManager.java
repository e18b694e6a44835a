/*
 * Dispatches clicks on action regions to client-side handlers. The constructor subscribes the
 * instance to region click events, and invokeAction switches on the region key. Most keys route to
 * form dialogs, worklists, deletion, list ordering, version comparison or external search admin;
 * unknown keys fall back to a server "actionhandler" view. Status changes go through the SDK
 * service, with a callback picked from the region's "refresh" property and whether a moderation
 * controls container exists. Each status callback fires an entry-moderation event first and stops
 * if that returns false. Moderation containers and error boxes are found by walking the DOM upward
 * from the region's element.
 */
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
 * Instance methods handle click dispatch; the static methods can also be called directly with a
 * region or with raw values.
 */
public class ActionManager
implements ClickRegionHandler<ActionRegion>
{
    /**
     * Base for status-change callbacks: fires the moderation event, then either reports a fatal
     * error and calls onActionFailed, or calls onActionSucceeded. Subclasses only decide what
     * success does.
     */
    private static abstract class StatusChangeActionCallback
    extends AsyncLoadingCallback<StatusChangeResult>
    {
        protected final ActionRegion actionRegion;
        protected final String fqidStr;

        /**
         * Keeps list order, so index i holds the fqid of ids.get(i); an empty list yields an empty
         * array.
         */
        private static final JSONArray getFqidsArray(ArrayList<TractionId> ids)
        {
            JSONArray arr = new JSONArray();
            int i=0;
            for (TractionId id : ids)
                arr.set(i++, new JSONString(id.getFqid()));
            return arr;
        }

        protected StatusChangeActionCallback(ActionRegion actionRegion, String fqidStr)
        {
            this.actionRegion = actionRegion;
            this.fqidStr = fqidStr;
        }

        @Override
        protected final void onSuccessImpl(StatusChangeResult result)
        {
            // A false result from the event listeners suppresses both the error alert and the
            // success hook, so listeners can take over the handling.
            boolean eventResult = fireEvent(result);
            if (!eventResult)
                return;
            if (result.hadFatalError())
            {
                GWT.log("Fatal error for " + fqidStr);
                reportFatalModerationActionError(result, actionRegion);
                onActionFailed(result);
                return;
            }
            onActionSucceeded(result);
        }

        private final boolean fireEvent(StatusChangeResult result)
        {
            // "action" is always set to the region key. "failed" is added only on a fatal error,
            // and "succeeded" plus "skipped" only when something changed, so a result with only
            // skipped entries carries just "action".
            JSONObject data = new JSONObject();
            data.put("action", new JSONString(actionRegion.getKey()));
            if (result.hadFatalError())
                data.put("failed", getFqidsArray(result.getFailed()));
            else if (result.hadSuccessfulChanges())
            {
                data.put("succeeded", getFqidsArray(result.getSuccessfullyChanged()));
                data.put("skipped", getFqidsArray(result.getSkipped()));
            }
            return Proteus.fireEvent(Proteus.StandardEventType.ENTRY_MODERATION, data);
        }

        /**
         * Hook for subclasses; none of the subclasses here override it, so a fatal error ends
         * after the alert.
         */
        protected void onActionFailed(StatusChangeResult result)
        {
            // Do nothing by default
        }

        protected abstract void onActionSucceeded(StatusChangeResult result);
    }

    /**
     * Chosen when the region asks for no refresh and no moderation controls container exists;
     * success needs nothing beyond the event.
     */
    private static final class SimpleStatusChangeActionCallback
    extends StatusChangeActionCallback
    {
        private SimpleStatusChangeActionCallback(ActionRegion actionRegion, String fqidStr)
        {
            super(actionRegion, fqidStr);
        }

        @Override
        protected final void onActionSucceeded(StatusChangeResult result)
        {
        }
    }

    /**
     * Chosen when the region's "refresh" property is true; success reloads the whole view.
     */
    private static final class RefreshViewStatusChangeActionCallback
    extends StatusChangeActionCallback
    {
        private RefreshViewStatusChangeActionCallback(ActionRegion actionRegion, String fqidStr)
        {
            super(actionRegion, fqidStr);
        }

        @Override
        protected final void onActionSucceeded(StatusChangeResult result)
        {
            ViewEngine.refresh();
        }
    }

    private static final class RefreshModerationControlsStatusChangeActionCallback
    extends StatusChangeActionCallback
    {
        private RefreshModerationControlsStatusChangeActionCallback(ActionRegion actionRegion, String fqidStr)
        {
            super(actionRegion, fqidStr);
        }

        @Override
        protected final void onActionSucceeded(StatusChangeResult result)
        {
            // Only one fqid is ever sent, so the first entry is the target. A changed id is
            // preferred, then a skipped one; with neither, the controls are left alone.
            if (result.hadSuccessfulChanges())
                updateModerationControls(result.getSuccessfullyChanged().get(0), actionRegion);
            else if (result.hadSkipped())
                updateModerationControls(result.getSkipped().get(0), actionRegion);
        }
    }

    /**
     * Handles the delete result: server-side error text is shown as an alert and stops processing,
     * otherwise the region's on-save mode decides whether to refresh.
     */
    private static final class DeleteEntriesCallback
    extends AsyncLoadingCallback<ViewData>
    {
        private final Region region;

        private DeleteEntriesCallback(Region region)
        {
            this.region = region;
        }

        @Override
        protected final void onSuccessImpl(ViewData result)
        {
            String errorText = result.getProperty("errorText");
            if (errorText != null)
            {
                GwtUtil.showAlertMessage(errorText);
                return;
            }
            // The region passed through ConfirmDeleteEntry supplies the mode, so markup can opt
            // out of the refresh.
            OnSaveMode onsave = OnSaveMode.fromRegion(region);
            switch (onsave)
            {
                // Every mode except NONE refreshes the view.
                default:
                    // Refresh by default
                    ViewEngine.refresh();
                    break;
                case NONE:
                    break;
            }
        }
    }

    /**
     * Fetches the current worklist users first, so the dialog opens already filled with them.
     */
    private static final class GetWorklistUsersActionCallback
    extends AsyncLoadingCallback<ArrayList<User>>
    {
        private final String fqid;

        private GetWorklistUsersActionCallback(String fqid)
        {
            this.fqid = fqid;
        }

        @Override
        protected final void onSuccessImpl(ArrayList<User> result)
        {
            displayWorklistUsersDialog(fqid, result);
        }
    }

    private static final class WorklistUserDialogMessageBoxHandler
    implements TractionMessageBox.Handler
    {
        private final String fqid;
        private final UserPillBox userPillBox;

        private WorklistUserDialogMessageBoxHandler(String fqid, UserPillBox userPillBox)
        {
            this.fqid = fqid;
            this.userPillBox = userPillBox;
        }

        /**
         * Index 0 is Save because the builder lists Save before Cancel; any other index sends
         * nothing. The method returns true for every index.
         */
        @Override
        public final boolean onClick(TractionMessageBox msgbox, int buttonIndex)
        {
            // save button
            if (buttonIndex == 0)
                editService().setWorklistUsers(
                        fqid, userPillBox.getList(), AsyncLoadingCallback.simpleDefault());
            return true;
        }
    }

    private static final class WorklistUserPillBoxKeyActionHandler
    implements KeyActionHandler
    {
        private final TractionMessageBox modal;
        private WorklistUserPillBoxKeyActionHandler(TractionMessageBox modal)
        {
            this.modal = modal;
        }
        @Override
        public final void onKeyAction(KeyActionEvent event)
        {
            // Enter and Escape press buttons 0 and 1, matching the Save/Cancel order in
            // createWorklistUsersDialogBuilder.
            switch (event.getNativeKeyCode())
            {
            case KeyCodes.KEY_ENTER:
                modal.clickAndHide(0);
                break;
            case KeyCodes.KEY_ESCAPE:
                modal.clickAndHide(1);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Writes the server-rendered moderation header straight into the container found from the
     * region; beforeRender returns false in every case.
     */
    private static final class ModerationControlsUpdateCallback
    extends SimpleViewCallback
    {
        private final ActionRegion region;

        private ModerationControlsUpdateCallback(ActionRegion region)
        {
            this.region = region;
        }

        @Override
        public final boolean beforeRender(ViewRequest request, ViewData view)
        {
            // A null view or a missing container leaves the page unchanged.
            if (view != null)
            {
                GWT.log("Update moderation controls view output: " + view.getOutput());
                Element elm = getModerationControlsContainer(region);
                if (elm != null)
                    elm.setInnerHTML(view.getOutput());
            }
            return false;
        }
    }

    /**
     * Bridges the move result to optional JavaScript functions. A null onFailure falls back to the
     * superclass failure handling; a null onSuccess does nothing.
     */
    private static final class MoveListItemOperationCallback
    extends AsyncSuccessCallback<ViewData>
    {
        private final JavaScriptObject onSuccess;
        private final JavaScriptObject onFailure;

        private MoveListItemOperationCallback(JavaScriptObject onSuccess, JavaScriptObject onFailure)
        {
            this.onSuccess = onSuccess;
            this.onFailure = onFailure;
        }

        @Override
        public final void onFailure(Throwable caught)
        {
            if (onFailure == null)
                super.onFailure(caught);
            else
                GwtUtil.callVoid(onFailure);
        }

        @Override
        public final void onSuccess(ViewData result)
        {
            if (onSuccess != null)
                GwtUtil.callVoid(onSuccess);
        }
    }
    
    /**
     * Each accessor asks its factory on every call instead of keeping a field.
     */
    private static final AdminServiceAsync adminService()
    {
        return ServiceFactory.getAdminService();
    }

    private static final SdkServiceAsync sdkService()
    {
        return ServiceFactory.getSdkService();
    }

    private static final EditServiceAsync editService()
    {
        return ViewServiceFactory.getEditService();
    }

    /**
     * Builds the target from region properties with defaults: fqid "", projId -1, projName null,
     * rec -1. "exact" counts as true when it is "true" in any case or the integer 1; e.g.
     * exact="TRUE" passes the first test and exact="1" the second.
     */
    public static final void invokeDeleteAction(Region region)
    {
        String fqidSpec = ParseProperty.asString(region, "fqid", "");
        int projId = ParseProperty.asInteger(region, "projId", -1);
        String projName = ParseProperty.asString(region, "projName", null);
        int rec = ParseProperty.asInteger(region, "rec", -1);
        TractionId targetId = new TractionId(fqidSpec, new Project(projId, projName), rec);
        boolean exact = "true".equalsIgnoreCase(
                ParseProperty.asString(region, "exact", "false")) ||
                ParseProperty.asInteger(region, "exact", 0) == 1;
        GWT.log("invokeDeleteAction with TractionId " + targetId +
                (exact ? "(exact version)" : "(all versions)"));
        // The handler carries the region so the delete callback can later read its on-save mode.
        FormController.showDeleteDialog(targetId, exact, new ConfirmDeleteEntry(targetId, exact, region));
    }

    private static final class ConfirmDeleteEntry
    extends FormController.DeleteConfirmationDialogHandler
    {
        private final Region region;

        private ConfirmDeleteEntry(TractionId targetId, boolean exact, Region region)
        {
            super(targetId, exact);
            this.region = region;
        }

        /**
         * No preparation is needed before deletion in this context.
         */
        @Override
        protected final void onBeforeDelete()
        {
        }

        @Override
        protected final AsyncCallback<ViewData> getDeleteEntriesCallback()
        {
            return new DeleteEntriesCallback(region);
        }
    }

    /**
     * A null context does nothing. Otherwise the list shows its loading state and the server
     * resets the order, with the reply ignored.
     */
    public static final void invokeResetListAction(String listContext)
    {
        if (listContext != null)
        {
            ListManager.showLoading(listContext);
            editService().resetListOrder(listContext, AsyncSuccessCallback.noOp());
        }
    }

    /**
     * The encoded list context travels as the "list-context" attribute next to the selected,
     * previous and next ids.
     */
    public static final void invokeListItemMoveAction(
            String listContextEncoding,
            String selectedId, String previousId, String nextId,
            JavaScriptObject onSuccess, JavaScriptObject onFailure)
    {
        HashMap<String, String> listDataAttributes = new HashMap<String, String>();
        listDataAttributes.put("list-context", listContextEncoding);
        editService().moveListItem(
                new MoveListItemOperation(selectedId, previousId, nextId, listDataAttributes),
                new MoveListItemOperationCallback(onSuccess, onFailure));
    }

    /**
     * Defaults the target to the user currently signed in to the view engine.
     */
    public static final void invokeWorklistAction(String method, String fqid)
    {
        invokeWorklistAction(method, fqid, ViewEngine.getUser().getId());
    }

    /**
     * invokeAction passes "add" or "remove" as method; the user id is sent as a decimal string,
     * e.g. 42 becomes "42".
     */
    public static final void invokeWorklistAction(String method, String fqid, int targetUserId)
    {
        HashMap<String, String> variables = new HashMap<String, String>();
        variables.put("fqid", fqid);
        variables.put("userid", String.valueOf(targetUserId));
        editService().modifyWorklist(method, variables, AsyncSuccessCallback.noOp());
    }

    public static final void invokeEditWorklistUsersAction(String fqid)
    {
        editService().getWorklistUsers(fqid, new GetWorklistUsersActionCallback(fqid));
    }

    /**
     * The label goes above the pill box, which is preset with the fetched users. The key handler
     * is attached only after showModal, because it needs the shown modal instance to press its
     * buttons.
     */
    private static final void displayWorklistUsersDialog(String fqid, ArrayList<User> result)
    {
        FlowPanel body = new FlowPanel();
        Label label = new Label(i18n.core.WorklistEdit_label());
        body.add(label);

        UserPillBox userPillBox = UserPillBox.createDefaultInstance();
        userPillBox.set(result);
        body.add(userPillBox);

        TractionMessageBox modal = createWorklistUsersDialogBuilder(fqid, body, userPillBox).showModal();
        userPillBox.addKeyActionHandler(getWorklistUserPillBoxKeyActionHandler(modal));
        userPillBox.setFocus(true);
    }

    private static final TractionMessageBox.Builder createWorklistUsersDialogBuilder(
            String fqid, FlowPanel body, UserPillBox userPillBox)
    {
        return TractionMessageBox
                .create(i18n.core.WorklistEdit_title(), true)
                .styleName("worklist-manager-dialog")
                .widget(body)
                .buttons(new String[]{i18n.core.Save(), i18n.core.Cancel()}, 0)
                .handler(new WorklistUserDialogMessageBoxHandler(fqid, userPillBox));
    }

    private static final KeyActionHandler getWorklistUserPillBoxKeyActionHandler(TractionMessageBox modal)
    {
        return new WorklistUserPillBoxKeyActionHandler(modal);
    }

    /**
     * Sends one fqid per call; a region without "fqid" throws before any request is made.
     */
    private static final void invokeStatusChangeActionViaService(String statusChangeActionName,
            ActionRegion actionRegion)
    {
        String fqid = actionRegion.getProperty("fqid");
        if (fqid == null)
            throw new NullPointerException("No target for status change action " + statusChangeActionName + "?");

        sdkService().changeStatus(new String[]{fqid}, statusChangeActionName, getStatusChangeActionCallback(actionRegion, fqid));
    }

    /**
     * Priority order: "refresh" true reloads the view; otherwise an existing moderation container
     * gets updated in place; otherwise nothing follows the event.
     */
    private static final AsyncCallback<StatusChangeResult> getStatusChangeActionCallback(
            ActionRegion actionRegion, String fqid)
    {
        if (actionRegion.getPropertyBoolean("refresh", false))
            return new RefreshViewStatusChangeActionCallback(actionRegion, fqid);
        else
        {
            Element elm = getModerationControlsContainer(actionRegion);
            if (elm != null)
                return new RefreshModerationControlsStatusChangeActionCallback(actionRegion, fqid);
            else
                return new SimpleStatusChangeActionCallback(actionRegion, fqid);
        }
    }

    /**
     * The dialog is built from the region's properties and rendered right away.
     */
    public static final void invokeFormAction(ActionRegion actionRegion)
    {
        FormDialog dialog = getFormDialog(actionRegion);
        GWT.log("form action invocation: " + actionRegion + " => " + dialog);
        dialog.render();
    }

    /**
     * All region properties are handed over as options.
     */
    public static final void invokeSearchFilterFormAction(ActionRegion actionRegion)
    {
        FilterMenu.openSearchFilterFormDialogDefault(Options.create(actionRegion.toHashMap()));
    }

    public static final FormDialog getFormDialog(ActionRegion actionRegion)
    {
        return FormDialog.createFormDialog(actionRegion);
    }

    /**
     * Mutates the state it is given, so invokeAction passes a copy of the region's view state. The
     * request goes out with no callback.
     */
    public static final void invokeActionHandlerViewAsGet(String actionName, ViewState state)
    {
        state.setType("actionhandler");
        state.setParameter("action", actionName);
        ViewEngine.get(state, null);
    }

    /**
     * The listed names are handled by the SDK status-change service; a null name is never one.
     */
    private static final boolean isStatusChangeAction(String actionName)
    {
        if (actionName == null)
            return false;
        switch (actionName)
        {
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

    /**
     * Works on a copy so the engine's current state is not changed. It asks for the
     * "moderationheader_" view for this fqid with the action name, and the callback writes the
     * result into the container.
     */
    private static final void updateModerationControls(TractionId id, ActionRegion region)
    {
        String statusChangeActionName = region.getKey();
        ViewState state = ViewEngine.state.copy();
        state.setType("moderationheader_");
        state.setParameter("fqid", id.getFqid());
        state.setParameter("statusChangeActionName", statusChangeActionName);
        GWT.log("Requesting " + state + " to update moderation controls.");
        ViewEngine.get(state, new ModerationControlsUpdateCallback(region));
    }

    /**
     * Inside a moderation context the message goes into the error box; otherwise it falls back to
     * an alert.
     */
    private static final void reportModerationActionFailure(
            TractionId target, String failureMessage, ActionRegion region)
    {
        Element elm = getOrCreateErrorMessageContainer(region);
        if (null == elm)
        {
            GwtUtil.showAlertMessage(failureMessage);
            return;
        }
        elm.setInnerHTML(failureMessage);
    }

    /**
     * Only the result's fatal error text is shown, as an alert.
     */
    private static final void reportFatalModerationActionError(
            StatusChangeResult failed, ActionRegion region)
    {
        GwtUtil.showAlertMessage(failed.getFatalError());
    }

    /**
     * Finds the anonymous moderation container, then its first DIV child, then the first child of
     * that whose class contains "error". A missing error box is created and appended; with no
     * container or no DIV child, null is returned.
     */
    private static final Element getOrCreateErrorMessageContainer(ActionRegion region)
    {
        Element elm = getAnonymousModerationControlsContainer(region);
        if (elm == null)
            // Not in moderation context, nothing to do.
            return null;
        elm = elm.getFirstChildElement();
        while (elm != null && !elm.getTagName().equalsIgnoreCase("DIV"))
            elm = elm.getNextSiblingElement();
        if (elm == null)
            return null;
        Element container = elm.getFirstChildElement();
        while (container != null && !container.getClassName().contains("error"))
            container = container.getNextSiblingElement();
        if (container == null)
        {
            container = DOM.createElement("DIV");
            container.setClassName("error");
            elm.appendChild(container);
        }
        return container;
    }

    /**
     * An anonymous ancestor wins. Otherwise the element with id "mc-" plus the fqid is used, e.g.
     * fqid "p.12" looks up "mc-p.12"; with neither, null.
     */
    private static final Element getModerationControlsContainer(ActionRegion region)
    {
        Element anonymous = getAnonymousModerationControlsContainer(region);
        GWT.log("getAnonymousModerationControlsContainer => " + anonymous);
        if (anonymous != null)
            return anonymous;
        String fqidStr = region.getProperty("fqid");
        if (fqidStr != null)
        {
            Element fromId = DOM.getElementById("mc-" + fqidStr);
            GWT.log("FQID " + fqidStr + " found -> " + fromId);
            return fromId;
        }
        return null;
    }

    /**
     * Starts at the region's own element and walks up. The first element whose class contains
     * "_anonymous" as a substring is returned; null at the root.
     */
    private static final Element getAnonymousModerationControlsContainer(ActionRegion region)
    {
        Element elm = region.getElement();
        while (elm != null)
        {
            String className = elm.getClassName();
            if (className != null && className.contains("_anonymous"))
                return elm;
            elm = elm.getParentElement();
        }
        return null;
    }

    /**
     * Forwards the region's engine, op and state properties; the reply is ignored.
     */
    private static final void invokeExtSearchAdminAction(ActionRegion region)
    {
        adminService().extSearchIndexAdmin(
                region.getProperty("engine"),
                region.getProperty("op"),
                region.getProperty("state"),
                AsyncSuccessCallback.noOp());
    }

    /**
     * Looks for the nearest enclosing form named "diff", starting at the parent, and does nothing
     * if there is none. It then builds a "diff" view from a copy of the current state, with
     * optional rec and proj taken from "target" and "proj", and versions A and B from the form
     * fields.
     */
    private static final void invokeVersionComparisonAction(ActionRegion region)
    {
        Element elm = region.getElement().getParentElement();
        FormElement diffForm = null;
        while (elm != null)
        {
            if ("form".equalsIgnoreCase(elm.getNodeName()) &&
                    "diff".equals(elm.getAttribute("name")))
            {
                diffForm = elm.cast();
                break;
            }
            elm = elm.getParentElement();
        }
        if (diffForm == null)
            return;

        ViewState newState = ViewEngine.state.copy();
        newState.setType("diff");
        if (region.hasProperty("target"))
            newState.setParameter("rec", region.getProperty("target"));
        if (region.hasProperty("proj"))
            newState.setParameter("proj", region.getProperty("proj"));
        
        newState.setParameter("A", FormUtil.getFormFieldValue(diffForm, "A"));
        newState.setParameter("B", FormUtil.getFormFieldValue(diffForm, "B"));

        ViewEngine.navigate(newState);
    }

    /**
     * Forwards the region's engine, op and id properties; the reply is ignored.
     */
    private static final void invokeExtSearchDocumentAdminAction(ActionRegion region)
    {
        adminService().extSearchDocumentAdmin(
                region.getProperty("engine"),
                region.getProperty("op"),
                region.getProperty("id"),
                AsyncSuccessCallback.noOp());
    }

    /**
     * Each instance created subscribes itself to ActionRegion clicks on the global event bus.
     */
    public ActionManager()
    {
        Global.events.addHandler(ActionRegion.events.CLICK, this);
    }

    @Override
    public void onClick(ClickRegionEvent<ActionRegion> event)
    {
        // The event is marked handled only after the action has been dispatched.
        invokeAction(event.getRegion());
        event.markHandled();
    }

    public final void invokeAction(ActionRegion actionRegion)
    {
        RegionData regionData = actionRegion.getRegionData();
        String key = actionRegion.getKey();
        // A switch on a null String throws, so null is mapped to "". An empty key then falls to
        // the default branch and becomes an actionhandler request with action "".
        if (key == null)
            key = "";
        switch (key)
        {
        // Each of these requires some special handling client-side.
        case "form":
            invokeFormAction(actionRegion);
            break;
        case "searchFilterForm":
            invokeSearchFilterFormAction(actionRegion);
            break;
        case "refresh":
            // Refreshes only the feed table entry tied to this region, not the whole view.
            FeedManager.refreshSectionTableEntry(null, actionRegion, null);
            break;
        case "refreshView":
        case "refreshPage":
            ViewEngine.refresh();
            break;
        case "rs":
            // Runs the region's "rs" value against the current project.
            ViewEngine.makeSearchOrRapidSelectorRequest(ViewEngine.getProj(), actionRegion.getProperty("rs"));
            break;
        case "CompareSelectedVersions":
            invokeVersionComparisonAction(actionRegion);
            break;
        case "invite-to-page":
            InviteDialog.inviteToPage(actionRegion);
            break;
        case "WorklistAdd":
            invokeWorklistAction("add", actionRegion.getProperty("fqid"));
            break;
        case "WorklistRemove":
            invokeWorklistAction("remove", actionRegion.getProperty("fqid"));
            break;
        case "WorklistEdit":
            invokeEditWorklistUsersAction(actionRegion.getProperty("fqid"));
            break;
        case "ResetList":
            invokeResetListAction(actionRegion.getProperty("list-context"));
            break;
        case "Delete":
            invokeDeleteAction(actionRegion);
            break;
        case "ExtSearchIndexAdmin":
            invokeExtSearchAdminAction(actionRegion);
            break;
        case "ExtSearchDocumentAdmin":
            invokeExtSearchDocumentAdminAction(actionRegion);
            break;
        default:
            // The "draft-" prefix is checked before status-change names; anything else goes to the
            // server action handler.
            if (key.startsWith("draft-"))
            {
                PersonalDrafts.invokeDraftAction(regionData);
                break;
            }
            if (isStatusChangeAction(key))
            {
                invokeStatusChangeActionViaService(key, actionRegion);
                break;
            }
            invokeActionHandlerViewAsGet(key, regionData.getViewState().copy());
            break;
        }
    }
}
