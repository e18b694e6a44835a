/*
 * Keeps the page's lists in step with list events pushed from the server. It tells the server
 * which list contexts to watch by sending a "list-register" message, built from lists found in the
 * page plus lists requested through watchLists, unwatchLists and setWatchedLists. Registration is
 * rebuilt when navigation completes, when a feed item's expansion state changes, and on websocket
 * startup or reconnect. When a list event arrives, syncList reorders, inserts and removes feed
 * regions to match the event's item order, then fetches fresh HTML for new or changed items, and
 * ListChangeIndicator marks each affected item with timed CSS classes. Active indicators and
 * pending loading indicators are kept in static maps, so all instances share them.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.query.client.GQuery;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.bralatix.gwt.forms.client.event.FormResultEvent;
import com.bralatix.gwt.forms.client.event.FormResultHandler;
import com.bralatix.gwt.forms.client.rpc.SetFormDataResult;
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
import com.bralatix.gwt.traction.client.rpc.ServiceFactory;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.LoadingRegistration;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.event.FeedItemExpansionStateChangeEvent;
import com.bralatix.gwt.view.client.event.FeedItemExpansionStateChangeHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import tsi.sdk.gwt.traction.client.controls.SubmitFeedbackDialog;

/**
 * Instance state is the watched-list registration, the queue of lists waiting for registration,
 * the show-completed flag and the refresh-wait flag; indicator and loading state is static.
 */
public class ListManager implements NavigationCompleteHandler, WebSocketStatusChangeHandler, ServerMessageHandler, FormResultHandler, FeedItemExpansionStateChangeHandler {

    /**
     * All possible list event types.
     */
    enum ListEventType {
        /**
         * Each constant carries the wire name of its event; the same string becomes the prefix of
         * the event-specific CSS class in ListChangeIndicator.eventStyle.
         */
        ADD("list-add"), EDIT("list-edit"), MOVE("list-move"), REMOVE("list-remove"), DELETE("list-delete"), DONE("list-done"), TODO("list-todo"), SYNC("list-sync"), RESET("list-reset"),
        UNKNOWN("");

        private final String eventName;

        private ListEventType(String eventName) {
            this.eventName = eventName;
        }

        /**
         * Any name not listed maps to UNKNOWN instead of throwing, so unfamiliar events pass
         * through with no add, remove, done, move or change behaviour; a null name throws
         * NullPointerException from the string switch.
         */
        public static ListEventType parse(String name) {
            switch (name) {
            case "list-add":
                return ADD;
            case "list-edit":
                return EDIT;
            case "list-move":
                return MOVE;
            case "list-remove":
                return REMOVE;
            case "list-delete":
                return DELETE;
            case "list-done":
                return DONE;
            case "list-todo":
                return TODO;
            case "list-sync":
                return SYNC;
            case "list-reset":
                return RESET;
            default:
                return UNKNOWN;
            }
        }

        /**
         * Check if this event type adds the item to the list. DONE is not included.
         */
        public boolean isAdded() {
            return this == TODO || this == ADD;
        }

        /**
         * REMOVE and DELETE are treated the same: both make the item disappear after its indicator
         * and trigger checkForDeleteEvent.
         */
        public boolean isRemoved() {
            return this == REMOVE || this == DELETE;
        }

        /**
         * DONE is kept apart from the removal types because whether a done item leaves the list
         * depends on isShowCompleted.
         */
        public boolean isDone() {
            return this == DONE;
        }
        
        /**
         * syncList shows an indicator on a reordered item only for these two types.
         */
        public boolean isMoved() {
            return this == MOVE || this == RESET;
        }
        
        public boolean isChanged() {
            return this == EDIT;
        }
    }

    /**
     * Manages the one or more list change indicators.
     * These are registered per list and item so that only the most recent one for any item is displayed.
     */
    static final class ListChangeIndicator {
        /**
         * How long the "-on" classes stay before the fade timer swaps them for "-off" classes.
         */
        private static final int TIMEOUT_FADE_MS = 2500;
        /**
         * Delay between the fade and the final cleanup, so an indicator lives about 3500 ms in
         * total.
         */
        private static final int TIMEOUT_CLEANUP_MS = 1000;

        /**
         * Shows an indicator for an ADD operation. After the timeout elapses, the indicator is removed.
         * 
         * @param event list change operation information.
         * @param removeListItemAfterIndicator Pass true to remove the list item once the indicator has finished.
         */
        public final static void createAndShowForAdd(String fqid, Element container, ListEvent event, boolean removeListItemAfterIndicator) {
            // With no container nothing is created, so no entry is added to the indicator map.
            if (container == null) {
                return;
            }
            // Failures are logged instead of thrown so that one bad item does not stop the
            // caller's loop over the remaining items.
            try {
                createInstance(fqid, container, event, removeListItemAfterIndicator).show();
            } catch (Exception e) {
                GwtUtil.logWarning(e, "Failed to show indicator for list add operation (" + fqid + ")");
            }
        }

        /**
         * The constructor registers the new indicator in the static map, so creating one already
         * replaces any earlier indicator for the same item.
         */
        private final static ListChangeIndicator createInstance(String fqid, Element container, ListEvent event, boolean removeListItemAfterIndicator) {
            return new ListChangeIndicator(fqid, container, event, removeListItemAfterIndicator);
        }

        /**
         * Two-level map of list context to fqid to indicator; it keeps at most one live indicator
         * per item per list and is shared by every ListManager.
         */
        private final static HashMap<String, HashMap<String, ListChangeIndicator>> indicators = new HashMap<>();

        /**
         * Element that receives the phase classes and the optional overlay; when removal is
         * requested it is this element that is detached.
         */
        private final Element container;

