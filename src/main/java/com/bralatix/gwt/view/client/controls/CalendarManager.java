/*
 * Drives the calendar's event interactions. Clicking an event region fetches its details view and
 * shows it in a modal dialog. Dragging an event region onto another day asks the edit service to
 * move the event, then refreshes the view. The constructor registers this instance for
 * event-region clicks and navigation starts, and a separate DragController for drags. The open
 * dialog is kept in the box field, which a navigation start hides and any dialog button click
 * clears, and dialog load and close are announced as Proteus events carrying the dialog element
 * and the event's fqid.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.PopupPanel;
import com.bralatix.gwt.dialogs.client.ui.TractionMessageBox;
import com.bralatix.gwt.regions.client.DragProxy;
import com.bralatix.gwt.regions.client.EventRegion;
import com.bralatix.gwt.regions.client.GenericRegion;
import com.bralatix.gwt.regions.client.Region;
import com.bralatix.gwt.regions.client.event.ClickRegionEvent;
import com.bralatix.gwt.regions.client.event.ClickRegionHandler;
import com.bralatix.gwt.regions.client.event.DragRegionEvent;
import com.bralatix.gwt.regions.client.event.DragRegionHandler;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.GwtTractionException;
import com.bralatix.gwt.traction.client.Proteus;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.event.NavigationStartEvent;
import com.bralatix.gwt.traction.client.event.NavigationStartHandler;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.GetCallback;
import com.bralatix.gwt.view.client.SimpleViewCallback;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.rpc.AsyncLoadingCallback;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;
import com.bralatix.gwt.view.client.rpc.ViewServiceFactory;

import java.util.ArrayList;

public class CalendarManager implements ClickRegionHandler<EventRegion>, NavigationStartHandler {

    /**
     * Describes what a details dialog acts on: the fqid used to fetch details and to open edit or
     * copy forms, the view state that Open navigates to, and the on-save modes passed to the edit
     * and copy forms, both of which default to null.
     */
    public interface TargetInfo {

        String getFqid();

        ViewState getDestinationForOpen();

        default OnSaveMode getOnSaveForEdit() {
            return null;
        }

        default OnSaveMode getOnSaveForCopy() {
            return null;
        }
    }

    /**
     * Adapts a clicked calendar event region to TargetInfo, using the region key as the fqid.
     */
    public static final class EventRegionTargetInfo implements TargetInfo {

        private final EventRegion region;

        public EventRegionTargetInfo(EventRegion region) {
            this.region = region;
        }

        @Override
        public final String getFqid() {
            return region.getKey();
        }

        @Override
        public final ViewState getDestinationForOpen() {
            // The Open destination is the href of the first A element inside the region, so the
            // region must contain at least one anchor; ViewState.fromLocalUrl turns that href into
            // the state to navigate to.
            NodeList<Element> anchors = region.getElement().getElementsByTagName("A");
            String href = anchors.getItem(0).getAttribute("href");
            return ViewState.fromLocalUrl(href);
        }
    }

    /**
     * Any exception while firing is logged and swallowed, so a failing listener does not interrupt
     * showing the dialog; fireCloseEvent does the same on close.
     */
    private static final void fireLoadEvent(TractionMessageBox box, TargetInfo targetInfo) {
        try {
            Proteus.fireEvent(Proteus.StandardEventType.EVENT_DIALOG_LOAD, getEventData(box.getElement(), targetInfo.getFqid()));
        } catch (Exception e) {
            GwtUtil.logError(e, "Failed to fire " + Proteus.StandardEventType.EVENT_DIALOG_LOAD + " event");
        }
    }

    private static final void fireCloseEvent(TractionMessageBox box, TargetInfo targetInfo) {
        try {
            Proteus.fireEvent(Proteus.StandardEventType.EVENT_DIALOG_CLOSE, getEventData(box.getElement(), targetInfo.getFqid()));
        } catch (Exception e) {
            GwtUtil.logError(e, "Failed to fire " + Proteus.StandardEventType.EVENT_DIALOG_CLOSE + " event");
        }
    }

    /**
     * Builds the plain script object handed to dialog load and close listeners, with element and
     * fqid fields.
     */
    public static native JavaScriptObject getEventData(Element element, String fqid)
    /*-{
    	return {
    		element: element,
    		fqid: fqid
    	};
    }-*/
    ;

    /**
     * Shows the calendar for the given date spec.
     *
     * @param sdateSpec The requested new date spec, same as that for the page's
     *                  "sdate" parameter
     */
    public static final native void showSdate(String sdateSpec)
    /*-{
    	@com.bralatix.gwt.view.client.controls.CalendarManager::defaultShowSdate(Ljava/lang/String;)(sdateSpec);
    }-*/
    ;

    /**
     * Reloads the current view when the requested sdate equals the state's current sdate
     * parameter, and otherwise navigates to the state from toSdate. newSdateSpec must be non-null
     * because equals is called on it, while a null current parameter simply leads to navigation.
     */
    public static final void defaultShowSdate(String newSdateSpec) {
        String currentSdateSpec = ViewEngine.state.getParameter("sdate");
        if(newSdateSpec.equals(currentSdateSpec)) {
            ViewEngine.refresh();
        }
        else {
            ViewEngine.navigate(ViewEngine.state.toSdate(newSdateSpec));
        }
    }

    /**
     * Receives the details view fetched by showEventDetails and opens the dialog from its first
     * content child, which is cast to ViewData.
     */
    private final class EventDetailsGetCallback extends GetCallback {

        private final TargetInfo targetInfo;

        private EventDetailsGetCallback(TargetInfo targetInfo) {
            this.targetInfo = targetInfo;
        }

        @Override
        public final void render(ViewRequest request, ViewData result) {
            ArrayList<ViewContent> children = result.getContent();
            // An empty content list means no details came back, so the user gets an alert and no
            // dialog opens.
            if(children.isEmpty()) Window.alert("The server did not send a valid response.");
            else {
                showEventDialog(targetInfo, (ViewData) children.get(0));
            }
        }
    }

    /**
     * The currently open details dialog, or null; it is set by showEventDialog, cleared when any
     * dialog button is clicked, and hidden (but not cleared) on navigation start.
     */
    private TractionMessageBox box = null;

    /**
     * Each construction registers another set of handlers, including a fresh DragController with
     * its own drag state.
     */
    public CalendarManager() {
        Global.events.addHandler(EventRegion.events.CLICK, this);
        Global.events.addHandler(EventRegion.events.DRAG, new DragController());
        Global.events.addHandler(NavigationStartEvent.getType(), this);
    }

    @Override
    public void onClick(ClickRegionEvent<EventRegion> event) {
        EventRegion region = event.getRegion();
        showEventDetails(region);
        event.markHandled();
    }

    @Override
    public void onNavigationStart(NavigationStartEvent event) {
        // Hides any open details dialog when navigation starts so it does not stay over the next
        // page.
        if(box != null)  {
            box.hide(true);
        }
    }

    /**
     * Handles the edit service's reply to a drag-move. On success it refreshes the view and, once
     * rendered, re-expands the regions for the start and drop days; the drag proxy and hover state
     * are cleared on failure and after the refresh, whether it worked or not.
     */
    private final static class MoveEventOperationCallback extends AsyncLoadingCallback<ViewData> {

        /**
         * Looks up, through Region.getFirstRegion against the current document, a region for one
         * captured before the refresh, and does nothing when none is found.
         */
        private static final void expand(Region oldRegion) {
            Region region = Region.getFirstRegion(oldRegion, Document.get());
            if(region != null) {
                region.setExpanded(true);
            }
        }

        private final Region startRegion, endRegion;
        private final Runnable hideAndReset;

        private MoveEventOperationCallback(Region startRegion, Region endRegion, Runnable hideAndReset) {
            this.startRegion = startRegion;
            this.endRegion = endRegion;
            this.hideAndReset = hideAndReset;
        }

        @Override
        protected final void onSuccessImpl(ViewData result) {
            // The refresh callback, not this method, runs hideAndReset, so the proxy stays until
            // the refresh has finished.
            ViewEngine.refresh(refreshCallback(), false);
        }

        @Override
        protected final void onFailureImpl(Throwable t) {
            // Clears the drag state before the base class reports the failure.
            hideAndReset.run();
            super.onFailureImpl(t);
        }

        @Override
        protected final void handleOtherGwtTractionException(GwtTractionException e) {
            // Authentication failures get a plain modal with the exception message; every other
            // kind goes to the base handling.
            if(e.isAuthenticationException()) {
                TractionMessageBox.showModal("Sorry", e.getMessage());
            }
            else super.handleOtherGwtTractionException(e);
        }

        /**
         * afterRender lets the base render finish before expanding regions, and onSuccessOrFailure
         * resets the drag whether the refresh succeeded or failed.
         */
        private final SimpleViewCallback refreshCallback() {
            return new SimpleViewCallback() {

                @Override
                public final void afterRender(ViewRequest request, ViewData view) {
                    super.afterRender(request, view);
                    expandRegions();
                }

                @Override
                public final void onSuccessOrFailure(ViewRequest request) {
                    hideAndReset.run();
                    super.onSuccessOrFailure(request);
                }
            };
        }

        private final void expandRegions() {
            expand(startRegion);
            expand(endRegion);
        }
    }

    /**
     * Tracks one drag of an event region: the day it started on, the day now under the pointer
     * (highlighted with cal-drag-over), and a DragProxy created lazily on the first move. State 0
     * starts a drag, 1 is a move and 2 ends it; a drag that never moved is reset rather than
     * dropped.
     */
    private final static class DragController implements DragRegionHandler<EventRegion> {

        /**
         * Set by any move; it tells a real drop apart from a press and release without movement.
         */
        private boolean wasDragOver = false;

        private GenericRegion startDay = null, currentDay = null;

        private DragProxy proxy = null;

        @Override
        public final void onDrag(DragRegionEvent<EventRegion> event) {
            switch(event.getDragState()) {
                case 0: {
                    /* begin dragging, remember day element */
                    startDay = getCurrentDay(event);
                    break;
                }
                case 1: {
                    /* still dragging, moving about */
                    wasDragOver = true;
                    adjustProxy(event);
                    GenericRegion newday = getCurrentDay(event);
                    updateCurrentDay(newday);
                    break;
                }
                case 2: {
                    if(wasDragOver) onDrop(event);
                    else hideAndReset();
                    break;
                }
            }
        }

        /**
         * Dropping outside any day or back on the start day cancels the proxy with no server call;
         * any other day sends the move with the dragged region's key as the fqid.
         */
        private final void onDrop(DragRegionEvent<EventRegion> event) {

            GenericRegion dropday = getCurrentDay(event);

            if(dropday == null) cancelAndReset();
            else if(dropday.equals(startDay)) cancelAndReset();
            else applyDrop(dropday, event.getRegion().getKey());
        }

        /**
         * The target day's ms property is passed to moveEvent, and the callback gets
         * this::hideAndReset so the controller is cleared once the reply and refresh are done.
         * startDay is not reset here; the next drag's state 0 overwrites it.
         */
        private final void applyDrop(GenericRegion dropDay, String fqidStr) {
            ViewServiceFactory.getEditService().moveEvent(
                    fqidStr,
                    dropDay.getProperty("ms"),
                    false,
                    new MoveEventOperationCallback(startDay, dropDay, this::hideAndReset));
        }

        /**
         * The proxy is built from the element two levels above the region element on the first
         * move and only repositioned on later moves.
         */
        private final void adjustProxy(DragRegionEvent<EventRegion> event) {
            EventRegion region = event.getRegion();
            if(proxy == null) {
                Element eventElement = region.getElement().getParentElement().getParentElement();
                proxy = new DragProxy(eventElement, "calitem-proxy", event);
                proxy.show();
            } else proxy.position(event);
        }

        /**
         * hideAndReset hides the proxy after a completed or motionless drag, while cancelAndReset
         * calls cancel on it for a rejected drop; both then clear the shared drag state.
         */
        private final void hideAndReset() {
            if(proxy != null) proxy.hide();
            reset();
        }

        private final void cancelAndReset() {
            if(proxy != null) proxy.cancel();
            reset();
        }

        /**
         * Removes the highlight from the current day and clears the move flag, current day and
         * proxy so the next drag starts fresh.
         */
        private final void reset() {
            toggleHover(currentDay, false);
            wasDragOver = false;
            currentDay = null;
            proxy = null;
        }

        /**
         * Moving between days drops the highlight from the old day and adds it to the new one; a
         * null new day clears currentDay without highlighting anything, since toggleHover ignores
         * null.
         */
        private final void updateCurrentDay(GenericRegion newDay) {

            if(currentDay != null) {
                if(!currentDay.equals(newDay)) toggleHover(currentDay, false);
            }

            toggleHover(newDay, true);
            currentDay = newDay;
        }

        private final void toggleHover(GenericRegion region, boolean on) {
            if(region != null) {
                ElementPanel.toggleStyleName(region.getElement(), "cal-drag-over", on);
            }
        }
    }

    /**
     * Returns the first generic region, in the order the region manager lists them, whose key is
     * day, or null when the pointer is over no day.
     */
    private final static GenericRegion getCurrentDay(DragRegionEvent<EventRegion> event) {
        /* try to figure out the day from the regions we're over */
        ArrayList<Region> regions = event.getRegionManager().getCurrentRegions();
        for(Region r : regions) {
            GenericRegion newday = r.isGenericRegion();
            if(newday != null) {
                String key = newday.getKey();
                if(key.equals("day")) return newday;
            }
        }
        return null;
    }

    /**
     * Requests the details view for the target's fqid, and the dialog opens later in
     * EventDetailsGetCallback; any TargetInfo works, not only a clicked region.
     */
    public final void showEventDetails(TargetInfo targetInfo) {
        ViewEngine.get("/cal_details_&fqid=" + targetInfo.getFqid(), new EventDetailsGetCallback(targetInfo));
    }

    private final void showEventDetails(EventRegion region) {
        showEventDetails(new EventRegionTargetInfo(region));
    }

    private final void showEventDialog(TargetInfo targetInfo, ViewData data) {
        // showModal returns the shown box, which is stored so navigation can hide it and button
        // clicks can clear it.
        box = createEventDialogMessageBox(targetInfo, data).showModal();

        /*
         * Add a button to the message box that toggles
         * the style name "fm-maximized" on the HTML element.
         * The style name is removed when the dialog is closed.
         */
        addMaximizeButton(box);
        // The close handler undoes maximizing and fires the close event; the load event fires
        // last, after the maximize button and close handler are in place.
        box.addCloseHandler(new EventDialogCloseHandler(box, targetInfo));

        fireLoadEvent(box, targetInfo);
    }

    /**
     * The anchor's HTML is an empty i element, so its look comes from the fm-maximize style.
     */
    private static final void addMaximizeButton(TractionMessageBox box) {
        Anchor maximize = new Anchor("<i></i>", true);
        maximize.addStyleName("fm-maximize");
        maximize.addClickHandler(new MaximizeClickHandler(box));
        box.getControlPanel().add(maximize);
    }

    private static final class MaximizeClickHandler implements ClickHandler {

        private final TractionMessageBox box;

        private MaximizeClickHandler(TractionMessageBox box) {
            this.box = box;
        }

        @Override
        public final void onClick(ClickEvent event) {
            Element documentElement = Document.get().getDocumentElement();
            boolean isMaximized = ElementPanel.hasStyleName(documentElement, "fm-maximized");
            ElementPanel.toggleStyleName(documentElement, "fm-maximized", !isMaximized);
            // Leaving maximized mode re-centers the box; entering it does not reposition it.
            if(isMaximized) box.center();
        }
    }

    private final class EventDialogCloseHandler implements CloseHandler<PopupPanel> {

        private final TractionMessageBox box;

        private final TargetInfo targetInfo;

        private EventDialogCloseHandler(TractionMessageBox box, TargetInfo targetInfo) {
            this.box = box;
            this.targetInfo = targetInfo;
        }

        @Override
        public final void onClose(CloseEvent<PopupPanel> event) {
            // Clearing fm-maximized on close keeps the page from staying in maximized mode after
            // the dialog is gone.
            ElementPanel.toggleStyleName(Document.get().getDocumentElement(), "fm-maximized", false);
            CalendarManager.fireCloseEvent(box, targetInfo);
        }
    }

    /**
     * Without a form property the buttons are Open and Done, and Edit gets -2 as its index; with a
     * form they are Open, Edit and Done. When supports_copy is true a Copy link is added whose
     * index continues after the buttons, e.g. 2 without a form and 3 with one. Escape maps to
     * Done, and the title and style name fall back to the localized Details label and
     * cal-details-dialog.
     */
    private final TractionMessageBox.Builder createEventDialogMessageBox(TargetInfo targetInfo, ViewData data) {

        String[] buttons;

        int doneButton, openButton, editButton;

        String title = data.getProperty("title", i18n.core.Details());
        String message = data.getOutput();
        String styleName = data.getProperty("class", "cal-details-dialog");
        String formName = data.getProperty("form");

        if(formName == null) {
            buttons = new String[] {i18n.core.Open(), i18n.core.Done()};
            openButton = 0;
            editButton = -2;
            doneButton = 1;
        }
        else {
            buttons = new String[] {i18n.core.Open(), i18n.core.Edit(), i18n.core.Done()};
            openButton = 0;
            editButton = 1;
            doneButton = 2;
        }

        String[] links;

        int copyButton;

        boolean copyButtonUseCopyAction;

        if(ParseProperty.asBoolean(data, "supports_copy", false)) {
            links = new String[] {i18n.core.Copy()};
            copyButton = buttons.length;
            copyButtonUseCopyAction = ParseProperty.asBoolean(data, "copy_use_copy_action", false);
        } else {
            links = new String[] {};
            copyButton = -2;
            copyButtonUseCopyAction = false;
        }

        return
            TractionMessageBox.create(true)
            .titleHtml(title)
            .msg(message)
            .buttons(buttons, links, -1)
            .esc(doneButton)
            .styleName(styleName)
            .handler(new EventDialogMessageBoxClickHandler(
                    targetInfo,
                    formName,
                    openButton,
                    editButton,
                    copyButton,
                    copyButtonUseCopyAction));
    }

    /**
     * Dispatches a click by comparing its index with the stored positions; an index matching none
     * of them, such as Done, only clears box. Edit and Copy open entry forms for the fqid with the
     * details form name, and Copy uses forCopy or forCreate depending on copy_use_copy_action.
     */
    private final class EventDialogMessageBoxClickHandler implements TractionMessageBox.Handler {

        private final TargetInfo targetInfo;
        private final String formName;
        private final int editButton;
        private final int copyButton, openButton;
        private final boolean copyButtonUseCopyAction;

        private EventDialogMessageBoxClickHandler(
                TargetInfo targetInfo,
                String formName,
                int openButton,
                int editButton,
                int copyButton,
                boolean copyButtonUseCopyAction) {
            this.targetInfo = targetInfo;
            this.formName = formName;
            this.openButton = openButton;
            this.editButton = editButton;
            this.copyButton = copyButton;
            this.copyButtonUseCopyAction = copyButtonUseCopyAction;
        }

        @Override
        public final boolean onClick(TractionMessageBox msgbox, int buttonIndex) {
            // Cleared on every click, whichever button it was.
            box = null;
            if(buttonIndex == editButton) {
                EntryFormDialog.forEdit(
                        targetInfo.getFqid(),
                        formName,
                        "calendar_event_details_dialog",
                        targetInfo.getOnSaveForEdit()).render();
            } else if(buttonIndex == copyButton) {
                if(copyButtonUseCopyAction) {
                    EntryFormDialog.forCopy(
                            targetInfo.getFqid(),
                            formName,
                            "calendar_event_details_dialog",
                            targetInfo.getOnSaveForCopy()).render();
                } else {
                    EntryFormDialog.forCreate(
                            targetInfo.getFqid(),
                            formName,
                            "calendar_event_details_dialog",
                            targetInfo.getOnSaveForCopy()).render();
                }
            } else if(buttonIndex == openButton) {
                ViewEngine.navigate(targetInfo.getDestinationForOpen());
            }
            return true;
        }
    }
}
