package com.bralatix.gwt.view.client.controls;

import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.query.client.GQuery;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.bralatix.gwt.forms.client.event.FormResultEvent;
import com.bralatix.gwt.forms.client.event.FormResultHandler;
import com.bralatix.gwt.forms.client.rpc.FormResult;
import com.bralatix.gwt.regions.client.FeedRegion;
import com.bralatix.gwt.regions.client.Region;
import com.bralatix.gwt.regions.client.RegionAwarePanel;
import com.bralatix.gwt.traction.client.EntryContent;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.Message;
import com.bralatix.gwt.traction.client.User;
import com.bralatix.gwt.traction.client.event.NavigationCompleteEvent;
import com.bralatix.gwt.traction.client.event.NavigationCompleteHandler;
import com.bralatix.gwt.traction.client.event.ServerMessageEvent;
import com.bralatix.gwt.traction.client.event.ServerMessageHandler;
import com.bralatix.gwt.traction.client.event.WebSocketStatusChangeEvent;
import com.bralatix.gwt.traction.client.event.WebSocketStatusChangeHandler;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.js.TinyMCEEditor;
import com.bralatix.gwt.traction.client.rpc.AsyncSuccessCallback;
import com.bralatix.gwt.traction.client.rpc.SdkServiceAsync;
import com.bralatix.gwt.traction.client.rpc.ServiceFactory;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.event.FeedExpandEvent;
import com.bralatix.gwt.view.client.event.FeedExpandHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import tsi.sdk.gwt.traction.client.controls.SubmitFeedbackDialog;

/**
 * Manages synchronization of list contents in the current view with the
 * server.
 */