        /**
         * When the list has indicators this returns the map's live key view, so later changes to
         * the map show through; otherwise a new empty set.
         */
        public final static Set<String> getActiveFqids(String listContext) {
            HashMap<String, ListChangeIndicator> forList = getIndicatorsIfPresent(listContext);
            if (forList == null) {
                return new HashSet<>();
            }
            return forList.keySet();
        }

        private final static HashMap<String, ListChangeIndicator> getOrCreateIndicators(String listContext) {
            return indicators.computeIfAbsent(listContext, (key) -> new HashMap<String, ListChangeIndicator>());
        }

        private final static HashMap<String, ListChangeIndicator> getIndicatorsIfPresent(String listContext) {
            return indicators.get(listContext);
        }

        /**
         * Created only when the event carries indicator markup.
         */
        private Element overlay = null;
        private final ListEvent event;
        /**
         * Not final because the constructor may take over a pending removal from an indicator it
         * replaces.
         */
        private boolean removeListItemAfterIndicator;
        private final String fqid;

        /**
         * If an item already has an indicator that will remove it, the new one inherits that
         * removal and the old one is cancelled without detaching anything. Example: a REMOVE
         * indicator is running and an EDIT arrives for the same fqid; the EDIT indicator now ends
         * by removing the item. The put comes after cancel because cancel deletes this fqid's map
         * entry.
         */
        public ListChangeIndicator(String fqid, Element container, ListEvent event, boolean removeListItemAfterIndicator) {
            this.container = container;
            this.event = event;
            this.removeListItemAfterIndicator = removeListItemAfterIndicator;
            this.fqid = fqid;
            HashMap<String, ListChangeIndicator> indicatorsForList = getOrCreateIndicators(event.listContext);
            ListChangeIndicator exist = indicatorsForList.remove(fqid);
            if (exist != null) {
                if (exist.removeListItemAfterIndicator) {
                    exist.removeListItemAfterIndicator = false;
                    this.removeListItemAfterIndicator = true;
                }
                exist.cancel();
            }
            indicatorsForList.put(fqid, this);
        }

        private String onOrOff(boolean on) {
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

        /**
         * "-X" marks an item that will be removed once the indicator ends, "-O" one that stays;
         * the value is read each time, so it reflects the flag at that moment.
         */
        private String itemStyle(boolean on) {
            return "list-item" + (removeListItemAfterIndicator ? "-X" : "-O") + onOrOff(on);
        }

        /**
         * on chooses the phase suffix and add chooses whether the four classes are added or
         * stripped. Example: an ADD by the current user on a kept item in the on phase gives
         * list-event-on, list-add-on, list-event-mine-on and list-item-O-on.
         */
        private void setStyles(boolean on, boolean add) {
            ElementPanel.toggleStyleName(container, generalStyle(on), add);
            ElementPanel.toggleStyleName(container, eventStyle(on), add);
            ElementPanel.toggleStyleName(container, ownerStyle(on), add);
            ElementPanel.toggleStyleName(container, itemStyle(on), add);
        }

        /**
         * Order: optional overlay, add the "-on" classes, strip any "-off" classes left from an
         * earlier indicator, then start the fade timer.
         */
        public void show() {
            try {
                if (event.indicator != null) {
                    overlay = Document.get().createDivElement();
                    overlay.addClassName("list-change-indicator");
                    Element body = Document.get().createDivElement();
                    // The event's markup goes into an inner div, and the overlay is inserted
                    // before the container's existing children.
                    body.setInnerHTML(event.indicator);
                    overlay.appendChild(body);
                    container.insertFirst(overlay);
                }
                setStyles(true, true);
                setStyles(false, false);
                fade.schedule(2500);
            } catch (Exception e) {
                GwtUtil.logWarning(e, "Failed to show list change indicator for " + fqid);
            }
        }

        /**
         * Stops both timers and nulls them so repeated calls skip them, removes the overlay and
         * all eight phase classes, and drops the map entry; the container itself is never detached
         * here.
         */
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
            // getOrCreateIndicators recreates the per-list map if it is missing, so this call
            // never fails for lack of one.
            getOrCreateIndicators(event.listContext).remove(fqid);
        }

        /**
         * Cancels and immediately performs any final cleanup.
         */
        public void terminate() {
            cancel();
            cleanup();
        }

        private void cleanup() {
            // The parent is read before the container may be detached, so toggleEmptyList can
            // still find the feed and mark it empty after its last item goes.
            Element parent = container.getParentElement();
            // When the item is kept, its map entry is left here; terminate() removes it through
            // cancel().
            if (removeListItemAfterIndicator) {
                container.removeFromParent();
                getOrCreateIndicators(event.listContext).remove(fqid);
            }
            toggleEmptyList(parent);
        }

        /**
         * Swaps the item from its "-on" classes to its "-off" classes, then schedules cleanup.
         */
        private Timer fade = new Timer() {
            @Override
            public void run() {
                try {
                    setStyles(true, false);
                    setStyles(false, true);
                    cleanup.schedule(TIMEOUT_CLEANUP_MS);
                } catch (Exception e) {
                    GwtUtil.logWarning(e, "Error during list change indicator fade");
                }
            }
        };
        /**
         * Runs after the fade; errors are logged because nothing else would catch an exception
         * thrown from a timer.
         */
        private Timer cleanup = new Timer() {
            @Override
            public void run() {
                try {
                    terminate();
                } catch (Exception e) {
                    GwtUtil.logWarning(e, "Error during list change indicator cleanup");
                }
            }
        };
    }

