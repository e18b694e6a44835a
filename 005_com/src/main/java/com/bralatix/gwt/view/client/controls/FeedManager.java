/*
 * Wires feed entries and section-table rows into the global event bus: keyboard navigation and
 * shortcuts, click-to-expand, hover on focus, and drag-and-drop reordering, while a ListManager
 * receives expansion, navigation, web socket, server message and form result events. Expanding a
 * feed requests a "feedentry_" view built from a copy of the current view state.
 * FeedExpansionViewCallback fills the feed's expansion element, animates it open and fires an
 * expansion-state event. Collapsing runs a hide animation that clears the content, marks the feed
 * collapsed and fires the same event with false. Section-table refreshes fetch a single row and
 * merge it into the page's viewmodelloader, and fall back to a full ViewEngine refresh when no
 * inline refresh can start.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.animation.client.Animation;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Window;
import com.bralatix.gwt.forms.client.event.FormResultEvent;
import com.bralatix.gwt.regions.client.ActionRegion;
import com.bralatix.gwt.regions.client.ExpandRegion;
import com.bralatix.gwt.regions.client.FeedRegion;
import com.bralatix.gwt.regions.client.Region;
import com.bralatix.gwt.regions.client.TableRowRegion;
import com.bralatix.gwt.regions.client.event.BlurRegionEvent;
import com.bralatix.gwt.regions.client.event.BlurRegionHandler;
import com.bralatix.gwt.regions.client.event.ClickRegionEvent;
import com.bralatix.gwt.regions.client.event.ClickRegionHandler;
import com.bralatix.gwt.regions.client.event.FocusRegionEvent;
import com.bralatix.gwt.regions.client.event.FocusRegionHandler;
import com.bralatix.gwt.regions.client.event.KeyPressRegionEvent;
import com.bralatix.gwt.regions.client.event.KeyPressRegionHandler;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.MoveListItemOperation;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.event.NavigationCompleteEvent;
import com.bralatix.gwt.traction.client.event.ServerMessageEvent;
import com.bralatix.gwt.traction.client.event.WebSocketStatusChangeEvent;
import com.bralatix.gwt.traction.client.rpc.AsyncSuccessCallback;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.ViewCallback;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.event.FeedItemExpansionStateChangeEvent;
import com.bralatix.gwt.view.client.render.ViewRenderer;
import com.bralatix.gwt.view.client.rpc.AsyncLoadingCallback;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;
import com.bralatix.gwt.view.client.rpc.ViewServiceFactory;

import java.util.ArrayList;
import java.util.HashMap;

public class FeedManager {

    /**
     * Milliseconds handed to Animation.run, used for both the open and the close animation.
     */
    private static final int FEED_DURATION = 250;

    /**
     * Animates the height of a feed's expansion element when opening or closing.
     */
    private static class FeedAnimation extends Animation {
        private final Element elm;
        private final int duration;
        /**
         * Measured once in the constructor, after an opening element was squeezed to 1px, so it
         * holds the full content height that the animation grows to or shrinks from.
         */
        private final int scrollHeight;
        /**
         * Window scroll position when the animation was created; bottom-aligned animations scroll
         * relative to this fixed start.
         */
        private final int scrollTop;
        private final boolean isBottom;
        private final boolean isOpen;
        /**
         * Copied from isOpen in play(), so every frame reads the direction fixed when the run
         * started.
         */
        private boolean opening;

        /**
         * Create a new FeedAnimation for the element.
         */
        public FeedAnimation(Element elm, boolean open, int duration, boolean isBottom) {
            // Order matters here: overflow is hidden and an opening element is set to 1px before
            // scrollHeight is read. The measurement is then the content height, and the element
            // starts from nearly closed instead of showing its full height for one frame.
            this.elm = elm;
            // mini flicker compensation to avoid scrollbar while open
            elm.getStyle().setOverflow(Style.Overflow.HIDDEN);
            if (open) {
                elm.getStyle().setHeight(1, Style.Unit.PX);
            }
            this.isOpen = open;
            this.scrollHeight = elm.getPropertyInt("scrollHeight");
            this.scrollTop = Window.getScrollTop();
            this.duration = duration;
            this.isBottom = isBottom;
        }

        /**
         * Start the animation
         */
        public void play() {
            // Cancelling first lets play() be called again on a running instance; it restarts from
            // progress 0 instead of stacking two runs on one element.
            this.cancel();
            this.opening = isOpen;
            run(duration);
        }

        @Override
        protected void onUpdate(double progress) {
            // Example: scrollHeight 200 at progress 0.25 gives 50 when opening, and 200 - 50 = 150
            // when closing.
            int height = (int) (progress * scrollHeight);
            if (!opening) {
                height = scrollHeight - height;
            }
            // keep it minimum 1 pixel
            height = Math.max(height, 1);
            elm.getStyle().setHeight(height, Style.Unit.PX);
            // we want bottom items to continue to align to the bottom
            if (isBottom) {
                // Example: start scrollTop 500, scrollHeight 200, current height 150 scrolls to
                // 500 - 50 = 450, so the bottom edge stays in place as the item shrinks. Results
                // below 0 are clamped to 0.
                Window.scrollTo(Window.getScrollLeft(), Math.max(scrollTop - (scrollHeight - height), 0));
            } else {
                // scrolls into view and accounts for hidden top bar
                ElementPanel.simpleScrollIntoView(elm.getParentElement());
            }
        }

        @Override
        protected void onComplete() {
            // Releasing the fixed pixel height lets the element follow later changes in its
            // content's size.
            elm.getStyle().setProperty("height", "auto");
        }
    }

    /**
     * The fadeIn flag becomes the animation's open flag; true grows the element from 1px to its
     * content height.
     */
    private static final FeedAnimation getDefaultFeedAnimation(Element elm, boolean fadeIn, int duration, boolean isBottom) {
        FeedAnimation animation = new FeedAnimation(elm, fadeIn, duration, isBottom);
        return animation;
    }

    /**
     * Closes the expansion element. Everything in onComplete runs only after the shrink finishes,
     * so the content stays visible while it collapses.
     */
    private static final FeedAnimation getHideFeedAnimation(final FeedRegion feed, final FeedRegion.FeedElements divs, boolean isBot) {
        FeedAnimation animation = new FeedAnimation(divs.fx, false, FEED_DURATION, isBot) {
            public void onComplete() {
                super.onComplete();

                // The content is removed first, then the feed is marked collapsed, then DOM-change
                // and expansion listeners are told, in that order.
                divs.fe.setInnerHTML("");

                // clear "open" attribute from this feed
                feed.setExpanded(false);

                // since we removed content, notify listeners of the DOM change
                ViewEngine.fireDOMChange();
                
                // clear feed display in expanded feed view
                Global.events.fireEvent(new FeedItemExpansionStateChangeEvent(feed, false));
            }
        };

        return animation;
    }

    /**
     * Renders the server's response for an expanded feed. wasExpanded is captured before the
     * request is sent, so refreshing a feed that is already open replaces its content without
     * replaying the open animation.
     */
    private static final class FeedExpansionViewCallback implements ViewCallback {

        private final FeedRegion feed;
        private final FeedRegion.FeedElements divs;
        private final boolean wasExpanded;
        
        private FeedExpansionViewCallback(FeedRegion feed, FeedRegion.FeedElements divs, boolean wasExpanded) {
            super();
            this.feed = feed;
            this.divs = divs;
            this.wasExpanded = wasExpanded;
        }

        @Override
        public final boolean beforeRender(ViewRequest request, ViewData view) {
            // A null view does nothing here: the expansion element keeps its old content and no
            // animation or event follows.
            if (view != null) {
                handleResponse(request, view);
            }

            // Returning false, together with an afterRender that only logs, leaves all rendering
            // of the response to this callback.
            return false;
        }

        /**
         * The "HTML" child holds the expanded output; every other child view
         * is rendered directly, as are the children of the "HTML" node.
         */
        private final void handleResponse(ViewRequest request, ViewData view) {
            ViewData html = null;
            for (ViewData child : view.getChildren()) {
                if ("HTML".equals(child.getName())) {
                    // Only the first "HTML" child is kept; later children with that name are
                    // neither used nor rendered.
                    if (html == null) {
                        html = child;
                    }
                } else {
                    // any other view types are rendered specifically
                    tryToRender(request, child);
                }
            }
            
            // A missing "HTML" child and an "HTML" child with null output both produce the same
            // placeholder text. Sub-layer children are only rendered when the "HTML" node exists.
            if (html == null) {
                divs.fe.setInnerHTML("[Failed to retrieve expanded feed rendering]");
            } else {
                String output = html.getOutput();
                if (output == null) {
                    divs.fe.setInnerHTML("[Failed to retrieve expanded feed rendering]");
                } else {
                    divs.fe.setInnerHTML(output);
                }
                
                // render any sub-layer views inside the output
                for (ViewData child : html.getChildren()) {
                    tryToRender(request, child);
                }
            }

            // Only a feed that was collapsed before the request animates open; the animation
            // measures the freshly inserted content.
            if (!wasExpanded) {
                FeedAnimation animation = getDefaultFeedAnimation(divs.fx, true, FEED_DURATION, false);
                animation.play();
            }

            // Hover handling runs before the expansion event, so listeners see the feed with its
            // new content already in place.
            ViewEngine.components.showItemHoverOnFeedExpand(feed);
            Global.events.fireEvent(new FeedItemExpansionStateChangeEvent(feed, true));
        }

        @Override
        public final void afterRender(ViewRequest request, ViewData view) {
            GWT.log("This should not be invoked");
        }

        @Override
        public final boolean onFailure(ViewRequest request, Throwable t) {
            // let the standard failure handling run
            return true;
        }

        /**
         * Try to render the view with its registered renderer, if any.
         * 
         * @param request
         * @param view
         */
        private final void tryToRender(ViewRequest request, ViewData view) {
            // The renderer is looked up by the view's name. A missing renderer or a render
            // exception is only logged, so one bad child does not stop its siblings or the
            // expansion itself.
            ViewRenderer<?> renderer = ViewEngine.views.get(view.getName());
            if (renderer == null) {
                GWT.log("Failed to identify a ViewRenderer for "+view.getName());
            } else {
                try {
                    renderer.render(request, view, null);
                } catch (Exception e) {
                    GWT.log("Failed to render view "+view,e);
                }
            }
        }
    }

    /**
     * Row handling for dragging and dropping feed entries.
     */
    public static class FeedRows implements RowDragDrop.HasRows<FeedRegion> {

        /**
         * Called by RowDragDrop with the dropped row and its new neighbours. A row with neither
         * neighbour, or a null row, sends nothing and returns false.
         */
        @Override
        public boolean onDrop(FeedRegion previous, FeedRegion row, FeedRegion next) {
            // only move when the row landed next to another row
            if (row != null) {
                if (previous != null || next != null) {
                    // A null neighbour, at the top or bottom of the list, is sent as a null id to
                    // mark that end.
                    String selectedId = getRowId(row);
                    String previousId = getRowId(previous);
                    String nextId = getRowId(next);
                    // Holds the data attributes of the nearest ancestor with class "list", or null
                    // when there is no such ancestor.
                    HashMap<String, String> listDataAttributes = getListData(row);

                    // invoke the operation; no callback handling needed
                    ViewServiceFactory.getEditService().moveListItem(new MoveListItemOperation(selectedId, previousId, nextId, listDataAttributes), AsyncSuccessCallback.noOp());

                    // True means the move request was sent; the no-op callback ignores the
                    // server's answer, so a failed move still counts as dropped here.
                    return true;
                }
            }

            return false;
        }

        /**
         * @param row
         * @return the row's fqid, or null without a row
         */
        private String getRowId(FeedRegion row) {
            return row != null ? row.getFqid() : null;
        }

        /**
         * Expects a non-null row; onDrop only calls it after its null check.
         */
        private HashMap<String, String> getListData(FeedRegion row) {
            Element element = row.getElement();
            Element list = ElementPanel.findParentByClassName(element, "list");

            if (list != null) {
                return GwtUtil.getDataAttributes(list);
            }

            return null;
        }

        /**
         * RowDragDrop walks neighbours through these two methods, which use the feed's own up and
         * down links.
         */
        @Override
        public FeedRegion getPrevious(FeedRegion row) {
            return row.getUp();
        }

        @Override
        public FeedRegion getNext(FeedRegion row) {
            return row.getDown();
        }
    }
    
    /**
     * Sends table-row clicks and key presses to the same handlers as feeds. This works because
     * those handlers accept any subtype of FeedRegion.
     */
    protected class SectionTableHandler implements ClickRegionHandler<TableRowRegion>, KeyPressRegionHandler<TableRowRegion> {

        @Override
        public void onClick(ClickRegionEvent<TableRowRegion> event) {
            FeedManager.this.handleClick(event);
        }

        @Override
        public void onKeyPress(KeyPressRegionEvent<TableRowRegion> event) {
            FeedManager.this.handleKeyPress(event);
        }
    }
    
    /**
     * @param fqid
     * @param editTractionId
     */
    public static boolean refreshSectionTableForEdit(String fqid, String editTractionId) {
        // Every region element of type 'r' with the given id gets its own row refresh. An empty
        // result returns false, so the caller falls back to a full refresh.
        boolean didRefresh = false;
        Element[] elements = Region.findRegionElements('r', editTractionId);

        for (Element element : elements) {
            // The refresh call comes before the || so it runs for every element, even after one
            // element has already returned true.
            didRefresh = refreshSectionTableRow(fqid, element) || didRefresh;
        }

        return didRefresh;
    }
    
    /**
     * True only means a row request was sent, not that the row was updated. Null input, no
     * enclosing "sectiontable-sect" element, or an empty id or data-encoding returns false.
     */
    public static boolean refreshSectionTableRow(String fqidSpec, Element element) {
        // find parent *-sect table
        if (fqidSpec == null || element == null) {
            return false;
        }

        Element sectionTableElm = ElementPanel.findParentByClassName(element, "sectiontable-sect");
        if (sectionTableElm == null) {
            return false;
        }
        String encoding = sectionTableElm.getAttribute("data-encoding");
        String id = sectionTableElm.getId();
        
        if (GwtUtil.isEmpty(id) || GwtUtil.isEmpty(encoding)) {
            return false;
        }
        
        HashMap<String, String> vars = new HashMap<String, String>();
        vars.put("fqid", fqidSpec);
        vars.put("sectiontable.id", id);
        vars.put("encoding", encoding);
        // The callback keeps the fqid and table id so the response can be merged into the right
        // table entry.
        ViewEngine.getSdlData("com.bralatix.sdl.gwtrpc.token.sectiontable#refresh-row", vars, new RefreshedSectionTableRowCallback(fqidSpec, id));

        return true;
    }

    /**
     * @param id
     * @param fqidSpec
     * @param row
     * @param name
     * @param json
     */
    private static native void updateSectionTableRow(String id, String fqidSpec, String row, String name, JavaScriptObject json)
    /*-{
        var vml = $wnd.viewmodelloader;
        // merges with existing, if known
        if (row) {
            vml.sectiontable.update(id, fqidSpec, row);
        }
        if (name) {
            vml.cf.set(name, json);
        }
    }-*/;

    /**
     * Merges one refreshed row into the client-side section table, and optionally stores named
     * JSON alongside it.
     */
    private static final class RefreshedSectionTableRowCallback extends AsyncLoadingCallback<ViewData> {
        private final String fqidSpec;
        private final String id;
        
        private RefreshedSectionTableRowCallback(String fqidSpec, String id) {
            super();
            this.fqidSpec = fqidSpec;
            this.id = id;
        }

        @Override
        public final void onSuccess(ViewData data) {
            onSuccess();
            
            // find the "HTML" view data node if possible
            String row;
            
            // The row markup comes from an "HTML" child when one exists, otherwise from the node's
            // own output.
            ViewData htmlViewData = data.getChildByName("HTML");
            if (htmlViewData != null) {
                row = htmlViewData.getOutput();
            } else {
                // otherwise the row is the node output itself
                row = data.getOutput();
            }
            
            String name = null;
            JavaScriptObject json = null;

            // The "json" child is optional; without it name and json stay null and the native
            // update skips its JSON store step.
            ViewData jsonViewData = data.getChildByName("json");
            if (jsonViewData != null) {
                name = jsonViewData.getProperty("data");
                json = Options.parseStrict(jsonViewData.getOutput()).getJavaScriptObject();
            }

            // The native side skips the table update when row is null or empty, and skips the JSON
            // step when name is null or empty.
            updateSectionTableRow(id, fqidSpec, row, name, json);
        }
    }

    /**
     * @param newEntryFqidSpec
     * @param actionRegion
     * @param editTractionId
     */
    public static void refreshSectionTableEntry(String newEntryFqidSpec, ActionRegion actionRegion, String editTractionId) {
        // The fqid is taken from the new entry if given, else from the action region's "fqid"
        // property, else null. Example: with no traction id and no action element, nothing inline
        // is tried and the whole view refreshes.
        boolean isRefreshPossible;

        try {
            String fqidSpec;
            
            if (newEntryFqidSpec != null) {
                fqidSpec = newEntryFqidSpec;
            } else if (actionRegion != null) {
                fqidSpec = actionRegion.getProperty("fqid");
            } else {
                fqidSpec = null;
            }
            
            // we know we're inline if there's a traction-id to lookup OR the source action
            // that is resulting in the row being updated has an element
            if (editTractionId != null) {
                // A traction id takes precedence over the action region's element when choosing
                // how to locate the rows.
                isRefreshPossible = refreshSectionTableForEdit(fqidSpec, editTractionId);
            } else if (actionRegion != null && actionRegion.getElement() != null) {
                isRefreshPossible = FeedManager.refreshSectionTableRow(fqidSpec, actionRegion.getElement());
            } else {
                isRefreshPossible = false;
            }
        } catch (Exception e) {
            // Any exception while locating rows is logged and treated as "not possible", so the
            // full refresh below still runs.
            GwtUtil.logError(e, "Failed to determine whether an inline refresh is possible for section table(s) for new/edited entry "+newEntryFqidSpec);
            isRefreshPossible = false;
        }
        
        // Reached when no inline request was started, including on error; the whole current view
        // is reloaded.
        if (!isRefreshPossible) {
            ViewEngine.refresh();
        }
    }

    /**
     * Hover styling follows focus, and keys and clicks go to the shared FeedManager handlers.
     */
    protected class FeedHandler implements KeyPressRegionHandler<FeedRegion>, FocusRegionHandler<FeedRegion>, BlurRegionHandler<FeedRegion>, ClickRegionHandler<FeedRegion> {

        @Override
        public void onFocus(FocusRegionEvent<FeedRegion> event) {
            // we don't do this if there's a selected region anywhere else
            if (event.getRegionManager().getSelectedRegion() == null) {
                // Focus adds "hover" only while no region is selected; blur removes it
                // unconditionally.
                ElementPanel.toggleStyleName(event.getRegion().getElement(), "hover", true);
            }
        }

        @Override
        public void onBlur(BlurRegionEvent<FeedRegion> event) {
            ElementPanel.toggleStyleName(event.getRegion().getElement(), "hover", false);
        }

        @Override
        public void onKeyPress(KeyPressRegionEvent<FeedRegion> event) {
            FeedManager.this.handleKeyPress(event);
        }

        @Override
        public void onClick(ClickRegionEvent<FeedRegion> event) {
            FeedManager.this.handleClick(event);
        }
    }

    /**
     * Created once per FeedManager and registered for all five list-related event types in the
     * constructor.
     */
    private final ListManager listManager;

    /**
     * Every construction adds another full set of handlers to Global.events, so each instance
     * reacts to every feed, row and list event.
     */
    public FeedManager() {
        FeedHandler feedHandler = new FeedHandler();
        Global.events.addHandler(FeedRegion.events.KEYPRESS, feedHandler);
        Global.events.addHandler(FeedRegion.events.FOCUS, feedHandler);
        Global.events.addHandler(FeedRegion.events.BLUR, feedHandler);
        Global.events.addHandler(FeedRegion.events.CLICK, feedHandler);
        // Drag events are handled by a RowDragDrop that reaches neighbours and sends moves through
        // FeedRows.
        Global.events.addHandler(FeedRegion.events.DRAG, new RowDragDrop(new FeedRows()));

        SectionTableHandler sectionTableHandler = new SectionTableHandler();
        Global.events.addHandler(TableRowRegion.events.CLICK, sectionTableHandler);
        Global.events.addHandler(TableRowRegion.events.KEYPRESS, sectionTableHandler);

        this.listManager = new ListManager();
        Global.events.addHandler(FeedItemExpansionStateChangeEvent.getType(), this.listManager);
        Global.events.addHandler(NavigationCompleteEvent.getType(), this.listManager);

        // add Web Socket and member event handlers
        Global.events.addHandler(WebSocketStatusChangeEvent.getType(), this.listManager);
        Global.events.addHandler(ServerMessageEvent.getType(), this.listManager);
        Global.events.addHandler(FormResultEvent.getType(), this.listManager);
    }

    /**
     * @return the listManager
     */
    public ListManager getListManager() {
        return listManager;
    }

    /**
     * @param feed
     * @param expand
     */
    public void toggleRegion(FeedRegion feed, ExpandRegion expand) {
        // Opens a collapsed feed and closes an expanded one by passing the inverted state to
        // setFeedRegion. Keyboard and click paths pass a null expand region, which means no bottom
        // alignment when closing.
        boolean show = !feed.isExpanded();

        setFeedRegion(feed, expand, !feed.isExpanded());
    }

    /**
     * @param feed
     */
    public void refreshAndShowRegion(FeedRegion feed) {
        // The expansion state is read before the request is sent. A copy of the view state is
        // used, so the global ViewEngine.state is left unchanged.
        boolean wasExpanded = feed.isExpanded();
        FeedRegion.FeedElements divs = feed.getFeedElements();
        ViewState state = ViewEngine.state.copy();
        // fromtype must be recorded before setType below overwrites the copy's type with
        // "feedentry_".
        state.setParameter("fromtype", state.getType());
        state.setParameter("fqid", feed.getFqid());
        // include info required for expanded view
        state.setParameter("docid", feed.getDocid());
        state.setParameter("proxyid", feed.getProxyId());
        state.setParameter("engine", feed.getExtSearchEngineName());
        state.setParameter("taskctx", feed.getProperty("taskctx"));
        state.setParameter("showctx", feed.getProperty("showctx"));
        
        state.setType("feedentry_");
        ViewEngine.get(state, new FeedExpansionViewCallback(feed, divs, wasExpanded));
        if (!wasExpanded) {
            // The feed is marked expanded as soon as the request is issued, so isExpanded is
            // already true while the response is still loading.
            feed.setExpanded(true);
        }
    }

    /**
     * @param feed
     * @param expand
     * @param show
     */
    private void setFeedRegion(FeedRegion feed, ExpandRegion expand, boolean show) {
        // When closing, an expand region whose "bot" property is exactly "1" keeps the item
        // aligned to the bottom as it shrinks.
        if (show) {
            refreshAndShowRegion(feed);
        } else {
            FeedRegion.FeedElements divs = feed.getFeedElements();
            boolean isBot = false;
            if (expand != null) {
                String botparam = expand.getProperty("bot");
                isBot = "1".equals(botparam);
            }
            FeedManager.getHideFeedAnimation(feed, divs, isBot).play();
        }
    }

    /**
     * @param event
     */
    private final void handleKeyPress(KeyPressRegionEvent<? extends FeedRegion> event) {
        // Shared by feeds and table rows. Task forms open only when the feed's "m" property equals
        // "task"; for other feeds the A, C, E and O keys do nothing.
        NativeEvent nativeEvent = event.getEvent();
        FeedRegion feed = event.getRegion();

        // task forms are only opened for m=task feeds
        String form = null;
        String mode = feed.getProperty("m");
        switch (nativeEvent.getKeyCode()) {
        // LEFT ARROW
        case 37:
        // Each key has several codes; the arrow codes fall through into the K branch below, so
        // they share its navigation code, and the same holds for down arrow and J.
        case 63234:
            if (feed.isExpanded()) {
                toggleRegion(feed, null);
            }
            break;
        // UP ARROW
        case 38:
        case 63232:
            // K
        case 75:
        case 107:
            FeedRegion prev = feed.getUp();
            if (prev != null) {
                // Selection moves to the neighbour, which is scrolled into view. preventDefault
                // runs even at the first or last entry, where there is no neighbour to move to.
                event.getRegionManager().setSelectedRegion(prev);
                ElementPanel.simpleScrollIntoView(prev.getElement());
            }
            nativeEvent.preventDefault();
            break;
        // RIGHT ARROW
        case 39:
        case 63235:
            if (!feed.isExpanded()) {
                toggleRegion(feed, null);
            }
            break;
        // DOWN ARROW
        case 40:
        case 63233:
            // J
        case 74:
        case 106:
            FeedRegion next = feed.getDown();
            if (next != null) {
                event.getRegionManager().setSelectedRegion(next);
                ElementPanel.simpleScrollIntoView(next.getElement());
            }
            nativeEvent.preventDefault();
            break;
        // A - ASSIGN TASK
        case 'A':
        case 'a':
            form = "assigntask";
            if (!"task".equals(mode)) {
                form = null;
            }
            break;
        // C - CLOSE TASK
        case 'C':
        case 'c':
            form = "closetask";
            if (!"task".equals(mode)) {
                form = null;
            }
            break;
        // E - TASK EDIT
        case 'E':
        case 'e':
            form = "taskdialog";
            if (!"task".equals(mode)) {
                form = null;
            }
            break;
        // F
        case 'F':
        case 'f':
            toggleRegion(feed, null);
            nativeEvent.preventDefault();
            break;
        // O - OPEN TASK
        case 'O':
        case 'o':
            form = "opentask";
            if (!"task".equals(mode)) {
                form = null;
            }
            break;
        // W - WORKLIST
        case 'W':
        case 'w':
            // With Shift held, W opens the worklist users editor; without it, W adds the entry to
            // the worklist.
            if (event.getEvent().getShiftKey()) {
                ActionManager.invokeEditWorklistUsersAction(feed.getFqid());
            } else {
                ActionManager.invokeWorklistAction("add", feed.getFqid());
            }
            break;
        // DELETE
        case 46:
            ActionManager.invokeDeleteAction(feed);
            nativeEvent.preventDefault();
            break;
        default:
            break;
        }

        // preventDefault is called only for navigation, F, Delete and an opened form. Left, right
        // and W keep the browser's default handling.
        if (form != null) {
            // Example: form "closetask", fqid "x1" and onsave "y" give
            // "#closetask&fqid=x1&onsave=y".
            String actionRegionProperties = "#" + form + "&fqid=" + feed.getFqid();
            String onsave = feed.getProperty("onsave");
            if (onsave != null) {
                actionRegionProperties += "&onsave=" + onsave;
            }
            ViewEngine.openGwtEditForm(actionRegionProperties);
            nativeEvent.preventDefault();
        }
    }

    /**
     * @param event
     */
    private final void handleClick(ClickRegionEvent<? extends FeedRegion> event) {
        // The feed toggles only if the click lands in its first element (or anywhere in its row
        // for table rows). It must also miss every current expand or action region, must not hit
        // an anchor or a region element itself, and the feed must have a full-entry element.
        FeedRegion feedRegion = event.getRegion();
        Element targetElement = (Element) event.getEvent().getEventTarget().cast();

        if (isClickInsideFirstElement(feedRegion, targetElement)) {
            if (!isClickInsideExpandOrActionRegion(event)) {
                Element target = DOM.eventGetTarget(event.getEvent());

                if (!isTargetAnchorTag(target)) {
                    if (!isTargetARegion(target)) {
                        if (feedRegion.hasFullEntryElement()) {
                            toggleRegion(feedRegion, null);
                            // Propagation stops only when a toggle actually happens, so other
                            // clicks still reach outer handlers.
                            event.stopPropagation();
                        }
                    }
                }
            }
        }
    }

    /**
     * @param feedRegion
     * @param targetElement
     * @return
     */
    private static final boolean isClickInsideFirstElement(FeedRegion feedRegion, Element targetElement) {
        // Table rows accept clicks anywhere within the row. Other feeds accept only clicks within
        // their first child element, and a missing first child or null target gives false.
        Element feedElement = feedRegion.getElement();
        TableRowRegion row = feedRegion.isTableRowRegion();

        if (row != null) {
            // the click target must be within the row
            return feedElement.isOrHasChild(targetElement);
        } else {
            // the click must hit the first child element
            Element firstChild = feedElement.getFirstChildElement();

            return firstChild != null && targetElement != null && firstChild.isOrHasChild(targetElement);
        }
    }

    /**
     * Whether any of the current regions is an expand or action region.
     * 
     * @return
     */
    private static final boolean isClickInsideExpandOrActionRegion(ClickRegionEvent<? extends FeedRegion> event) {
        // Any expand or action region among the region manager's current regions vetoes the
        // toggle, leaving those controls to handle their own click.
        ArrayList<Region> currentRegions = event.getRegionManager().getCurrentRegions();

        for (Region region : currentRegions) {
            if (region.isExpandRegion() != null || region.isActionRegion() != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * @param target
     * @return
     */
    private static final boolean isTargetAnchorTag(Element target) {
        // Only the exact target element's tag is tested, not its ancestors, and the comparison
        // ignores case.
        return target != null && "a".equalsIgnoreCase(target.getTagName());
    }

    /**
     * @param target
     * @return
     */
    private static final boolean isTargetARegion(Element target) {
        // A null target counts as not a region.
        return target != null && Region.isRegion(target);
    }
}