public class ListManager implements NavigationCompleteHandler,
                                    WebSocketStatusChangeHandler,
                                    ServerMessageHandler,
                                    FormResultHandler,
                                    FeedExpandHandler {

    /** The types of list events from the server. */
    enum ListEventType {
        ADD("list-add"),
        EDIT("list-edit"),
        MOVE("list-move"),
        REMOVE("list-remove"),
        DELETE("list-delete"),
        DONE("list-done"),
        TODO("list-todo"),
        SYNC("list-sync"),
        RESET("list-reset"),
        UNKNOWN("");

        String eventName;

        private ListEventType(String eventName) {
            this.eventName = eventName;
        }

        public static ListEventType parse(String value) {
            switch (value) {
            case "list-add": return ADD;
            case "list-edit": return EDIT;
            case "list-move": return MOVE;
            case "list-remove": return REMOVE;
            case "list-delete": return DELETE;
            case "list-done": return DONE;
            case "list-todo": return TODO;
            case "list-sync": return SYNC;
            case "list-reset": return RESET;
            default: return UNKNOWN;
            }
        }

        public boolean isAdded() {
            return this == TODO || this == ADD;
        }

        public boolean isRemoved() {
            return this == REMOVE || this == DELETE;
        }

        public boolean isDone() {
            return this == DONE;
        }

        public boolean isMoved() {
            return this == MOVE || this == RESET;
        }

        public boolean isChanged() {
            return this == EDIT;
        }
    }

    /**
     * Adds the change indicator (animation) to the item in the list.
     *
     */
    static class ListChangeIndicator {
        /**
         * Show an indicator for this list item. This class terminates itself
         * (remove animation display and clean up attributes) when the indicator
         * is complete.
         */
        public static final void add(String fqid, Element container, ListEvent event, boolean removeListItemAfterIndicator) {
            // Don't let an exception in here shut off the synch mechanism.
            try {
                if (container != null) {
                    ListChangeIndicator indicator = new ListChangeIndicator(fqid, container, event, removeListItemAfterIndicator);
                    indicator.show();
                }
            } catch (Exception e) {
            }
        }

        public static final Set<String> getActiveFqids() {
            return indicators.keySet();
        }

        private static final HashMap<String,ListChangeIndicator> indicators = new HashMap<>();
        private Element container = null;
        private Element overlay = null;
        private ListEvent event = null;
        private boolean removeListItemAfterIndicator = false;

        // The timeout before the indicator starts to fade.
        private static final int TIMEOUT_FADE_MS = 2500;

        // The timeout after the indicator starts to fade before we actually
        // remove the indicator.
        private static final int TIMEOUT_CLEANUP_MS = 1000;

        public ListChangeIndicator(String fqid, Element container, ListEvent event, boolean removeListItemAfterIndicator) {
            this.container = container;
            this.event = event;
            this.removeListItemAfterIndicator = removeListItemAfterIndicator;

            // Removing any earlier indicator for the same fqid first keeps at most one live
            // indicator per item, so two timers never animate or clean up the same element.
            ListChangeIndicator exist = indicators.remove(fqid);

            if (exist != null) {
                // Take on the remove request from the existing indicator.
                if (exist.removeListItemAfterIndicator) {
                    exist.removeListItemAfterIndicator = false;
                    this.removeListItemAfterIndicator = true;
                }
                // cancel() also removes the old indicator from the map by value. Because the map
                // was already cleared for this fqid above, this cannot evict the new indicator,
                // which is put in next.
                exist.cancel();
            }

            indicators.put(fqid, this);
        }

        private String onOrOff(boolean on) {
            // Toggling between these style names is different than swapping
            // classes because this will intermittently be both -on and -off.
            // We clean it up when we cancel the indicator.
            return on ? "-on" : "-off";
        }

        private String generalStyle(boolean on) {
            return "list-event" + onOrOff(on);
        }

        private String eventStyle(boolean on) {
            return event.type.eventName + onOrOff(on);
        }

        private String ownerStyle(boolean on) {
            return "list-event" + (event.mine ? "-mine" : "-other") + onOrOff(on);
        }

        private String itemStyle(boolean on) {
            return "list-item" + (removeListItemAfterIndicator ? "-X" : "-O") + onOrOff(on);
        }

        private void setStyles(boolean on, boolean add) {
            ElementPanel.toggleStyleName(container, generalStyle(on), add);
            ElementPanel.toggleStyleName(container, eventStyle(on), add);
            ElementPanel.toggleStyleName(container, ownerStyle(on), add);
            ElementPanel.toggleStyleName(container, itemStyle(on), add);
        }

        public void show() {
            try {
                if (event.indicator != null) {
                    overlay = Document.get().createDivElement();
                    overlay.addClassName("list-change-indicator");
                    Element body = Document.get().createDivElement();
                    body.setInnerHTML(event.indicator);
                    overlay.appendChild(body);
                    container.insertFirst(overlay);
                }

                // Turning the "-on" styles on and the "-off" styles off starts the animation. The
                // fade timer later swaps the two, and cancel() strips both, so the container never
                // keeps indicator styles.
                setStyles(true, true);
                setStyles(false, false);
                fade.schedule(TIMEOUT_FADE_MS);
            } catch (Exception e) {
                // This code is not critical enough to show an alert, just
                // silently fail.
            }
        }

        public void cancel() {
            if (fade != null) {
                fade.cancel();
                fade = null;
            }

            if (cleanup != null) {
                cleanup.cancel();
                cleanup = null;
            }

            if (overlay != null) {
                overlay.removeFromParent();
            }

            setStyles(true, false);
            setStyles(false, false);

            // This removes by value rather than by key, because the indicator does not store its
            // fqid.
            indicators.values().remove(this);
        }

        /** Stops this indicator and cleans up the element. */
        public void terminate() {
            cancel();
            cleanup();
        }

        /** Removes this indicator from the DOM. */
        private void cleanup() {
            // Save off the parent element before removing this container
            // element.
            Element parent = container.getParentElement();

            // The parent is read before this removal because a detached container no longer has a
            // parent to pass to toggleEmptyList.
            if (removeListItemAfterIndicator) {
                container.removeFromParent();
            }

            toggleEmptyList(parent);
        }

        /** Starts fading the indicator and schedules the cleanup. */
        private Timer fade = new Timer() {
            @Override
            public void run() {
                // A failure here would stop the cleanup timer from being scheduled, so the item
                // would stay styled. It is swallowed so that list synchronization keeps running.
                try {
                    setStyles(true, false);
                    setStyles(false, true);
                    cleanup.schedule(TIMEOUT_CLEANUP_MS);
                } catch (Exception e) {
                }
            }
        };

        /** When we're done with the animation, clean up. */
        private Timer cleanup = new Timer() {
            @Override
            public void run() {
                try {
                    terminate();
                } catch (Exception e) {
                }
            }
        };
    }


    private static class WatchersList {
        private static final String CLASS_SHOW = "list-watchers-show";
        private static final String CLASS_HIDE = "list-watchers-hide";

        // Track the list contributors so we don't retrieve them every time
        // unless they change.
        private String watchers = null;
        private String listContext = null;

        /**
         * Refresh the list watchers box. If the set of watchers is unchanged,
         * then do nothing.
         */
        private void sync(final ListEvent listEvent) {
            // Two null values count as unchanged, so repeated events with no watchers do no work.
            boolean no_change = watchers == null
                ? listEvent.watchers == null
                : watchers.equals(listEvent.watchers);

            // If it hasn't changed then we don't need to grab a new watchers list.
            if (no_change) {
                return;
            }

            watchers = listEvent.watchers;
            listContext = listEvent.listContext;

            if (watchers == null) {
                hide();
            } else {
                HashMap<String, String> vars = new HashMap<String, String>();
                vars.put("list-context", listEvent.listContext);
                vars.put("watchers", listEvent.watchers);

                ViewEngine.getSdlOutput("com.bralatix.sdl.gwtrpc.shared#feed-list-watchers", vars, new AsyncSuccessCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        // Check again if we've been invalidated.
                        if (watchers == null || !watchers.equals(listEvent.watchers)) {
                            return;
                        }

                        // An empty rendering is treated the same as having no watchers.
                        if (result == null || result.length() <= 0) {
                            hide();
                        } else {
                            // Get the watcher box for this list.
                            String listContext = listEvent.listContext;
                            Element[] listWatchersElements = findListWatchers(listContext).elements();

                            for (Element elm : listWatchersElements) {
                                elm.setInnerHTML(result);
                                show(elm);
                            }
                        }
                    }
                });
            }
        }

        private void show(Element elm) {
            ElementPanel.swapStyleNames(elm, CLASS_SHOW, CLASS_HIDE);
        }

        private void hide(Element elm) {
            ElementPanel.swapStyleNames(elm, CLASS_HIDE, CLASS_SHOW);
        }

        private void hide() {
            // Get the watcher box for this list.
            Element[] listWatchersElements = findListWatchers(listContext).elements();

            for (Element elm : listWatchersElements) {
                hide(elm);
            }
        }

        public void reset() {
            watchers = null;
            hide();
        }

        private static final GQuery findListWatchers(String listContext) {
            return GQuery.$("div.list-watchers[data-list-context=\"" + listContext + "\"]");
        }
    }


    /**
     * Comma-delimited list of list-contexts to watch.
     */
    private String lists = null;
    private boolean isShowCompleted = false;
    private boolean isWaitingForRefresh = false;
    private WatchersList watchersList = new WatchersList();

    /**
     * A removed item is taken out of the DOM once its indicator finishes. A completed item is
     * removed only when the view hides completed records.
     */
    private boolean isRemoveAfterIndicator(ListEvent event) {
        if (event.type.isDone()) {
            // Have to account for the fact that a done task might remain in the
            // list if this feed instance is also configured to show completed
            // records.
            return !isShowCompleted;
        } else {
            return event.type.isRemoved();
        }
    }

    /**
     * Last chance to deal with leftovers from the page load or get new list info on the new page.
     */
    @Override
    public void onNavigationComplete(NavigationCompleteEvent event) {
        // Clear out the refresh status bar which keeps us from refreshing
        // when we navigate away from the frame where we were going to refresh.
        isWaitingForRefresh = false;
        // A refresh that was pending for the previous frame no longer applies after navigation, so
        // both the flag and the bar are cleared.
        ViewEngine.refreshStatusBar.hide();

        // Since the previous frame may have left items semi-selected, we need to
        // force a re-registration.
        update(true, false);
    }

    @Override
    public void onFeedExpand(FeedExpandEvent event) {
        update(true, false);
    }

    /**
     * Manages our web socket subscriptions if we are in list mode.
     */
    @Override
    public void onStatusChange(WebSocketStatusChangeEvent event) {
        switch (event.getStatus()) {
        case STARTUP:
            update(true, false);
            break;
        case RECONNECT:
            // After a reconnect, events may have been missed while disconnected. Registering again
            // with sync set asks for the list state again.
            update(true, true);
            break;
        default:
            break;
        }
    }

    private void update(boolean forceRegister, boolean sync) {
        // Get all the list contexts on this page.
        String newlists = null;

        Element[] listContextElements = GQuery.$("div.list[data-list-context]").elements();

        for (Element elm : listContextElements) {
            String list = elm.getAttribute("data-list-context");

            if (newlists != null) {
                newlists += "," + list;
            } else {
                newlists = list;
            }

            // This is the first opportunity that we have to see if this
            // list has any items in it and get a list context.
            toggleEmptyList(elm);
        }

        // When forceRegister is false and no lists exist now or before, nothing needs to be sent.
        if (!forceRegister && lists == null && newlists == null) {
            // We never had lists, and we don't any now.
        } else {
            // Clean up the controls in case we removed the feed items that
            // were reporting changes.
            watchersList.reset();

            User reqUser = ViewEngine.getUser();

            if (reqUser != null) {
                // The listener is responsible to keeping these values matching
                // what was passed to getListContents() or we risk losing
                // active completed tasks from the view.
                Message msg = new Message("list-register", reqUser.getId());

                // If no lists are on the page, the message goes out without a "lists" property.
                // This clears the registration rather than skipping it.
                if (newlists != null) {
                    msg.putProperty("lists", newlists);
                    msg.putProperty("ts", ViewEngine.state.getParameter("ts"));
                    msg.putProperty("find", ViewEngine.state.getParameter("find"));
                    msg.putProperty("drafts", ViewEngine.isDraftPreviewMode ? "t" : "f");
                    msg.putProperty("proj", ViewEngine.getProj());
                    msg.putProperty("sync", sync ? "t" : "f");
                }

                // The register message will tell the listener what lists are
                // in the view.
                msg.send();
            }
        }

        // Before we start receiving changes, we must fully set the list of
        // lists that are being watched.
        lists = newlists;

        // A "ts" value of "0" means completed records are shown. isRemoveAfterIndicator depends on
        // this value.
        isShowCompleted = "0".equals(ViewEngine.state.getParameter("ts"));
    }

    private boolean hasMultipleLists() {
        // Any comma in the comma-delimited value means more than one list context is registered.
        if (lists != null && lists.indexOf(',') >= 0) {
            return true;
        }

        return false;
    }

    /**
     * Handles list events from the server.
     */
    @Override
    public void onServerMessage(ServerMessageEvent event) {
        // Exceptions here need to be wrapped.
        try {
            ListEvent listEvent = ListEvent.isListEvent(event);

            if (listEvent == null) {
                return;
            }

            // We are not going to show the names of the watchers if there
            // are multiple lists in the view.
            if (hasMultipleLists()) {
                watchersList.hide();
            } else {
                watchersList.sync(listEvent);
            }

            // An event without fqids carries no ordering, so only the empty-list styling is
            // refreshed.
            if (listEvent.fqids != null) {
                ArrayList<FeedRegion> regions = new ArrayList<>();
                Element firstListElement = findFeedRegions(listEvent.listContext, regions);

                if (regions != null) {
                    syncList(listEvent, firstListElement, regions);
                }
            } else {
                Element[] listContextElements = findListContext(listEvent.listContext).elements();
                for (Element listContextElement : listContextElements) {
                    toggleEmptyList(listContextElement);
                }
            }

            // Clear any loading indicators waiting on this event.
            hideLoading(listEvent);
        } catch (Exception e) {
            // TODO: Do we need to let the user know that the refresh failed?
            e.printStackTrace(System.err);
        }
    }

    /**
     * The regions are collected into the caller's list. The method returns the first matching list
     * element, or null when the context is not on the page.
     */
    private static Element findFeedRegions(String listContext, ArrayList<FeedRegion> regions) {
        Element[] listContextElements = findListContext(listContext).elements();
        if (listContextElements.length > 0) {
            findFeedRegions(regions, listContextElements);
            return listContextElements[0];
        }
        return null;
    }

    private static void findFeedRegions(ArrayList<FeedRegion> regions, Element[] listContextElements) {
                for (Element listContextElement : listContextElements) {
                    // Get the feed regions on this page.
                    Element[] list = Region.findRegions('f', listContextElement).elements();
                    for (int i = 0; i < list.length; i++) {
                        Element elm = list[i];

                        // This is necessary in case feed regions are nested.
                        if (listContextElement.equals(elm.getParentElement())) {
                            FeedRegion region = Region.create(elm).isFeedRegion();
                            if (region != null) {
                                regions.add(region);
                            } else {
                                SubmitFeedbackDialog.handle(new IllegalArgumentException(
                                        "Unexpected element in list. " +
                                        elm.getTagName() + " with rg=" +
                                        elm.getAttribute("rg") +
                                        " is not a FeedRegion"));
                            }
                        }
                    }
                }
    }

    /**
     * The core of the list update engine, this function has to deal
     * with all components of the payload.
     *
     * @param event
     * @param curParentElement Specifies the last known parent element to use
     *      when inserting new content.
     */
    private void syncList(final ListEvent event, Element curParentElement, ArrayList<FeedRegion> regions) {
        // When items are being edited or a refresh is pending, the DOM is left alone. This avoids
        // replacing content the user is working in.
        if (!isListSafeToSynchronize(regions)) {
            return;
        }

        HashMap<String, Element> needsUpdate = new HashMap<>();

        if (event.isAddHiddenByFilter()) {
            // Show that the view data was modified but can't be seen due to filtering.
            ViewEngine.messageStatusBar.showMessage(i18n.core.status_message_submit_confirmation_filter_mismatch(), true);
        }

        // Make sure that all the modified fqids are in the passed in list of fqids.
        event.ensureModifiedInFqids(regions);

        // Process the list of modified fqids first to pick up re-order and
        // edit conditions before list sync.
        if (event.modified != null && (event.type.isChanged() || event.type.isAdded() || event.type.isDone())) {
            // Modified items that are already on the page are queued for a content refresh, so
            // their new content is fetched in the same request as new items.
            for (String fqid : event.modified) {
                int matchIndex = findRegionIndexByFqid(fqid, regions, 0);
                if (matchIndex >= 0) {
                    FeedRegion matchRegion = regions.get(matchIndex);
                    needsUpdate.put(fqid, matchRegion.getElement());
                }
            }
        }

        // Walks the server order while consuming the local regions from the front. After the loop,
        // regions holds only local items the server no longer lists.
        for (String fqid : event.fqids) {
            Element curElement = null;
            FeedRegion curRegion;
            if (regions.isEmpty()) {
                curRegion = null;
            } else {
                curRegion = regions.get(0);

                // Reset in case we are creating a new element so that it will
                // get inserted in the right location.
                curParentElement = curRegion.getElement().getParentElement();
            }

            // The item is already in the right place and just needs to be consumed.
            if (curRegion != null && fqid.equals(curRegion.getFqid())) {
                regions.remove(0);
                curElement = curRegion.getElement();

                checkForDeleteEvent(event, curRegion);
            } else {
                // The search starts at index 1 because index 0 was already checked. The match is
                // moved before the current head so the DOM follows the server order.
                int matchIndex = findRegionIndexByFqid(fqid, regions, 1);
                if (matchIndex >= 0) {
                    FeedRegion matchRegion = regions.get(matchIndex);
                    moveBeforeRegion(matchRegion, curRegion);
                    regions.remove(matchIndex);
                    curElement = matchRegion.getElement();

                    checkForDeleteEvent(event, matchRegion);
                } else if (curParentElement != null) {
                    GwtUtil.console("Found new list item: " + fqid);

                    // This is a new list item or one that was re-ordered
                    // outside of the viewable range.
                    Element newElement = Document.get().createDivElement();
                    newElement.setInnerHTML("<!-- Loading " + fqid + " -->");
                    // A placeholder is inserted before the current head, or appended when no
                    // regions remain. It reserves the position until its content arrives.
                    curParentElement.insertBefore(newElement, curRegion != null ? curRegion.getElement() : null);

                    // Good idea to cache the element because we'll want to update it with content.
                    needsUpdate.put(fqid, newElement);
                }
            }

            // Show the indicator on re-ordered elements if applicable, added
            // elements will handle their own indicator.
            if (event.type.isMoved() && event.isModified(fqid) && curElement != null) {
                ListChangeIndicator.add(fqid, curElement, event, false);
            }
        }

        // Leftover regions were not in the server's list. Each gets an indicator that removes it
        // when the animation ends.
        if (regions.size() > 0) {
            GwtUtil.console("Deleted items still in the list: " + regions.size());

            // Add indicators to any items at the end of the list to show that they
            // were deleted.
            for (FeedRegion region : regions) {
                ListChangeIndicator.add(region.getFqid(), region.getElement(), event, true);
            }
        }

        ArrayList<String> updateFqids = new ArrayList<>(needsUpdate.keySet());
        // The last parent seen in the loop is captured for the callback, which marks the list
        // empty or non-empty once content is applied.
        final Element parentElement = curParentElement;

        SdkServiceAsync sdk = ServiceFactory.getSdkService();
        sdk.getListContents(event.listContext, updateFqids, ViewEngine.state, ViewEngine.skinName, new AsyncCallback<ArrayList<EntryContent>>() {
            @Override
            public void onSuccess(ArrayList<EntryContent> results) {
                for (EntryContent result : results) {
                    // It could happen that the navigation state changes, invalidating
                    // our container reference, so we need to tolerate certain
                    // failures here.
                    try {
                        String fqid = result.getDetails().getId().getFqid();

                        Element container = needsUpdate.get(fqid);

                        // Navigation or a later sync may have detached the cached element, so the
                        // current element for the fqid is looked up again.
                        container = ensureFqidElement(event.listContext, fqid, container);

                        if (container != null) {
                            container = updateContent(container, result);

                            if (event.isModified(fqid)) {
                                boolean removeAfterIndicator = isRemoveAfterIndicator(event);

                                ListChangeIndicator.add(fqid, container, event, removeAfterIndicator);
                            }
                        }
                    } catch (Exception e) {
                        // TODO: we should remove the failed element here because otherwise we don't
                        // have a reference to perform cleanup on it.
                    }
                }

                toggleEmptyList(parentElement);
            }

            @Override
            public void onFailure(Throwable caught) {
                showRefreshStatusBar();
            }
        });

        // Remove the "empty list" class for now because we're in the process of
        // retrieving the data.
        toggleEmptyList(curParentElement);
    }

    protected void showRefreshStatusBar() {
        isWaitingForRefresh = true;
        ViewEngine.refreshStatusBar.showRefreshButton("This list was updated while you were working.");
    }

    /**
     * We do not want to try to do a list sync while items in this list are being
     * actively edited. This will note it and show the refresh button instead.
     */
    private boolean isListSafeToSynchronize(ArrayList<FeedRegion> regions) {
        // Once a refresh is pending, all later events are ignored until navigation clears the
        // flag.
        if (isWaitingForRefresh) {
            // This list can never be safe if the user has not clicked { refresh }.
            return false;
        }

        for (FeedRegion region : regions) {
            // If the region is open in-line, then clearly we need a refresh.
            if (TinyMCEEditor.isOpenInside(region.getElement())) {
                showRefreshStatusBar();
                return false;
            }
        }

        return true;
    }

    /**
     * Returns an element for the specified container or falls back and find
     * the "current" element for the fqid if the passed in container has been
     * orphaned.
     *
     * @return The element, if it was still in the DOM, or some current element
     *      for the fqid which we were able to find, otherwise null if nothing
     *      was found.
     */
    private static final Element ensureFqidElement(String listContext, String fqid, Element container) {
        // A missing element or one without a parent is treated as orphaned. The list is searched
        // again, and null means the item is gone.
        if (container == null || container.getParentElement() == null) {
            // The container is not valid, let's see if we can find the
            // newest item.
            ArrayList<FeedRegion> regions = new ArrayList<>();
            findFeedRegions(listContext, regions);

            int matchIndex = findRegionIndexByFqid(fqid, regions, 0);

            if (matchIndex >= 0) {
                container = regions.get(matchIndex).getElement();
            } else {
                container = null;
            }

            GwtUtil.console("ensureFqidElement had to do extra work to find " + fqid +
                    " success=" + (container != null));
        }

        return container;
    }

    private static final void checkForDeleteEvent(ListEvent event, FeedRegion region) {
        // Always force the close of the region if there's a delete event so the
        // layout doesn't stay "frozen".
        if (event.type.isRemoved()) {
            // Only regions named in modified are closed and marked for removal. This loop assumes
            // modified is not null for remove events.
            for (String fqid : event.modified) {
                if (fqid.equals(region.getFqid())) {
                    region.setExpanded(false);

                    // It would be bad to stay selected on a feed item that was
                    // deleted.
                    region.setSelected(false);

                    // Display the list item delete indicator on the feed item.
                    ListChangeIndicator.add(region.getFqid(), region.getElement(), event, true);
                }
            }
        }
    }

    /**
     * @param container The element to replace; its parent element should be
     *      checked first.
     * @param result The entry data to use as the replacement.
     * @return The new container element.
     */
    private static final Element updateContent(Element container, EntryContent result) {
        // Selection is read from the old element because the replacement loses it along with all
        // other state.
        boolean isSelected = Region.isSelected(container);

        if (container != null) {
            String content = result.getContent();
            DivElement throwaway = Document.get().createDivElement();
            throwaway.setInnerHTML(content);

            // All the styles from the main element are lost with the replace
            // call.
            Element newContainer = throwaway.getFirstChildElement();

            Element parentElement = container.getParentElement();
            parentElement.replaceChild(newContainer, container);
            container = newContainer;


            // The selected state is the only state we will attempt to
            // preserve.
            if (isSelected) {
                Region region = Region.create(newContainer);
                if (region != null) {
                    // No need to perform a full select operation since its
                    // state is already good. We just need to point the body to
                    // this new DOM element.
                    RegionAwarePanel panel = ViewEngine.components.body.body;
                    // The body is pointed at the new element rather than re-running a full
                    // selection, which would repeat work that is already done.
                    panel.setCurrentRegionPanel();
                    panel.setSelectedRegion(region);
                }
            }
        }
        return container;
    }

    private static final void moveBeforeRegion(FeedRegion region, FeedRegion beforeRegion) {
        Element element = region.getElement();
        Element before = beforeRegion != null ? beforeRegion.getElement() : null;
        element.getParentElement().insertBefore(element, before);
    }

    static final int findRegionIndexByFqid(String fqid, ArrayList<FeedRegion> regions, int start) {
        for (int i = start; i < regions.size(); i++) {
            if (fqid.equals(regions.get(i).getFqid())) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Finds the "data-list-context" attribute in the first parent feed container
     * element of the specified element.
     *
     * @return The list context or null.
     * @see #isListInView(String)
     */
    public static final String getListContextOfFeedElement(Element element) {
        Element feed = ElementPanel.findParentByClassName(element, "feed");
        return GwtUtil.getAttribute(feed, "data-list-context");
    }

    /**
     * First finds the feed container associated with the specified element,
     * then checks for list items. Applies the proper style safely for empty and
     * empty filter list on the specified feed container.
     */
    public static final void toggleEmptyList(Element element) {
        if (element == null) {
            // This can occur when the page navigates while list events are
            // being processed. The safe approach is to tolerate it here so if
            // we navigate at the wrong time, we don't lose the list.
            System.err.println("Warning: toggleEmptyList was passed a null element. " +
                    "This can happen if the user navigates while list events " +
                    "are being processed.");
            return;
        }

        Element feed;

        if (ElementPanel.hasStyleName(element, "feed")) {
            feed = element;
        } else {
            feed = ElementPanel.findParentByClassName(element, "feed");
        }

        if (feed != null) {
            boolean isEmpty = Region.findRegions('f', feed).isEmpty();

            // If we are doing a "find", then we may be showing a filtered empty
            // list.
            String find = ViewEngine.state.getParameter("find");
            // The value "(f )" counts as no search, so an empty list shows as plain empty rather
            // than as an empty search result.
            boolean isFind = find != null && !find.equals("(f )");
            boolean isEmptyFind = isEmpty && isFind;

            // Exactly one of these classes can be set: "list-empty-find" takes priority when the
            // list is empty during a search.
            ElementPanel.toggleStyleName(feed, "list-empty", isEmpty && !isEmptyFind);

            // Marks an empty list that is the result of a "find".
            ElementPanel.toggleStyleName(feed, "list-empty-find", isEmptyFind);
        }

        // This is also called when feed is null, and updateSeparatorTotals is not guarded against
        // null.
        updateSeparatorTotals(feed);
    }

    private static ArrayList<String> keysInProgress = new ArrayList<>();

    /**
     * The last key whose loading was hidden before it was shown. The next
     * showLoading call for that key is ignored.
     */
    private static String justCompleted = null;

    /** Look for the onsave scheme and perform a show loading on fqid specified in properties. */
    @Override
    public void onFormResult(FormResultEvent event) {
        if (event.isSaveTemplate()) {
            // Ignore save template immediately since it does not affect the list.
        } else {
            FormResult result = event.getResult();
            String fqid = result.properties.get("fqid");
            if (fqid != null) {
                String onsave = result.properties.get("onsave");
                // Loading is shown only for saves with onsave "-", because those wait for a list
                // event to confirm the change.
                if ("-".equals(onsave)) {
                    showLoading(fqid);
                }
            }
        }
    }


    private static void hideLoading(ListEvent listEvent) {
        // ADD and EDIT clear loading for each modified fqid. RESET clears it for the list context,
        // which therefore has to be the key used when it was shown.
        switch (listEvent.type) {
        case ADD:
        case EDIT:
            if (listEvent.modified != null) {
                for (String fqid : listEvent.modified) {
                    hideLoading(fqid);
                }
            }
            break;
        case RESET:
            hideLoading(listEvent.listContext);
            break;
        default:
            break;
        }
    }

    public static void showLoading(String key) {
        // The list event can arrive before the form result. The early hide leaves the key in
        // justCompleted, so the late show is skipped and the spinner is not left stuck.
        if (justCompleted != null && justCompleted.equals(key))
        {
            // We never showed it in the first place, just ignore and set it to null for next time.
            justCompleted = null;
        } else {
            // Each key shows the loading indicator at most once, so the ViewEngine show and hide
            // calls stay balanced per key.
            if (!keysInProgress.contains(key)) {
                keysInProgress.add(key);
                ViewEngine.showLoading();
            }
        }
    }

    /**
     * Hides the loading indicator for the key, or remembers the key if
     * loading was not shown for it yet.
     */
    public static void hideLoading(String key) {
        // Only one early completion is remembered. A second unmatched hide replaces the first.
        if (keysInProgress.remove(key)) {
            ViewEngine.hideLoading();
        } else {
            // Key was not registered, might have been completed before showLoading was called.
            justCompleted = key;
        }
    }


    private static void updateSeparatorTotals(Element feedElement) {
        // Attach a summary of remaining totals to all separators.
        ArrayList<FeedRegion> regions = new ArrayList<>();
        findFeedRegions(regions, new Element[] { feedElement });
        for (int i = 0; i < regions.size(); i++) {
            FeedRegion region = regions.get(i);
            int sep = region.getSeparatorSize();
            if (sep >= 0) {
                // Counting starts just after the separator and covers the regions below it.
                String summary = generateSeparatorTotals(region, sep, regions, i+1);
                GQuery.$(".separator-summary", region.getElement()).html(summary);
            }
        }
    }

    private static String generateSeparatorTotals(FeedRegion separator, int separatorSize, ArrayList<FeedRegion> regions, int start) {
        double remain = 0.0;
        int count = 0;

        for (int i = start; i < regions.size(); i++) {
            FeedRegion region = regions.get(i);
            int sep = region.getSeparatorSize();
            if (sep >= 0) {
                // A separator at the same or a shallower level ends the section. Deeper separators
                // are skipped and do not add to the count.
                if (sep <= separatorSize) {
                    break;
                }
            } else {
                remain += region.getTimeRemaining();
                count++;
            }
        }

        // Remaining time is summed and then multiplied by 60 before formatting. For example,
        // regions with 1.5 and 0.5 remaining give 2.0, which formats 120.
        String remainSummary = remain > 0.0 ? "<span class=\"separator-summary-remain\">" + Global.durationResources.getFormattedDuration((int)(remain*60.0)) + "</span>" : "";
        String countSummary = "<span class=\"separator-summary-count\">" + count + "</span>";

        return countSummary + remainSummary;
    }

    /**
     * Checks to see if any of the specified comma-delimited list of lists is in
     * the current view.
     *
     * @return true if any of the lists in the view.
     */
    public static final boolean isAnyListInView(String lists) {
        if (lists != null) {
            // Each comma-separated entry is checked as written, so surrounding spaces are not
            // trimmed.
            for (String list : lists.split(",")) {
                if (isListInView(list)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static final boolean isListInView(String list) {
        return !findListContext(list).isEmpty();
    }

    public static boolean viewHasAtLeastOneList() {
        return !findLists().isEmpty();
    }

    private static GQuery findListContext(String listContext) {
        return GQuery.$("div.list[data-list-context=\"" + listContext + "\"]");
    }

    private static GQuery findLists() {
        return GQuery.$("div.list[data-list-context]");
    }
}