    /**
     * Manages the list watchers display of a list.
     */
    private final static class WatchersList {
        /**
         * Class pair swapped on every list-watchers element of a context to show or hide it.
         */
        private final static String CLASS_SHOW = "list-watchers-show";
        private final static String CLASS_HIDE = "list-watchers-hide";

        /**
         * Selects every watchers element bound to the context; the same list may be on the page
         * more than once.
         */
        private final static GQuery findListWatchers(String listContext) {
            return GQuery.$("div.list-watchers[data-list-context=\"" + listContext + "\"]");
        }

        /** This is the most recently known list of watchers. */
        private String watchers = null;

        /**
         * Context of the last sync that changed the watchers; hide() uses it to find the elements.
         */
        private String listContext = null;

        /**
         * Forgetting the known watchers makes the next event with non-null watchers fetch and show
         * them again; called before each registration.
         */
        public final void reset() {
            watchers = null;
            hide();
        }

        /**
         * Cases: known and incoming equal, nothing happens; both null, nothing happens; otherwise
         * the new value is stored and either hidden (incoming null) or rendered. Example: known
         * "a,b", incoming "a,b" returns at once; known null, incoming "a" starts a render request.
         */
        private final void sync(ListEvent listEvent) {
            if (watchers != null) {
                if (watchers.equals(listEvent.watchers)) {
                    return;
                }
            } else if (listEvent.watchers == null) {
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
                // The render is asynchronous; onGotWatchersHtml compares the watchers again when
                // the HTML arrives.
                ViewEngine.getSdlOutput("com.bralatix.sdl.gwtrpc.shared#feed-list-watchers", vars, watchersHtmlCallback(listEvent));
            }
        }

        private final void show(Element elm) {
            ElementPanel.swapStyleNames(elm, CLASS_SHOW, CLASS_HIDE);
        }

        private final void hide(Element elm) {
            ElementPanel.swapStyleNames(elm, CLASS_HIDE, CLASS_SHOW);
        }

        /**
         * Hides every watchers element of the last synced context.
         */
        private final void hide() {
            Element[] listWatchersElements = findListWatchers(listContext).elements();
            for (Element elm : listWatchersElements) {
                hide(elm);
            }
        }

        private final AsyncSuccessCallback<String> watchersHtmlCallback(ListEvent listEvent) {
            return new AsyncSuccessCallback<String>() {
                @Override
                public final void onSuccess(String result) {
                    onGotWatchersHtml(listEvent, result);
                }
            };
        }

        private final void onGotWatchersHtml(ListEvent listEvent, String result) {
            if (watchers == null || !watchers.equals(listEvent.watchers)) {
                // This HTML may be out of date because the known watchers have changed since the request.
                return;
            }
            // Blank HTML hides the watchers instead of showing an empty block.
            if (GwtUtil.isNotBlank(result)) {
                String listContext = listEvent.listContext;
                Element[] listWatchersElements = findListWatchers(listContext).elements();
                for (Element elm : listWatchersElements) {
                    elm.setInnerHTML(result);
                    show(elm);
                }
            } else {
                hide();
            }
        }
    }

    /**
     * Inner class because onFailure needs the manager's showRefreshStatusBar; needsUpdate maps
     * each requested fqid to an existing region element or a loading placeholder.
     */
    private final class GetListContentsCallback implements AsyncCallback<ArrayList<EntryContent>> {
        private final ListEvent event;
        private final HashMap<String, Element> needsUpdate;
        private final Element parentElement;

        private GetListContentsCallback(ListEvent event, HashMap<String, Element> needsUpdate, Element parentElement) {
            this.event = event;
            this.needsUpdate = needsUpdate;
            this.parentElement = parentElement;
        }

        @Override
        public final void onSuccess(ArrayList<EntryContent> results) {
            // Each result is handled on its own, so a failure is logged for that item and the rest
            // are still updated.
            for (EntryContent result : results) {
                // Kept as "?" in the log message when reading the id itself fails.
                String fqid = "?";
                try {
                    fqid = result.getDetails().getId().getFqid();
                    Element container = needsUpdate.get(fqid);

                    // It's possible for the element to be detached from the DOM, so 
                    // make sure it is still attached ready for use below.
                    container = ensureFqidElement(event.listContext, fqid, container);

                    if (container != null) {
                        // updateContent replaces the element and returns the new one, so the
                        // indicator is attached to what is now in the page.
                        container = updateContent(container, result);
                        // Only items named as modified get an indicator; other refreshed items
                        // change silently.
                        if (event.isModified(fqid)) {
                            boolean removeAfterIndicator = isRemoveAfterIndicator(event);
                            ListChangeIndicator.createAndShowForAdd(fqid, container, event, removeAfterIndicator);
                        }
                    }
                } catch (Exception e) {
                    GwtUtil.logError(e, "Failed to update list item " + fqid);
                }
            }
            // Uses the parent captured when the request was sent, to update its empty state after
            // the new content is in place.
            toggleEmptyList(parentElement);
        }

        @Override
        public void onFailure(Throwable caught) {
            // Also sets isWaitingForRefresh, which blocks every later sync until navigation
            // completes.
            showRefreshStatusBar();
        }
    }

    /**
     * Tracks all "watched" lists that are awaiting registration or have been registered already.
     */
    private final static class WatchedLists {
        private final Set<String> autoDiscovered = new LinkedHashSet<>();
        private final Set<String> requested = new LinkedHashSet<>();
        /**
         * Starts at -1, so isCurrent is false until update() stamps a real navigation number,
         * unless ViewEngine itself reports -1.
         */
        private int navigateSequenceNumber = -1;

        /**
         * The navigation stamp is left unchanged.
         */
        public final void clear() {
            autoDiscovered.clear();
            requested.clear();
        }

        /**
         * @return true if a change was made to the set.
         */
        public final boolean setAutoDiscovered(Set<String> lists) {
            // Set equality ignores order, so the same lists in another order count as no change
            // and cause no re-registration.
            if (lists.equals(autoDiscovered)) {
                return false;
            }
            autoDiscovered.clear();
            autoDiscovered.addAll(lists);
            return true;
        }

        /**
         * @return true if a change was made to the set.
         */
        public final boolean setRequested(String[] lists) {
            // Duplicates in the array collapse when copied into the set.
            Set<String> listsSet = new HashSet<>();
            Collections.addAll(listsSet, lists);
            return setRequested(listsSet);
        }

        /**
         * @return true if a change was made to the set.
         */
        public final boolean setRequested(Set<String> lists) {
            if (lists.equals(requested)) {
                return false;
            }
            requested.clear();
            requested.addAll(lists);
            return true;
        }

        /**
         * Unlike the requested variants, reports no change flag.
         */
        public final void addAutoDiscovered(Set<String> lists) {
            autoDiscovered.addAll(lists);
        }

        /**
         * @return true if the set has changed as a result of this call.
         */
        public final boolean addRequested(String[] lists) {
            // True when at least one name was not already present.
            return Collections.addAll(requested, lists);
        }

        /**
         * @return true if the set has changed as a result of this call.
         */
        public final boolean addRequested(Set<String> lists) {
            return requested.addAll(lists);
        }

        /**
         * @return true if the set has changed as a result of this call.
         */
        public final boolean removeRequested(String[] lists) {
            return requested.removeAll(Arrays.asList(lists));
        }

        /**
         * @return true if the set has changed as a result of this call.
         */
        public final boolean removeRequested(Set<String> lists) {
            return requested.removeAll(lists);
        }

        public final boolean hasAny() {
            if (autoDiscovered.isEmpty() && requested.isEmpty()) {
                return false;
            }
            return true;
        }

        /**
         * A list both discovered and requested counts twice. Example: page list "x" and requested
         * "x" give 2, so hasMultipleLists is true and watchers are hidden.
         */
        public final int getCount() {
            return autoDiscovered.size() + requested.size();
        }

        /**
         * Comma-joined, discovered lists first, then requested ones; a list in both sets appears
         * twice. Example: discovered {a,b} and requested {b,c} give "a,b,b,c".
         */
        public final String getEncodingForRegistration() {
            StringBuilder ret = new StringBuilder();
            for (String l : autoDiscovered) {
                if (ret.length() > 0) {
                    ret.append(',');
                }
                ret.append(l);
            }
            for (String l : requested) {
                if (ret.length() > 0) {
                    ret.append(',');
                }
                ret.append(l);
            }
            return ret.toString();
        }

        /**
         * Replaces both sets and stamps the current navigation number, making isCurrent true until
         * the number changes; the change flags are ignored because the caller always re-registers.
         */
        public final void update(Set<String> newAutoDiscovered, Set<String> newRequested, int navigateSequenceNumber) {
            setAutoDiscovered(newAutoDiscovered);
            setRequested(newRequested);
            this.navigateSequenceNumber = navigateSequenceNumber;
        }

        /**
         * Return true if the current lists were registered for the current navigation state.
         */
        public final boolean isCurrent() {
            if (navigateSequenceNumber == ViewEngine.getNavigateSequenceNumber()) {
                return true;
            }
            return false;
        }
    }

    /** The lists that should be updated automatically. */
    private final WatchedLists currentWatchedLists = new WatchedLists();

    /**
     * Lists requested while the watched lists are not current for the navigation state.
     * They are registered once the navigation completes.
     */
    private Set<String> watchListsWaitingForRegistration = null;

    /** Set to true if ts=0 was in the state parameters at the last registration. */
    private boolean isShowCompleted = false;

    /**
     * Set when a sync is refused because an editor is open or when a content fetch fails; while
     * set, syncList does nothing. Cleared on navigation complete.
     */
    private boolean isWaitingForRefresh = false;

    private final WatchersList watchersList = new WatchersList();

    /**
     * Adds lists to watch. If the watched lists are not current, they wait for the next registration.
     */
    public final void watchLists(String listContextEncodings) {
        // Null or empty input is ignored.
        if (listContextEncodings == null || listContextEncodings.isEmpty()) {
            return;
        }
        // No trimming: "a, b" gives "a" and " b"; String.split drops trailing empty strings, so
        // "a," gives just "a".
        String[] newWatched = listContextEncodings.split(",");

        // When current, the server is told again only if some list was new.
        if (currentWatchedLists.isCurrent()) {
            if (currentWatchedLists.addRequested(newWatched)) {
                updateRegisteredListsFromCurrent();
            }
        } else {
            // The queue is created on first use; null means nothing is waiting.
            if (watchListsWaitingForRegistration == null) {
                watchListsWaitingForRegistration = new HashSet<String>();
            }
            Collections.addAll(watchListsWaitingForRegistration, newWatched);
        }
    }

    /**
     * Removes only requested lists; lists found in the page stay registered.
     */
    public final void unwatchLists(String listContextEncodings) {
        if (listContextEncodings == null || listContextEncodings.isEmpty()) {
            return;
        }
        String[] newUnwatched = listContextEncodings.split(",");

        if (currentWatchedLists.isCurrent()) {
            if (currentWatchedLists.removeRequested(newUnwatched)) {
                updateRegisteredListsFromCurrent();
            }
        } else {
            // With no queue there is nothing to remove, and the removal is not remembered for
            // later.
            if (watchListsWaitingForRegistration != null) {
                watchListsWaitingForRegistration.removeAll(Arrays.asList(newUnwatched));
            }
        }
    }

    /**
     * Replaces the requested lists. If the watched lists are not current, they wait for the next registration.
     */
    public final void setWatchedLists(String listContextEncodings) {
        // Null or empty input clears all requested lists.
        String[] newWatched;
        if (listContextEncodings == null || listContextEncodings.isEmpty()) {
            newWatched = new String[0];
        } else {
            newWatched = listContextEncodings.split(",");
        }

        if (currentWatchedLists.isCurrent()) {
            if (currentWatchedLists.setRequested(newWatched)) {
                updateRegisteredListsFromCurrent();
            }
        } else {
            // Replaces the queue outright, whereas watchLists merges into it.
            watchListsWaitingForRegistration = new HashSet<String>();
            Collections.addAll(watchListsWaitingForRegistration, newWatched);
        }
    }

    /**
     * Decides whether an item disappears once its indicator ends. DONE is removed unless completed
     * items are shown (ts=0); REMOVE and DELETE are removed; every other type stays. Example: a
     * DONE event while ts is "0" keeps the item.
     */
    private boolean isRemoveAfterIndicator(ListEvent event) {
        if (event.type.isDone()) {
            return !isShowCompleted;
        }

        return event.type.isRemoved();
    }

    /**
     * Called for a "normal" (initial) request; discards the lists waiting for registration.
     */
    public final void onNormalRequest() {
        watchListsWaitingForRegistration = null;
    }

    @Override
    public final void onNavigationComplete(NavigationCompleteEvent event) {
        // Clearing the refresh wait first lets syncs resume for the page that is now shown.
        isWaitingForRefresh = false;
        ViewEngine.refreshStatusBar.hide();
        updateRegisteredLists();
    }

    @Override
    public void onFeedItemExpansionStateChange(FeedItemExpansionStateChangeEvent event) {
        // Rescans the page for list elements and re-registers only when the discovered set
        // differs.
        if (currentWatchedLists.setAutoDiscovered(findListsInPage())) {
            updateRegisteredListsFromCurrent();
        }
    }

    @Override
    public void onStatusChange(WebSocketStatusChangeEvent event) {
        // After startup or reconnect the server needs the registration again; other statuses are
        // ignored.
        switch (event.getStatus()) {
        case STARTUP:
        case RECONNECT:
            resendRegisteredLists();
            break;
        default:
            break;
        }
    }

    /**
     * @return A newly created set of all lists found in the page.
     */
    private final Set<String> findListsInPage() {
        // Besides collecting contexts, updates the empty state of each list element found;
        // repeated contexts collapse in the set.
        Set<String> newLists = new HashSet<String>();
        Element[] listContextElements = GQuery.$("div.list[data-list-context]").elements();
        for (Element elm : listContextElements) {
            String listContext = elm.getAttribute("data-list-context");
            newLists.add(listContext);
            toggleEmptyList(elm);
        }
        return newLists;
    }

    /**
     * Copies the queued lists into a new set and clears the queue.
     */
    private final Set<String> drainListsWaitingForRegistration() {
        Set<String> newLists = new HashSet<String>();
        if (watchListsWaitingForRegistration != null) {
            newLists.addAll(watchListsWaitingForRegistration);
            watchListsWaitingForRegistration = null;
        }
        return newLists;
    }

    private final void resendRegisteredLists() {
        // Unlike updateRegisteredLists, this keeps the requested lists and navigation stamp and
        // leaves the queue alone.
        currentWatchedLists.setAutoDiscovered(findListsInPage());
        updateRegisteredListsFromCurrent();
    }

    private final void updateRegisteredLists() {
        GwtUtil.consoleDebug("Updating registered lists.");
        currentWatchedLists.hasAny();
        // The requested set is replaced by the drained queue, so lists requested for an earlier
        // navigation are dropped unless requested again.
        currentWatchedLists.update(findListsInPage(), drainListsWaitingForRegistration(), ViewEngine.getNavigateSequenceNumber());
        updateRegisteredListsFromCurrent();
    }

    /**
     * Without a user nothing is sent, but isShowCompleted is still updated. With no lists, the
     * message is sent without any list properties.
     */
    private final void updateRegisteredListsFromCurrent() {
        watchersList.reset();
        User reqUser = ViewEngine.getUser();
        if (reqUser != null) {
            Message msg = new Message("list-register", reqUser.getId());
            if (currentWatchedLists.hasAny()) {
                String encodings = currentWatchedLists.getEncodingForRegistration();
                msg.putProperty("lists", encodings);
                msg.putProperty("ts", ViewEngine.state.getParameter("ts"));
                msg.putProperty("find", ViewEngine.state.getParameter("find"));
                msg.putProperty("drafts", ViewEngine.isDraftPreviewMode() ? "t" : "f");
                // The registration also carries the ts and find state parameters, draft-preview
                // mode and project, alongside the list encodings.
                msg.putProperty("proj", ViewEngine.getProj());
            }
            msg.send();
        }

        // Recorded at each registration; isRemoveAfterIndicator reads it for DONE events.
        isShowCompleted = "0".equals(ViewEngine.state.getParameter("ts"));
    }

    private final boolean hasMultipleLists() {
        if (currentWatchedLists.getCount() > 1) {
            return true;
        }
        return false;
    }

    /**
     * Handle a list event message.
     */
    @Override
    public void onServerMessage(ServerMessageEvent event) {
        try {
            ListEvent listEvent = ListEvent.isListEvent(event);
            if (listEvent == null) {
                return;
            }

            // The watchers display is only meaningful for a single watched list.
            if (hasMultipleLists()) {
                watchersList.hide();
            } else {
                watchersList.sync(listEvent);
            }

            if (listEvent.fqids == null) {
                // No item ids in the event: only refresh the empty state of every matching list.
                // There can be multiple lists on the same screen.
                Element[] listContextElements = findListContext(listEvent.listContext).elements();
                for (Element listContextElement : listContextElements) {
                    toggleEmptyList(listContextElement);
                }
            } else {
                ArrayList<FeedRegion> regions = new ArrayList<FeedRegion>();
                // Returns null when no element for this context is on the page; regions is filled
                // in DOM order.
                Element firstListElement = findFeedRegions(listEvent.listContext, regions);
                syncList(listEvent, firstListElement, regions);
            }

            // Runs after the DOM work so the loading indicator ends once the item is in place.
            onLoadComplete(listEvent);
        } catch (Exception e) {
            String eventJson;
            // Only for the log message; a failure here falls back to a fixed text.
            try {
                eventJson = event.getMessage().toJSON();
            } catch (Exception x) {
                eventJson = "(can't retrieve event data)";
            }
            GwtUtil.logError(e, "Failed to handle ServerMessageEvent " + eventJson);
        }
    }

    /**
     * The first matching list element is returned to serve as the parent for insertions when the
     * list has no regions yet.
     */
    private static Element findFeedRegions(String listContext, ArrayList<FeedRegion> regions) {
        Element[] listContextElements = findListContext(listContext).elements();
        if (listContextElements.length > 0) {
            findFeedRegions(regions, listContextElements);
            return listContextElements[0];
        }

        return null;
    }

    /**
     * Only 'f' regions that are direct children of a list element are collected, so nested regions
     * are skipped. A region that is not a FeedRegion is reported through the feedback dialog and
     * left out.
     */
    private static void findFeedRegions(ArrayList<FeedRegion> regions, Element[] listContextElements) {
        for (Element listContextElement : listContextElements) {
            Element[] list = Region.findRegions('f', listContextElement).elements();
            for (Element elm : list) {
                if (listContextElement.equals(elm.getParentElement())) {
                    Region region = Region.create(elm);
                    if (region != null) {
                        FeedRegion feedRegion = region.isFeedRegion();
                        if (feedRegion == null) {
                            // Show a panel to report this
                            SubmitFeedbackDialog.handle(new IllegalArgumentException("Unexpected element in list. " + elm.getTagName() + " with rg=" + elm.getAttribute("rg") + " is not a FeedRegion"));
                        } else {
                            regions.add(feedRegion);
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks event.fqids as the new order while consuming regions from the front of the DOM-ordered
     * list. Example: regions [A,B,C] and fqids [B,A,D]: B is found at index 1 and moved before A;
     * A then matches the head; D gets a placeholder before C; C is left over and gets a removing
     * indicator. Result: B, A, placeholder D, C fading out.
     */
    private void syncList(ListEvent event, Element curParentElement, ArrayList<FeedRegion> regions) {
        if (!isListSafeToSynchronize(regions)) {
            return;
        }

        HashMap<String, Element> needsUpdate = new HashMap<>();

        if (event.isAddHiddenByFilter()) {
            ViewEngine.messageStatusBar.showMessage(i18n.core.status_message_submit_confirmation_filter_mismatch(), true);
        }

        event.ensureModifiedInFqids(regions);

        if (event.modified != null && (event.type.isChanged() || event.type.isAdded() || event.type.isDone())) {
            for (String fqid : event.modified) {
                int matchIndex = findRegionIndexByFqid(fqid, regions, 0);
                if (matchIndex >= 0) {
                    FeedRegion matchRegion = regions.get(matchIndex);
                    needsUpdate.put(fqid, matchRegion.getElement());
                }
            }
        }

        for (String fqid : event.fqids) {
            Element curElement = null;
            FeedRegion curRegion;
            // When every region has been consumed, curParentElement keeps its last value, so later
            // placeholders go into the same parent.
            if (regions.isEmpty()) {
                curRegion = null;
            } else {
                curRegion = regions.get(0);
                // The head region's own parent is used because regions of one context may sit in
                // several list elements.
                curParentElement = curRegion.getElement().getParentElement();
            }

            if (curRegion != null && fqid.equals(curRegion.getFqid())) {
                regions.remove(0);
                curElement = curRegion.getElement();
                checkForDeleteEvent(event, curRegion);
            } else {
                // Index 0 was just checked, so the search starts at 1.
                int matchIndex = findRegionIndexByFqid(fqid, regions, 1);
                if (matchIndex >= 0) {
                    FeedRegion matchRegion = regions.get(matchIndex);

                    // Move a region that already exists into the new location
                    moveBeforeRegion(matchRegion, curRegion);
                    regions.remove(matchIndex);
                    curElement = matchRegion.getElement();

                    checkForDeleteEvent(event, matchRegion);
                } else {
                    if (curParentElement != null) {
                        // Insert a placeholder to indicate that content will be loaded and fill in below
                        Element newElement = Document.get().createDivElement();
                        // The placeholder is replaced with real content by updateContent in the
                        // callback.
                        newElement.setInnerHTML("<!-- Loading " + fqid + " -->");
                        // A null reference node makes insertBefore append, so the placeholder goes
                        // at the end once every region is consumed.
                        curParentElement.insertBefore(newElement, curRegion == null ? null : curRegion.getElement());

                        needsUpdate.put(fqid, newElement);
                    } else {
                        GwtUtil.consoleInfo("Can't find a region for " + fqid);
                    }
                }
            }

            // If anything changed
            if (event.type.isMoved() && event.isModified(fqid) && curElement != null) {
                // Placeholders are skipped here because curElement stays null for them; the
                // content callback gives them an indicator if modified.
                ListChangeIndicator.createAndShowForAdd(fqid, curElement, event, false);
            }

        }

        // Once the above seek for region is complete, all remaining items in regions represent
        // items that were not matched in the incoming fqid set, so they are removed.
        if (regions.size() > 0) {
            GwtUtil.consoleDebug("Deleted items still in the list: " + regions.size());
            for (FeedRegion region : regions) {
                ListChangeIndicator.createAndShowForAdd(region.getFqid(), region.getElement(), event, true);
            }
        }

        // curParentElement may be out of date if it isn't the parent of the last item in the list.

        ArrayList<String> updateFqids = new ArrayList<String>(needsUpdate.keySet());
        Element parentElement = curParentElement;
        // The request is sent even when needsUpdate is empty; the callback then only refreshes the
        // empty state.
        ServiceFactory.getSdkService().getListContents(event.listContext, updateFqids, ViewEngine.state, ViewEngine.skinName, new GetListContentsCallback(event, needsUpdate, parentElement));

        // Updates the empty state now for moves and placeholders; the callback does it again after
        // content arrives.
        toggleEmptyList(curParentElement);
    }

    protected void showRefreshStatusBar() {
        isWaitingForRefresh = true;
        ViewEngine.refreshStatusBar.showRefreshButton("This list was updated while you were working.");
    }

    /**
     * Returns false if the updated list should not be rendered locally.  For example, if a WYSIWYG editor is open
     * inside the list, it would be a mistake to replace the content around it.
     */
    private boolean isListSafeToSynchronize(ArrayList<FeedRegion> regions) {
        // Already waiting: refuse silently without showing the bar again. An editor open in any
        // region: show the refresh bar and refuse.
        if (isWaitingForRefresh) {
            return false;
        }
        for (FeedRegion region : regions) {
            if (TinyMCEEditor.isOpenInside(region.getElement())) {
                showRefreshStatusBar();
                return false;
            }
        }
        return true;
    }

    private final static Element ensureFqidElement(String listContext, String fqid, Element container) {
        GwtUtil.consoleDebug("ensureFqidElement for " + listContext + " - " + fqid + ", container = " + container);
        // A container without a parent has been detached.
        if (container == null || container.getParentElement() == null) {
            // The original DOM object may have been replaced while waiting for the callback,
            // so look up the region for this fqid again.
            ArrayList<FeedRegion> regions = new ArrayList<FeedRegion>();
            findFeedRegions(listContext, regions);
            int matchIndex = findRegionIndexByFqid(fqid, regions, 0);
            if (matchIndex >= 0) {
                container = regions.get(matchIndex).getElement();
            } else {
                container = null;
            }
            GwtUtil.consoleWarn("ListManager had to do extra work to find " + fqid + " success=" + (container != null));
        }
        return container;
    }

    /**
     * The region stays where fqids put it, but the indicator is created with removal on, so it is
     * detached when the indicator ends.
     */
    private final static void checkForDeleteEvent(ListEvent event, FeedRegion region) {
        // If a removal event names this region, collapse and deselect it and show the removal indicator.
        if (event.type.isRemoved()) {
            for (String fqid : event.modified) {
                if (fqid.equals(region.getFqid())) {
                    region.setExpanded(false);
                    region.setSelected(false);
                    ListChangeIndicator.createAndShowForAdd(region.getFqid(), region.getElement(), event, true);
                }
            }
        }
    }

    /**
     * @return The element responsible for the resulting item.
     */
    private final static Element updateContent(Element container, EntryContent result) {
        // Selection is read before the element is replaced, because the replacement carries no
        // selection.
        boolean isSelected = Region.isSelected(container);

        if (container != null) {
            String content = result.getContent();

            // Create the new node, replace the current node.

            DivElement throwaway = Document.get().createDivElement();
            // Only the first child element of the returned HTML becomes the item; any further
            // top-level nodes are discarded.
            throwaway.setInnerHTML(content);
            Element newContainer = throwaway.getFirstChildElement();

            Element parentElement = container.getParentElement();

            // The caller has made sure the container is attached, so it has a parent.
            parentElement.replaceChild(newContainer, container);

            container = newContainer;

            // If the item was selected, select the new region
            if (isSelected) {
                // Reselects the new element in the body panel so the selection survives the
                // replacement.
                Region region = Region.create(newContainer);
                if (region != null) {
                    RegionAwarePanel panel = ViewEngine.components.getBodyColumn().body;
                    panel.setCurrentRegionPanel();
                    panel.setSelectedRegion(region);
                }
            }
        }

        return container;
    }

    /**
     * Inserting a node that is already attached moves it, per the DOM standard; a null before
     * appends it to the end.
     */
    private final static void moveBeforeRegion(FeedRegion region, FeedRegion beforeRegion) {
        Element element = region.getElement();
        Element before = beforeRegion == null ? null : beforeRegion.getElement();
        element.getParentElement().insertBefore(element, before);
    }

    /**
     * Linear search from start; -1 when no region has the fqid.
     */
    final static int findRegionIndexByFqid(String fqid, ArrayList<FeedRegion> regions, int start) {
        for (int i = start; i < regions.size(); i++) {
            if (fqid.equals(regions.get(i).getFqid())) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Reads the context from the nearest enclosing element with class "feed".
     */
    public final static String getListContextOfFeedElement(Element element) {
        element = ElementPanel.findParentByClassName(element, "feed");
        return GwtUtil.getAttribute(element, "data-list-context");
    }

    /**
     * Accepts the feed element or any element inside it.
     */
    public final static void toggleEmptyList(Element element) {
        if (element == null) {
            return;
        }
        Element feed;
        if (ElementPanel.hasStyleName(element, "feed")) {
            feed = element;
        } else {
            feed = ElementPanel.findParentByClassName(element, "feed");
        }

        if (feed != null) {
            // Empty means no 'f' region is found under the feed.
            boolean isEmpty = Region.findRegions('f', feed).isEmpty();
            String find = ViewEngine.state.getParameter("find");
            // A find value equal to "(f )" is treated like no search at all.
            boolean isFind = find != null && !find.equals("(f )");
            boolean isEmptyFind = isEmpty && isFind;
            // Example: no regions and find "x" turns on list-empty-find only; no regions and no
            // find turns on list-empty only; any region turns both off.
            ElementPanel.toggleStyleName(feed, "list-empty", isEmpty && !isEmptyFind);
            ElementPanel.toggleStyleName(feed, "list-empty-find", isEmptyFind);

            // Runs after the empty-state classes are set.
            updateSeparatorTotals(feed);
        }
    }

    /**
     * All in progress loading indicators.  Key may be a fqid or listContext.
     */
    private final static HashMap<String, LoadingRegistration> keysInProgress = new HashMap<>();

    /**
     * Key whose load completed before showLoading() was called for it; the next showLoading() for it is skipped.
     */
    private static String justCompleted = null;

    @Override
    public void onFormResult(FormResultEvent event) {
        if (!event.isSaveTemplate()) {
            SetFormDataResult result = event.getResult();
            String fqid = result.properties.get("fqid");
            if (fqid != null && OnSaveMode.fromProperties(result.properties) == OnSaveMode.NONE) {
                showLoading(fqid);
            }
        }
    }

    /**
     * ADD and EDIT end loading per modified fqid; RESET ends it for the whole list context; other
     * types leave loading indicators alone.
     */
    private static void onLoadComplete(ListEvent listEvent) {
        switch (listEvent.type) {
        case ADD:
        case EDIT:
            if (listEvent.modified != null) {
                for (String fqid : listEvent.modified) {
                    onLoadComplete(fqid);
                }
            }
            break;

        case RESET:
            onLoadComplete(listEvent.listContext);
            break;

        default:
            break;
        }
    }

    /**
     * If the list event arrived first, its key is in justCompleted and nothing is shown. Example:
     * onLoadComplete("x") finds no entry and stores "x"; a later showLoading("x") clears it and
     * returns. A repeated call for a key in progress adds nothing.
     */
    public static void showLoading(String key) {
        if (justCompleted != null && justCompleted.equals(key)) {
            justCompleted = null;
            return;
        }

        if (!keysInProgress.containsKey(key)) {
            keysInProgress.put(key, ViewEngine.showLoading());
        }
    }

    /**
     * Turns off the wait state for key if present.  This may be called for a fqid or context, and it is
     * paired with the showLoading() call so only one or the other will succeed.
     */
    private static void onLoadComplete(String key) {
        // The registration is removed before being completed, so each one is completed once.
        LoadingRegistration loadingRequest = keysInProgress.remove(key);
        if (loadingRequest != null) {
            loadingRequest.onCompleted();
        } else {
            justCompleted = key;
        }
    }

    /**
     * Separators are regions with a separator size of 0 or more; each one gets a summary of the
     * items after it.
     */
    private static void updateSeparatorTotals(Element feedElement) {
        ArrayList<FeedRegion> regions = new ArrayList<>();
        findFeedRegions(regions, new Element[] { feedElement });
        for (int i = 0; i < regions.size(); i++) {
            FeedRegion region = regions.get(i);
            int sep = region.getSeparatorSize();
            if (sep >= 0) {
                String summary = generateSeparatorTotals(region, sep, regions, i + 1);
                GQuery.$(".separator-summary", region.getElement()).html(summary);
            }
        }
    }

    /**
     * Counts non-separator items after the separator until one whose size is not greater than its
     * own; deeper separators are passed over but not counted. Example: size 1, items at 30 and 0,
     * a size-2 separator, an item at 15, then size 1: count 3, remain 45, formatted from 2700.
     */
    private static String generateSeparatorTotals(FeedRegion separator, int separatorSize, ArrayList<FeedRegion> regions, int start) {
        double remain = 0;
        int count = 0;
        for (int i = start; i < regions.size(); i++) {
            FeedRegion region = regions.get(i);
            int sep = region.getSeparatorSize();
            if (sep >= 0) {
                if (sep <= separatorSize) {
                    break;
                }
            } else {
                remain += region.getTimeRemaining();
                ++count;
            }
        }
        // The time span is left out when nothing remains; the count is always shown, even 0.
        String remainSummary = remain > 0 ? "<span class=\"separator-summary-remain\">" + Global.durationResources.getFormattedDuration((int)(remain * 60)) + "</span>" : "";
        String countSummary = "<span class=\"separator-summary-count\">" + count + "</span>";
        return countSummary + remainSummary;
    }

    /**
     * Null yields false; true as soon as any comma-separated context has an element on the page.
     */
    public final static boolean isAnyListInView(String lists) {
        if (lists != null) {
            for (String list : lists.split(",")) {
                if (isListInView(list)) {
                    return true;
                }
            }
        }

        return false;
    }

    public final static boolean isListInView(String list) {
        return !findListContext(list).isEmpty();
    }

    public static boolean viewHasAtLeastOneList() {
        return !findLists().isEmpty();
    }

    /**
     * Query for a specific list context.
     */
    private static GQuery findListContext(String listContext) {
        // Matches every list element of the context, since one list can appear more than once on a
        // page.
        return GQuery.$("div.list[data-list-context=\"" + listContext + "\"]");
    }

    private static GQuery findLists() {
        return GQuery.$("div.list[data-list-context]");
    }
}
