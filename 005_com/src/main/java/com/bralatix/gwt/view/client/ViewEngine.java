/*
 * Drives a single-page client: it turns history tokens into view requests, sends them to the view
 * service, and renders the returned view data into the page's "bd" panel with renderers looked up
 * by view name. A navigation counter is stamped on requests, slow-load timers and deferred
 * batches, and each of them checks the stamp again when it resumes, so work belonging to a page
 * the user has left is dropped. Root data from each response replaces shared static state such as
 * the user, the projects and the browser id, and raises change events. Adapter handlers forward
 * internal bus events to the Proteus event API, and native window functions let page scripts call
 * back in. init must run first, because it creates the status bars, registry, components and
 * current state that the other methods read.
 */
package com.bralatix.gwt.view.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.JsArray;
import com.google.gwt.core.client.JsArrayString;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.client.Scheduler.ScheduledCommand;
import com.google.gwt.dom.client.DataTransfer;
import com.google.gwt.dom.client.DataTransfer.DropEffect;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.FormElement;
import com.google.gwt.dom.client.ImageElement;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.logical.shared.ResizeEvent;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.query.client.GQuery;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.Window.Location;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.dialogs.client.ui.TractionMessageBox;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.FormRegistry;
import com.bralatix.gwt.forms.client.event.PublishedFieldValueChangeEvent;
import com.bralatix.gwt.forms.client.event.PublishedFieldValueChangeHandler;
import com.bralatix.gwt.forms.client.fields.FixedProjectField;
import com.bralatix.gwt.forms.client.fields.ProjectField;
import com.bralatix.gwt.regions.client.ActionRegion;
import com.bralatix.gwt.regions.client.FeedRegion;
import com.bralatix.gwt.regions.client.ItemRegion;
import com.bralatix.gwt.regions.client.Region;
import com.bralatix.gwt.regions.client.RegionData;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.GwtTractionException;
import com.bralatix.gwt.traction.client.Message;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.Permission;
import com.bralatix.gwt.traction.client.Permissions;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.Proteus;
import com.bralatix.gwt.traction.client.Proteus.StandardEventType;
import com.bralatix.gwt.traction.client.User;
import com.bralatix.gwt.traction.client.UserPermission;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.event.ClientMessageEvent;
import com.bralatix.gwt.traction.client.event.NavigationCompleteEvent;
import com.bralatix.gwt.traction.client.event.NavigationStartEvent;
import com.bralatix.gwt.traction.client.event.ServerMessageEvent;
import com.bralatix.gwt.traction.client.event.ServerMessageHandler;
import com.bralatix.gwt.traction.client.event.WebSocketStatusChangeEvent;
import com.bralatix.gwt.traction.client.event.WebSocketStatusChangeHandler;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.traction.client.rpc.AsyncSuccessCallback;
import com.bralatix.gwt.traction.client.rpc.MessageRouter;
import com.bralatix.gwt.traction.client.rpc.SdkServiceAsync;
import com.bralatix.gwt.traction.client.rpc.ServiceFactory;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.ui.ExtendedHTMLPanel;
import com.bralatix.gwt.traction.client.util.DateUtil;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.controls.BasicSearchBox;
import com.bralatix.gwt.view.client.controls.CalendarManager;
import com.bralatix.gwt.view.client.controls.FormDialog;
import com.bralatix.gwt.view.client.controls.ItemHover;
import com.bralatix.gwt.view.client.controls.ListManager;
import com.bralatix.gwt.view.client.controls.NavigationFormEditor;
import com.bralatix.gwt.view.client.controls.OnSaveMode;
import com.bralatix.gwt.view.client.controls.StatusBar;
import com.bralatix.gwt.view.client.controls.TabItem;
import com.bralatix.gwt.view.client.controls.TabManager;
import com.bralatix.gwt.view.client.event.DOMChangeEvent;
import com.bralatix.gwt.view.client.event.DOMChangeHandler;
import com.bralatix.gwt.view.client.event.FeedItemExpansionStateChangeEvent;
import com.bralatix.gwt.view.client.event.FeedItemExpansionStateChangeHandler;
import com.bralatix.gwt.view.client.event.ProjectChangeEvent;
import com.bralatix.gwt.view.client.event.SingleSignOnStatusChangeEvent;
import com.bralatix.gwt.view.client.event.TargetUserChangeEvent;
import com.bralatix.gwt.view.client.event.UserChangeEvent;
import com.bralatix.gwt.view.client.extsearch.SearchBox;
import com.bralatix.gwt.view.client.liveblog.LiveBlogRenderer;
import com.bralatix.gwt.view.client.render.ActionMenuRenderer;
import com.bralatix.gwt.view.client.render.AddMenuRenderer;
import com.bralatix.gwt.view.client.render.BillboardRenderer;
import com.bralatix.gwt.view.client.render.BodyColumnRenderer;
import com.bralatix.gwt.view.client.render.BodyContentsRenderer;
import com.bralatix.gwt.view.client.render.BodyControlsRenderer;
import com.bralatix.gwt.view.client.render.BodyHeadingRenderer;
import com.bralatix.gwt.view.client.render.BodyTabsRenderer;
import com.bralatix.gwt.view.client.render.BookmarksBoxRenderer;
import com.bralatix.gwt.view.client.render.CalendarControlsRenderer;
import com.bralatix.gwt.view.client.render.ChartRenderer;
import com.bralatix.gwt.view.client.render.ChunkNavigationRenderer;
import com.bralatix.gwt.view.client.render.CommentAreaRenderer;
import com.bralatix.gwt.view.client.render.CommentRenderer;
import com.bralatix.gwt.view.client.render.ContentsRenderer;
import com.bralatix.gwt.view.client.render.DataTableRenderer;
import com.bralatix.gwt.view.client.render.DateSelectorRenderer;
import com.bralatix.gwt.view.client.render.DeferredRenderer;
import com.bralatix.gwt.view.client.render.DivRenderer;
import com.bralatix.gwt.view.client.render.DraftSelectorRenderer;
import com.bralatix.gwt.view.client.render.EditMenuRenderer;
import com.bralatix.gwt.view.client.render.EntryTabRenderer;
import com.bralatix.gwt.view.client.render.EntryTabsRenderer;
import com.bralatix.gwt.view.client.render.ErrorRenderer;
import com.bralatix.gwt.view.client.render.FileGridRenderer;
import com.bralatix.gwt.view.client.render.FileGridRenderer2;
import com.bralatix.gwt.view.client.render.FilterMenuRenderer;
import com.bralatix.gwt.view.client.render.FollowButtonRenderer;
import com.bralatix.gwt.view.client.render.FollowersBoxRenderer;
import com.bralatix.gwt.view.client.render.FollowingBoxRenderer;
import com.bralatix.gwt.view.client.render.FormMenuRenderer;
import com.bralatix.gwt.view.client.render.FormRenderer;
import com.bralatix.gwt.view.client.render.GenericMenuRenderer;
import com.bralatix.gwt.view.client.render.GenericSideBoxRenderer;
import com.bralatix.gwt.view.client.render.HTMLRenderer;
import com.bralatix.gwt.view.client.render.HtmlFormRenderer;
import com.bralatix.gwt.view.client.render.InactiveObjectRenderer;
import com.bralatix.gwt.view.client.render.InlineCommentRenderer;
import com.bralatix.gwt.view.client.render.InlineGenericMenuRenderer;
import com.bralatix.gwt.view.client.render.JSONRenderer;
import com.bralatix.gwt.view.client.render.JavaScriptFunctionCallRenderer;
import com.bralatix.gwt.view.client.render.JavascriptRenderer;
import com.bralatix.gwt.view.client.render.LabelSelectorRenderer;
import com.bralatix.gwt.view.client.render.LinkMenuRenderer;
import com.bralatix.gwt.view.client.render.MailToRenderer;
import com.bralatix.gwt.view.client.render.ModifyHtmlRenderer;
import com.bralatix.gwt.view.client.render.PathControlsRenderer;
import com.bralatix.gwt.view.client.render.PopupIconRenderer;
import com.bralatix.gwt.view.client.render.ProjectSearchRenderer;
import com.bralatix.gwt.view.client.render.RedirectRenderer;
import com.bralatix.gwt.view.client.render.RegisterListsRenderer;
import com.bralatix.gwt.view.client.render.RelatedContentRenderer;
import com.bralatix.gwt.view.client.render.RenderCompleteCallback;
import com.bralatix.gwt.view.client.render.RenderReadyCallback;
import com.bralatix.gwt.view.client.render.RootRenderer;
import com.bralatix.gwt.view.client.render.SearchRenderer;
import com.bralatix.gwt.view.client.render.SectionWithAddRenderer;
import com.bralatix.gwt.view.client.render.ShareFormRenderer;
import com.bralatix.gwt.view.client.render.ShowMenuRenderer;
import com.bralatix.gwt.view.client.render.SideBoxRenderer;
import com.bralatix.gwt.view.client.render.SideColumnRenderer;
import com.bralatix.gwt.view.client.render.SparklineRenderer;
import com.bralatix.gwt.view.client.render.TaskListControlsRenderer;
import com.bralatix.gwt.view.client.render.TextAreaFormPlaceHolderRenderer;
import com.bralatix.gwt.view.client.render.TitleRenderer;
import com.bralatix.gwt.view.client.render.TopProjectsRenderer;
import com.bralatix.gwt.view.client.render.TypeFilterBoxRenderer;
import com.bralatix.gwt.view.client.render.UpdateRenderer;
import com.bralatix.gwt.view.client.render.UploadsRenderer;
import com.bralatix.gwt.view.client.render.UserSearchRenderer;
import com.bralatix.gwt.view.client.render.ViewRenderer;
import com.bralatix.gwt.view.client.rpc.AsyncLoadingCallback;
import com.bralatix.gwt.view.client.rpc.NativeAsyncSuccessFailureCallbackAdapter;
import com.bralatix.gwt.view.client.rpc.RootData;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;
import com.bralatix.gwt.view.client.rpc.ViewServiceAsync;
import com.bralatix.gwt.view.client.rpc.ViewServiceFactory;
import com.bralatix.gwt.view.client.watchlist.WatchBoxRenderer;
import com.tractionsoftware.gwt.user.client.util.RgbaColor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import tsi.sdk.gwt.traction.client.controls.SubmitFeedbackDialog;

public final class ViewEngine {
  /**
   * Largest number of batched deferred views sent in one getDeferred call. With 60 batched views,
   * processDeferredViews builds chunks of 25, 25 and 10, which are requested one after another.
   */
  private static final int BATCHED_DEFERRED_VIEWS_CHUNK_SIZE_MAX = 25;

  /**
   * Delay after a navigation request is sent before SlowLoadTimer checks whether the slow-loading
   * indicator should appear. A response arriving sooner cancels the timer.
   */
  private static final int SLOW_LOAD_THRESHOLD_MILLISECONDS = 500;

  /**
   * Offset passed to ElementPanel.scrollToTopOfElement on each scroll made by
   * AnchorNavigationCommand.
   */
  private static final int SCROLL_TO_TOP_PADDING = 50;

  /**
   * Installed by init through GwtUtil.setAlertMessageHandler, so GwtUtil alert messages appear in
   * the message status bar with auto-hide off. It dereferences messageStatusBar, which
   * setupStatusBars creates during init.
   */
  private static final GwtUtil.AlertMessageHandler PREFERRED_ALERT_MESSAGE_HANDLER = new GwtUtil.AlertMessageHandler() {
    @Override
    public final void showMessage(String msg) {
      ViewEngine.messageStatusBar.showMessage(msg, false);
    }
  };

  /**
   * Re-publishes each internal ServerMessageEvent as a Proteus SERVER_MESSAGE event, carrying the
   * message's options as the payload.
   */
  private static final ServerMessageHandler SERVER_MESSAGE_EVENT_ADAPTER = new ServerMessageHandler() {
    @Override
    public final void onServerMessage(ServerMessageEvent event) {
      Proteus.fireEvent(StandardEventType.SERVER_MESSAGE, event.getMessage().getOptions());
    }
  };

  /**
   * Turns WebSocket status changes into a Proteus event whose data has one "status" key holding
   * the lower-cased enum name; for example RECONNECTING_AUTO becomes "reconnecting_auto".
   */
  private static final WebSocketStatusChangeHandler WEBSOCKET_EVENT_ADAPTER = new WebSocketStatusChangeHandler() {
    @Override
    public void onStatusChange(WebSocketStatusChangeEvent event) {
      HashMap<String, String> data = new HashMap<String, String>();
      data.put("status", event.getStatus().name().toLowerCase());
      Proteus.fireEvent(StandardEventType.WEBSOCKET_STATUS_CHANGE, Options.create(data));
    }
  };

  /**
   * Forwards internal DOMChangeEvents, raised by fireDOMChange after renders and on window
   * resizes, to Proteus as a DOM_CHANGE event with no payload.
   */
  private static final DOMChangeHandler DOM_CHANGE_EVENT_ADAPTER = new DOMChangeHandler() {
    @Override
    public final void onDOMChange(DOMChangeEvent event) {
      Proteus.fireEvent(StandardEventType.DOM_CHANGE);
    }
  };

  /**
   * Passes the changed field's published data straight through as the FORM_FIELD_VALUE_CHANGE
   * payload.
   */
  private static final PublishedFieldValueChangeHandler PUBLISHED_FIELD_VALUE_CHANGE_EVENT_ADAPTER = new PublishedFieldValueChangeHandler() {
    @Override
    public final void onPublishedFieldChange(PublishedFieldValueChangeEvent event) {
      Proteus.fireEvent(StandardEventType.FORM_FIELD_VALUE_CHANGE, event.data);
    }
  };

  /**
   * Chooses FEED_ITEM_EXPAND or FEED_ITEM_COLLAPSE from isExpand and sends either one with the
   * payload built below.
   */
  private static final FeedItemExpansionStateChangeHandler FEED_ITEM_EXPANSION_STATE_CHANGE_EVENT_ADAPTER = new FeedItemExpansionStateChangeHandler() {
    @Override
    public final void onFeedItemExpansionStateChange(FeedItemExpansionStateChangeEvent event) {
      final JavaScriptObject obj = getEventStateObject(event);
      if (event.isExpand()) {
        Proteus.fireEvent(StandardEventType.FEED_ITEM_EXPAND, obj);
      } else {
        Proteus.fireEvent(StandardEventType.FEED_ITEM_COLLAPSE, obj);
      }
    }

    // Builds the payload as a JSON object whose "rg" key holds the feed region's properties. The
    // region's DOM element is added after conversion to a JavaScript object, because an Element
    // cannot be stored through JSONObject.
    private final JavaScriptObject getEventStateObject(FeedItemExpansionStateChangeEvent event) {
      final FeedRegion region = event.getFeedRegion();

      final JSONObject json = new JSONObject();
      json.put("rg", Options.create(region.toHashMap()).getJSONObject());

      final JavaScriptObject obj = json.getJavaScriptObject();
      applyRegionElement(obj, region.getElement());

      return obj;
    }

    // Sets domRegionElement directly on the JavaScript object, so listeners get the live element
    // next to the serialised region data.
    private final native void applyRegionElement(JavaScriptObject obj, Element elm) /*-{
      obj.domRegionElement = elm;
    }-*/;
  };

  /**
   * Supplied by the host module to init. init calls getViewRegistry, then getViewComponents with
   * that registry, then registerViews and setupComponents. getDefaultViewState gives the start
   * token when the URL has no fragment and no "state" option. shouldAutoLoadInitialState decides
   * whether init writes that token to history and loads it.
   */
  public static interface Initializer {
    void registerViews(final ViewRegistry views);

    void setupComponents(final ViewComponents components);

    ViewRegistry getViewRegistry();

    ViewComponents getViewComponents(final ViewRegistry views);

    boolean shouldAutoLoadInitialState();

    String getDefaultViewState();
  }

  /**
   * Created for each navigation request by LocalGetCallback and scheduled for
   * SLOW_LOAD_THRESHOLD_MILLISECONDS.
   */
  private final static class SlowLoadTimer extends Timer {
    private final int currentNavigationSequenceNumber;

    private SlowLoadTimer(final int currentNavigationSequenceNumber) {
      this.currentNavigationSequenceNumber = currentNavigationSequenceNumber;
    }

    @Override
    public final void run() {
      // Compares against the live counter, so a timer for a navigation that has since been
      // superseded shows nothing.
      if (currentNavigationSequenceNumber == getNavigateSequenceNumber()) {
        // The slow indicator appears only when firing LOADING_SLOW to Proteus returns true.
        if (Proteus.fireEvent(StandardEventType.LOADING_SLOW)) {
          components.showLoadingSlow();
        }
      }
    }
  }

  /**
   * Completes a single view request. The slow-load timer exists only for navigation requests and
   * is cancelled once the response arrives. Results whose sequence number is no longer current are discarded
   * apart from hiding the loading indicator, so a late response cannot overwrite the page the user
   * has moved on to.
   */
  private static final class LocalGetCallback implements AsyncCallback<ViewData> {
    /**
     * Optional caller hooks. When this is null, ViewEngine's default rendering and failure
     * handling apply.
     */
    private final ViewCallback callback;
    private final boolean scrollToTop;
    private final ViewRequest request;

    private final Timer timerForSlowLoad;

    /**
     * Non-navigation requests get no timer, which is why onSuccess and onFailure check for null
     * before cancelling.
     */
    private static final Timer createTimerForSlowLoading(ViewRequest request) {
      if (request.isNavigate()) {
        Timer timerForSlowLoad = new SlowLoadTimer(request.getSequenceNumber());
        timerForSlowLoad.schedule(SLOW_LOAD_THRESHOLD_MILLISECONDS);
        return timerForSlowLoad;
      } else {
        return null;
      }
    }

    private LocalGetCallback(ViewCallback callback, boolean scrollToTop, ViewRequest request) {
      this.callback = callback;
      this.scrollToTop = scrollToTop;
      this.request = request;
      this.timerForSlowLoad = createTimerForSlowLoading(request);
    }

    @Override
    public final void onSuccess(ViewData view) {
      if (timerForSlowLoad != null) {
        timerForSlowLoad.cancel();
      }

      // Non-navigation requests also carry the sequence number that was current when they were
      // sent, so any navigation started since then makes their result stale as well.
      if (isCurrentNavigateSequenceNumber(request.getSequenceNumber())) {
        onCurrentRequestSuccess(view);
      } else {
        onOtherRequestSuccess();
      }
    }

    /**
     * get showed the loading indicator for this request, so it still has to be hidden even though
     * nothing is rendered.
     */
    private final void onOtherRequestSuccess() {
      components.hideLoading();
    }

    private final void onCurrentRequestSuccess(ViewData view) {
      // When a caller's beforeRender returns false, the caller has taken over rendering and only
      // the loading indicator is cleared. Otherwise DOM-change listeners are notified and the page
      // is scrolled before the view is rendered.
      if (callbackRequiresDefault(view, request, callback)) {
        fireDOMChange();

        if (scrollToTop) {
          Document.get().setScrollTop(0);
        }

        defaultOnSuccessfulRequest(view, request, callback);
      } else {
        components.hideLoading();
      }

      // Navigation bookkeeping runs whether or not the caller took over rendering. Cached
      // item-menu data is dropped, NavigationCompleteEvent fires, the anchor is scrolled to, and
      // Proteus receives LOAD.
      if (request.isNavigate()) {
        onNavigationComplete();
        Global.events.fireEvent(new NavigationCompleteEvent(state));

        // Refreshes skip the anchor scroll; refresh() also scrolls to the top by default.
        if (!request.isRefresh()) {
          scrollToAnchor(state);
        }

        Proteus.fireEvent(StandardEventType.LOAD);
      }
    }

    @Override
    public void onFailure(Throwable t) {
      if (timerForSlowLoad != null) {
        timerForSlowLoad.cancel();
      }

      // On failure the request is logged, the caller or the default handler reacts, and loading is
      // hidden. A failed navigation still fires NavigationCompleteEvent but sends no Proteus LOAD.
      GwtUtil.logWarning(t, "Request failed");
      defaultOnFailedRequest(request, callback, t);
      components.hideLoading();

      if (request.isNavigate()) {
        Global.events.fireEvent(new NavigationCompleteEvent(state));
      }
    }
  }

  /**
   * init registers this for server messages; it writes each message to the browser console at
   * debug level.
   */
  public static final class ConsoleLoggingServerMessageHandler implements ServerMessageHandler {
    @Override
    public final void onServerMessage(ServerMessageEvent event) {
      GwtUtil.consoleDebug("ServerMessageEvent: " + event.getMessage());
    }
  }

  /**
   * scrollToAnchor schedules this as a deferred command, so it runs after the current script has
   * returned rather than in the middle of rendering.
   */
  private final static class AnchorNavigationCommand implements ScheduledCommand {
    private final String anchor;

    private AnchorNavigationCommand(final String anchor) {
      this.anchor = anchor;
    }

    @Override
    public final void execute() {
      // Strategies are tried in order, and the first one that finds a target ends the search. If
      // none matches, nothing scrolls.
      if (scrollToFirstMatchingItemRegion()) {
        return;
      }

      if (openAndScrollToSingleEntryArea()) {
        return;
      }

      if (openAndScrollToSingleEntryRelatedTab()) {
        return;
      }

      if (scrollToGenericNamedAnchor()) {
        return;
      }
    }

    private final void scrollTo(Element elm) {
      ElementPanel.scrollToTopOfElement(elm, SCROLL_TO_TOP_PADDING);
    }

    /**
     * Looks for the first item region ('i') in the whole document matching the anchor. The element
     * is scrolled to and marked "anchor-item" before region parsing. A region that cannot be
     * created therefore still leaves the page scrolled, yet returns false so later strategies run.
     */
    private final boolean scrollToFirstMatchingItemRegion() {
      Element elm = Region.findFirstRegion('i', anchor, Document.get());
      if (elm == null) {
        return false;
      }

      scrollTo(elm);
      elm.addClassName("anchor-item");

      Region region = Region.create(elm);
      if (region == null) {
        return false;
      }

      ItemRegion itemRegion = region.isItemRegion();
      // Opens the item hover for the matched item, so the anchored item is both scrolled into view
      // and highlighted with its menu.
      components.showItemHoverAtItem(itemRegion);

      return true;
    }

    private final boolean openAndScrollToSingleEntryArea() {
      return false;
    }

    /**
     * Anchors of the form "rel-NAME" select tab NAME in the "related" tab group; for example
     * "rel-files" selects "files", because substring(4) strips the four-character prefix.
     */
    private final boolean openAndScrollToSingleEntryRelatedTab() {
      if (anchor.startsWith("rel-")) {
        final TabItem item = TabManager.setSelectedItemByGlobalName("related", anchor.substring(4));
        if (item != null) {
          scrollTo(item.tab.getElement());
          return true;
        }
      }

      return false;
    }

    /**
     * Searches only inside the element with id "body" for an <a name=...> equal to the anchor, and
     * scrolls to the first one.
     */
    private final boolean scrollToGenericNamedAnchor() {
      GQuery matchingNamedAnchors = GQuery.$("a[name=" + anchor + "]", Document.get().getElementById("body"));
      if (matchingNamedAnchors.isEmpty()) {
        return false;
      }

      scrollTo(matchingNamedAnchors.get(0));
      return true;
    }
  }

  /**
   * Adapts the object a page script passes to gwtrefresh into a ViewCallback. Functions are looked
   * up on it by property name and called without arguments.
   */
  private final static class NativeViewCallback implements ViewCallback {
    private final JsArray<JavaScriptObject> callbacks;

    private NativeViewCallback(JsArray<JavaScriptObject> callbacks) {
      this.callbacks = callbacks;
    }

    @Override
    public final boolean beforeRender(ViewRequest request, ViewData view) {
      // A missing beforeRender counts as true, which keeps the default rendering.
      JavaScriptObject callback = GwtUtil.getObject(callbacks, "beforeRender");
      if (callback == null) {
        return true;
      }

      return GwtUtil.callBoolean(callback);
    }

    @Override
    public final void afterRender(ViewRequest request, ViewData view) {
      // afterRender is optional; when the property is absent, nothing extra runs after rendering.
      JavaScriptObject callback = GwtUtil.getObject(callbacks, "afterRender");
      if (callback != null) {
        GwtUtil.callVoid(callback);
      }
    }

    @Override
    public final boolean onFailure(ViewRequest request, Throwable t) {
      // A missing onFailure counts as true, which keeps the default failure handling.
      JavaScriptObject callback = GwtUtil.getObject(callbacks, "onFailure");
      if (callback == null) {
        return true;
      }

      return GwtUtil.callBoolean(callback);
    }
  }

  /**
   * Handles a batch response whose list runs parallel to requests: views.get(i) answers
   * requests.get(i).
   */
  private static final class LocalBatchCallback implements AsyncCallback<ArrayList<ViewData>> {
    private final ViewCallback callback;
    private final boolean scrollToTop;
    private final ArrayList<ViewRequest> requests;

    private LocalBatchCallback(ViewCallback callback, boolean scrollToTop, ArrayList<ViewRequest> requests) {
      this.requests = requests;
      this.scrollToTop = scrollToTop;
      this.callback = callback;
    }

    @Override
    public final void onSuccess(ArrayList<ViewData> views) {

      // didDefault makes the DOM-change event and the scroll to top happen once per batch, at the
      // first view rendered by default, however many views follow it.
      boolean didDefault = false;
      boolean needsToHideLoading = false;

      final int sz = requests.size();
      for (int i = 0; i < sz; i++) {
        final ViewRequest request = requests.get(i);
        final ViewData view = views.get(i);

        if (callbackRequiresDefault(view, request, callback)) {
          if (!didDefault) {
            didDefault = true;

            fireDOMChange();

            if (scrollToTop) {
              Document.get().setScrollTop(0);
            }
          }

          defaultOnSuccessfulRequest(view, request, callback);
        } else {
          needsToHideLoading = true;
        }
      }

      // Default-rendered views hide the indicator through DefaultSuccessfulRequestRenderCallback.
      // Views a callback took over have no such path, so a single hide is done here if any
      // occurred.
      if (needsToHideLoading) {
        components.hideLoading();
      }
    }

    @Override
    public final void onFailure(Throwable t) {
      // One failure covers the whole batch, so each request's callback is given the same throwable
      // before the indicator is hidden.
      for (ViewRequest request : requests) {
        defaultOnFailedRequest(request, callback, t);
      }

      components.hideLoading();
    }
  }

  /**
   * Fills deferred placeholders once their content arrives. Results line up by index with views,
   * and each view's "-id" property names its placeholder element.
   */
  private static final class DeferredViewsRequestCallback implements AsyncCallback<ArrayList<ViewData>> {
    private final ArrayList<ViewData> views;
    private final ViewRequest request;
    private final int currentSequence;

    private DeferredViewsRequestCallback(final ArrayList<ViewData> views, final ViewRequest request,
        final int currentSequence) {
      this.views = views;
      this.request = request;
      this.currentSequence = currentSequence;
    }

    @Override
    public final void onSuccess(ArrayList<ViewData> results) {
      // Drops the whole response if a navigation began after these deferred views were collected,
      // because their placeholders belonged to the replaced page.
      if (!isCurrentNavigateSequenceNumber(currentSequence)) {
        GwtUtil.consoleInfo("Ignoring stale results for deferred views requests");
        return;
      }

      final int sz = views.size();
      for (int i = 0; i < sz; i++) {
        final ViewData view = views.get(i);
        final ViewData result = results.get(i);

        final String id = view.getProperty("-id");
        Element elm = DOM.getElementById(id);
        GWT.log("Looking for element with id=" + id + " elm=" + elm);
        // A placeholder that is no longer in the DOM is skipped without error.
        if (elm == null) {
          continue;
        }

        // With "-html" set to true, the server output replaces the placeholder's inner HTML.
        // Otherwise the result is rendered as a widget that replaces the placeholder element
        // inside its ExtendedHTMLPanel.
        if (view.getPropertyBoolean("-html", false)) {
          final String output = result.getOutput();
          elm.setInnerHTML(output);
        } else {
          final ExtendedHTMLPanel parent = ExtendedHTMLPanel.get(elm);
          renderView(request, result, parent, new DeferredViewRenderCompleteCallback(parent, elm));
        }
      }
    }

    @Override
    public final void onFailure(Throwable caught) {
      GwtUtil.logWarning(caught, "deferred requests failed");
    }
  }

  /**
   * Wraps a chunk's callback so that chunks go out one at a time. The next chunk is sent once this
   * chunk's response, success or failure, has been handled.
   */
  private static final class ChunkedDeferredViewsRequestCallback implements AsyncCallback<ArrayList<ViewData>> {
    private final DeferredViewsRequestCallback callback;
    private final ViewRequest request;
    private final int currentSequence;
    private final DeferredViewBatchChunk chunk;

    private ChunkedDeferredViewsRequestCallback(final DeferredViewsRequestCallback callback,
        final ViewRequest request, final int currentSequence, final DeferredViewBatchChunk chunk) {
      this.callback = callback;
      this.request = request;
      this.currentSequence = currentSequence;
      this.chunk = chunk;
    }

    @Override
    public final void onSuccess(ArrayList<ViewData> results) {
      // A stale response ends the chain here, so the remaining chunks for a replaced page are
      // never requested.
      if (!isCurrentNavigateSequenceNumber(currentSequence)) {
        GwtUtil.consoleInfo("Ignoring stale results for deferred views requests");
        return;
      }

      callback.onSuccess(results);
      requestNextBatch();
    }

    @Override
    public final void onFailure(Throwable caught) {
      // A failed chunk is logged by the wrapped callback, and the chain still moves on to the next
      // one.
      callback.onFailure(caught);
      requestNextBatch();
    }

    private final void requestNextBatch() {
      if (chunk.hasNext()) {
        chunk.next().get(request);
      }
    }
  }

  /**
   * Swaps the placeholder element for the rendered widget inside its parent panel. A null widget
   * leaves the placeholder in place.
   */
  private static final class DeferredViewRenderCompleteCallback implements RenderCompleteCallback {
    private final ExtendedHTMLPanel parent;
    private final Element elm;

    private DeferredViewRenderCompleteCallback(ExtendedHTMLPanel parent, Element elm) {
      this.parent = parent;
      this.elm = elm;
    }

    @Override
    public final void onRenderComplete(ViewData data, Widget widget) {
      GWT.log("Element=" + elm);
      GWT.log("widget=" + widget + " for result=" + data.getName());
      if (widget != null) {
        parent.addAndReplaceElement(widget, elm);
      }
    }
  }

  /**
   * One link in a singly linked list of chunks, each holding at most
   * BATCHED_DEFERRED_VIEWS_CHUNK_SIZE_MAX views, all stamped with the navigation sequence they
   * were collected under.
   */
  private static final class DeferredViewBatchChunk {
    private final int currentSequence;
    private final ArrayList<ViewData> views;

    private DeferredViewBatchChunk next;

    private DeferredViewBatchChunk(final int currentSequence) {
      this.currentSequence = currentSequence;
      this.views = new ArrayList<ViewData>();
    }

    /**
     * Returns the chunk that received the view, so callers must keep working with the returned
     * chunk. A full chunk creates and links a new next chunk, which receives the view.
     */
    public final DeferredViewBatchChunk add(final ViewData view) {
      if (views.size() >= BATCHED_DEFERRED_VIEWS_CHUNK_SIZE_MAX) {
        next = new DeferredViewBatchChunk(currentSequence);
        next.add(view);

        return next;
      } else {
        views.add(view);
        return this;
      }
    }

    public final void get(final ViewRequest request) {
      // Empty chunks send nothing. When no views were batched, the first chunk is empty and no
      // request is made.
      if (views.isEmpty()) {
        return;
      }

      final DeferredViewsRequestCallback mainCallback = new DeferredViewsRequestCallback(views, request,
          currentSequence);
      final ChunkedDeferredViewsRequestCallback callback = new ChunkedDeferredViewsRequestCallback(mainCallback,
          request, currentSequence, this);

      // Uses the state and skin current at send time, which for later chunks may differ from those
      // when the views were collected.
      ViewServiceFactory.getViewService().getDeferred(views, state, skinName, callback);
    }

    public final boolean hasNext() {
      if (next == null) {
        return false;
      } else {
        return true;
      }
    }

    public final DeferredViewBatchChunk next() {
      return next;
    }
  }

  /**
   * Completion step for default rendering: appends the rendered widget to the "bd" panel, runs the
   * caller's afterRender, then hides the loading indicator.
   */
  private static final class DefaultSuccessfulRequestRenderCallback implements RenderCompleteCallback {
    private final ViewRequest request;
    private final ViewCallback callback;
    private final Panel bd;

    private DefaultSuccessfulRequestRenderCallback(ViewRequest request, ViewCallback callback, Panel bd) {
      this.request = request;
      this.callback = callback;
      this.bd = bd;
    }

    @Override
    public final void onRenderComplete(ViewData view, Widget widget) {
      if (widget != null) {
        bd.add(widget);
      }

      GWT.log("ViewService.get complete", null);

      if (callback != null) {
        callback.afterRender(request, view);
      }

      components.hideLoading();
    }
  }

  /**
   * Carries the string arguments of gwtshoweventdetails into the calendar manager. Values are
   * parsed on each getter call rather than up front.
   */
  private static final class CustomEventTargetInfo implements CalendarManager.TargetInfo {
    private final String fqidSpec;
    private final String viewStateSpec;
    private final String editOnSaveSpec;
    private final String copyOnSaveSpec;

    private CustomEventTargetInfo(String fqidSpec, String viewStateSpec, String editOnSaveSpec, String copyOnSaveSpec) {
      this.fqidSpec = fqidSpec;
      this.viewStateSpec = viewStateSpec;
      this.editOnSaveSpec = editOnSaveSpec;
      this.copyOnSaveSpec = copyOnSaveSpec;
    }

    @Override
    public final String getFqid() {
      return fqidSpec;
    }

    @Override
    public final ViewState getDestinationForOpen() {
      return ViewState.fromLocalUrl(viewStateSpec);
    }

    @Override
    public final OnSaveMode getOnSaveForEdit() {
      // A null, empty or whitespace-only spec means no on-save mode and yields null instead of
      // being parsed.
      if (editOnSaveSpec == null || editOnSaveSpec.trim().isEmpty()) {
        return null;
      } else {
        return OnSaveMode.fromString(editOnSaveSpec);
      }
    }

    @Override
    public final OnSaveMode getOnSaveForCopy() {
      if (copyOnSaveSpec == null || copyOnSaveSpec.trim().isEmpty()) {
        return null;
      } else {
        return OnSaveMode.fromString(copyOnSaveSpec);
      }
    }
  }

  /**
   * Reads the user id and browser id from the current root data on each call, so the router sees
   * values from the latest response.
   */
  private static final class DefaultMessageRouterParameters implements MessageRouter.Parameters {
    @Override
    public final int getCurrentUserId() {
      return getUser().getId();
    }

    @Override
    public final String getBrowserId() {
      return ViewEngine.getBrowserId();
    }
  }

  private static final class LogoutHandler implements ServerMessageHandler {
    @Override
    public final void onServerMessage(ServerMessageEvent event) {
      // A server message named "logout" sends the browser to the logout URL derived from the
      // current state.
      if ("logout".equals(event.getMessage().getName())) {
        redirect(ViewEngine.state.toLogout());
      }
    }
  }

  /**
   * Scheduled by addDeferredView, and skipped when a navigation has started since it was
   * scheduled.
   */
  private static final class DeferredViewProcessor implements ScheduledCommand {
    private final ViewRequest request;
    private final int currentSequence;

    private DeferredViewProcessor(ViewRequest request, int currentSequence) {
      this.request = request;
      this.currentSequence = currentSequence;
    }

    @Override
    public final void execute() {
      if (isCurrentNavigateSequenceNumber(currentSequence)) {
        processDeferredViews(request, currentSequence);
      }
    }
  }

  /**
   * Stays true until the first navigation or refresh response is applied. While it is true, user,
   * project and target-user change events are created even when nothing differs.
   */
  private static boolean isFirstView = true;
  /**
   * Replaced by applyRootData on each accepted response. It starts as an empty RootData so getters
   * have an object before the first response.
   */
  private static RootData rootData = new RootData();

  // root skin name; defaults to "proteus"
  public static String skinName; 

  // current state/view for history
  public static ViewState state = null;
  /**
   * Copy of the starting state. navigate_ uses it when a blank token arrives, for example when
   * history returns to the bare page URL.
   */
  private static ViewState initState = null;
  /**
   * applyEncodedFilter dereferences this, so it must be assigned before gwtapplyfilter is called.
   */
  public static NavigationFormEditor extSearchNavigationForm = null;

  /**
   * Set in init from the initializer, and used by renderView to find renderers by view name.
   */
  public static ViewRegistry views; // Registry of all our view renderers
  public static ViewComponents components;

  /**
   * Records URLs already loaded by loadScriptByUrl. Only the presence of a key matters; the stored
   * value is never read.
   */
  private static final HashMap<String, String> key2scriptLoaded = new HashMap<String, String>();

  // set up once a named user account is known
  public static MessageRouter router;

  /**
   * The three bars are created in setupStatusBars, for connection state, the refresh prompt and
   * general messages.
   */
  public static StatusBar connectionStatusBar;
  public static StatusBar refreshStatusBar;
  public static StatusBar messageStatusBar;

  /**
   * navigate_ increments this for each navigation or refresh. Requests, timers and deferred
   * batches capture it and compare it later to detect staleness.
   */
  private static int navigateSequenceNumber = 0;

  public static int getNavigateSequenceNumber() {
    return navigateSequenceNumber;
  }

  public final static boolean isCurrentNavigateSequenceNumber(final int number) {
    return number == navigateSequenceNumber;
  }

  /**
   * Installed by init as GWT's uncaught exception handler.
   */
  private final static TractionUncaughtExceptionHandler uncaughtExceptionHandler = new TractionUncaughtExceptionHandler();

  /**
   * Deferred views collected during the current render. navigate_ clears it, and
   * processDeferredViews clears it once it has taken the views.
   */
  private final static ArrayList<ViewData> deferredViews = new ArrayList<ViewData>();

  public static void addDeferredView(ViewRequest request, ViewData view) {
    GWT.log("Adding deferred view for id=" + view.getProperty("-id"));
    // Only the first view added to an empty list schedules a processor, so all views added in the
    // same pass go out together. The processor carries the sequence number current at scheduling.
    if (deferredViews.isEmpty()) {
      // if this is the first one, schedule the processing...
      Scheduler.get().scheduleDeferred(new DeferredViewProcessor(request, getNavigateSequenceNumber()));
    }
    deferredViews.add(view);
  }

  public final static boolean isTasksEnabled() {
    // Reads the "tasks" option and defaults to false when it is absent.
    return Options.get().getBoolean("tasks", false);
  }

  public static final boolean shouldOfferFeedbackDialogForUncaughtError() {
    return Options.get().getBoolean("uncaughtErrorFeedback", false);
  }

  public final static void fireClientMessageEvent(JavaScriptObject messageData) {
    // The router exists only after a named user account has been seen, so a page script that calls
    // gwtclientmessage earlier gets an IllegalStateException.
    if (router == null) {
      throw new IllegalStateException("MessageRouter not ready yet.");
    }

    Global.events.fireEvent(new ClientMessageEvent(Message.createFromNative(messageData)));
  }

  public static void showStatusMessage(final String message, final boolean autoHide) {
    messageStatusBar.showMessage(message, autoHide);
  }

  public static void showStatusMessage(final String message, final int autoHideAfterSeconds) {
    messageStatusBar.showMessage(message, autoHideAfterSeconds);
  }

  /**
   * Handles native dragstart events on elements carrying data attributes. The first non-blank
   * attribute, in the order data-userhandle, data-tractionid, data-text, data-copytext, decides
   * what goes onto the DataTransfer, and data-url overrides the link URL for the first three.
   */
  public static void onDragStart(final NativeEvent dragEvent, final Element element) {
    final String type = dragEvent.getType();
    // Other event types are rejected with a console warning, because the DataTransfer is prepared
    // only when a drag starts.
    if (!"dragstart".equalsIgnoreCase(type)) {
      GwtUtil.consoleWarn("Event " + type + " not 'dragstart'.");
      return;
    }

    final String customUrl = element.getAttribute("data-url");

    final String userHandle = element.getAttribute("data-userhandle");
    if (GwtUtil.isNotBlank(userHandle)) {
      transferUserHandleData(dragEvent.getDataTransfer(), userHandle, element.getAttribute("data-userid"),
          element.getAttribute("href"), customUrl);
      return;
    }

    final String tractionId = element.getAttribute("data-tractionid");
    if (GwtUtil.isNotBlank(tractionId)) {
      transferEntryInfoData(dragEvent.getDataTransfer(), tractionId, element.getAttribute("data-title"),
          element.getAttribute("href"), customUrl);
      return;
    }

    final String text = element.getAttribute("data-text");
    if (GwtUtil.isNotBlank(text)) {
      transferCustomTextData(dragEvent.getDataTransfer(), text, element.getInnerText(), element.getAttribute("href"),
          customUrl);
      return;
    }

    final String copyText = element.getAttribute("data-copytext");
    if (GwtUtil.isNotBlank(copyText)) {
      transferDefaultTextData(dragEvent.getDataTransfer(), copyText);
      return;
    }

    GwtUtil.consoleWarn("element " + element + " did not have any custom drag and drop attributes");
  }

  /**
   * Chooses the URL for text/uri-list. A non-blank custom URL wins. A blank, "#" or "javascript:"
   * link falls back to the context path plus the default, or to null when there is no default.
   * With base "/ctx", the link "#/entry/7" gives "/ctx/traction#/entry/7".
   */
  public static String getDragAndDropURL(String customUrl, String sourceLinkUrl, String defaultServerRelativeURL) {
    if (GwtUtil.isNotBlank(customUrl)) {
      return customUrl;
    }

    if (GwtUtil.isBlank(sourceLinkUrl) || sourceLinkUrl.equals("#") || sourceLinkUrl.startsWith("javascript:")) {
      if (GwtUtil.isBlank(defaultServerRelativeURL)) {
        return null;
      } else {
        return getBaseURL() + defaultServerRelativeURL;
      }
    }

    // App fragments are served under /traction, while absolute paths only need the context path
    // and full URLs pass through unchanged.
    if (sourceLinkUrl.startsWith("#/")) {
      return getBaseURL() + "/traction" + sourceLinkUrl;
    } else if (sourceLinkUrl.startsWith("/")) {
      return getBaseURL() + sourceLinkUrl;
    } else {
      return sourceLinkUrl;
    }
  }

  /**
   * Reads window.CONTEXT_PATH and uses "" when it is unset.
   */
  public static native String getBaseURL() /*-{
    return $wnd.CONTEXT_PATH || "";
  }-*/;

  public static void transferData(final DataTransfer data, final String customType, final String customValue,
      final String textValue, String url) {
    // Clears earlier data and marks the drop as a link. It then stores the custom MIME value, plus
    // the same plain text under both "text/plain" and "text".
    data.clearData();
    data.setDropEffect(DropEffect.LINK);

    data.setData(customType, customValue);

    data.setData("text/plain", textValue);

    data.setData("text", textValue);

    // The uri-list entry is written only for a non-empty URL, so drops with no usable link carry
    // text alone.
    if (url != null && !url.isEmpty()) {
      data.setData("text/uri-list", url);
    }
  }

  public static void transferCustomTextData(final DataTransfer data, final String customText,
      final String defaultText, final String sourceLinkUrl, final String customUrl) {
    // The null default means a URL is offered only when a link or custom URL exists.
    transferData(data, "x-traction/text", customText, defaultText, getDragAndDropURL(customUrl, sourceLinkUrl, null));
  }

  public static void transferEntryInfoData(final DataTransfer data, final String tractionIdSpec,
      final String title, final String sourceLinkUrl, final String customUrl) {
    String info;
    // The custom value is "spec:title" when a title is given; for example spec "x" and title
    // "Notes" give "x:Notes". The plain text is the spec alone.
    if (title != null && !title.isEmpty()) {
      info = tractionIdSpec + ":" + title;
    } else {
      info = tractionIdSpec;
    }

    transferData(data, "x-traction/entry-info", info, tractionIdSpec,
        getDragAndDropURL(customUrl, sourceLinkUrl, "/traction/permalink/" + tractionIdSpec));
  }

  public static void transferUserHandleData(final DataTransfer data, final String userHandle, final String userId,
      final String sourceLinkUrl, final String customUrl) {
    // Without a user id there is no default profile URL, so only the link or the custom URL can
    // supply one.
    transferData(data, "x-traction/user-handle", userHandle, userHandle,
        getDragAndDropURL(customUrl, sourceLinkUrl, GwtUtil.isBlank(userId) ? null : "/traction/profile/" + userId));
  }

  public static void transferDefaultTextData(final DataTransfer data, final String textValue) {
    // Plain text only: no custom type and no URL are written.
    data.clearData();
    data.setDropEffect(DropEffect.LINK);
    data.setData("text/plain", textValue);
    data.setData("text", textValue);
  }

  public static void init(Initializer initer) {    
    setupJavascript();
    TractionMessageBox.setupJavascript();

    Global.init();

    GWT.setUncaughtExceptionHandler(uncaughtExceptionHandler);
    Global.events.addHandler(ServerMessageEvent.getType(), new ConsoleLoggingServerMessageHandler());

    GwtUtil.setAlertMessageHandler(PREFERRED_ALERT_MESSAGE_HANDLER);

    // Forwarding and status bars are in place before the first view is loaded below, so the events
    // and messages from the first response reach them.
    setupProteusEventForwarding();
    setupStatusBars();

    // The registry is needed to build the components, and registerViews and setupComponents run
    // only after both exist.
    views = initer.getViewRegistry();
    components = initer.getViewComponents(views);
    initer.registerViews(views);
    initer.setupComponents(components);

    boolean isPost = false;
    ViewState st = null;

    // Skin name sent with deferred and SDL requests; it is "proteus" when no "skin" option is set.
    skinName = Options.get().getString("skin", "proteus");

    String initToken = History.getToken();
    // An empty fragment means the page was opened without a history token. A "post" option then
    // supplies the state directly; otherwise the "state" option or the initializer's default
    // becomes the token.
    if (initToken.length() == 0) {
      Options global = Options.get();

      if (global.containsKey("post")) {
        Options post = global.getOptions("post");
        st = ViewState.fromOptions(post);
        isPost = true;
      } else {
        initToken = Options.get().getString("state", initer.getDefaultViewState());
        if (initer.shouldAutoLoadInitialState()) {
          // The value-change handler is added only further down, so this token is loaded by
          // fireCurrentHistoryState below.
          History.newItem(initToken);
        }
      }
    }

    if (st == null) {
      st = ViewState.fromHistoryToken(initToken);
    }

    // initState is a copy because navigate_ later mutates state in place through update.
    initState = st.copy();
    state = st;

    // Every history change, including back and forward, becomes a navigation.
    History.addValueChangeHandler(new ValueChangeHandler<String>() {
      @Override
      public void onValueChange(ValueChangeEvent<String> event) {
        navigate(event);
      }
    });

    // A resize announces a DOM change, so layout-dependent listeners can recompute.
    Window.addResizeHandler(new ResizeHandler() {
      @Override
      public void onResize(ResizeEvent event) {
        fireDOMChange();
      }
    });

    if (initer.shouldAutoLoadInitialState()) {
      // A POST state is loaded with a plain get, which neither counts as a navigation nor touches
      // history. Otherwise firing the current history state runs the normal navigation path.
      if (isPost) {
        get(state, null);
      } else {
        History.fireCurrentHistoryState();
      }
    }

    GWT.log("-- ViewEngine initialized ------------------------------");
    Proteus.fireEvent(StandardEventType.READY);

    DateUtil.setupRelativeDateUpdater();

    setupLogoutListener();

    // rootData is still the initial object here, so a router is created now only if that user
    // already looks like a named account. Later responses reach ensureMessageRouter through
    // applyRootData.
    ensureMessageRouter(null, rootData.requestingUser.getUser());
  }

  /**
   * Hooks each static adapter onto the internal bus; without these calls, Proteus listeners
   * receive none of the forwarded events.
   */
  private static void setupProteusEventForwarding() {
    Global.events.addHandler(ServerMessageEvent.getType(), SERVER_MESSAGE_EVENT_ADAPTER);
    Global.events.addHandler(WebSocketStatusChangeEvent.getType(), WEBSOCKET_EVENT_ADAPTER);
    Global.events.addHandler(DOMChangeEvent.getType(), DOM_CHANGE_EVENT_ADAPTER);
    Global.events.addHandler(PublishedFieldValueChangeEvent.getType(), PUBLISHED_FIELD_VALUE_CHANGE_EVENT_ADAPTER);
    Global.events.addHandler(FeedItemExpansionStateChangeEvent.getType(), FEED_ITEM_EXPANSION_STATE_CHANGE_EVENT_ADAPTER);
  }

  /**
   * Creates three bars with distinct suffixes and adds them to the root panel. The shared
   * StatusBar handler sends refresh clicks to refresh and reconnect clicks to the router.
   */
  private static void setupStatusBars() {
    connectionStatusBar = new StatusBar("-connect");
    RootPanel.get().add(connectionStatusBar);

    refreshStatusBar = new StatusBar("-refresh");
    RootPanel.get().add(refreshStatusBar);

    messageStatusBar = new StatusBar("-msg");
    RootPanel.get().add(messageStatusBar);

    StatusBar.setHandler(new StatusBar.Handler() {
      @Override
      public void onRefreshClick() {
        refresh();
        refreshStatusBar.hide();
      }

      @Override
      public void onReconnectClick() {
        // No router exists before a named user is known, so a reconnect click does nothing then.
        if (router != null) {
          router.reconnect();
          connectionStatusBar.showReconnectingMessage();
        }
      }
    });
  }

  private static void setupLogoutListener() {
    Global.events.addHandler(ServerMessageEvent.getType(), new LogoutHandler());
  }

  /**
   * With a router running, it is shut down once the user is missing or not a named account, and
   * restarted when the user changes. Without a router, one is created only for a named account.
   * The status-bar listener is added together with the router, once.
   */
  private static void ensureMessageRouter(final User oldUser, final User newUser) {
    if (router != null) {
      if (newUser == null || !newUser.seemsToBeNamedAccount()) {
        GwtUtil.consoleInfo("Shutting down MessageRouter after user disappeared or changed to non-named account: "
            + oldUser + " => " + newUser);
        router.shutdown();
      } else if (!Objects.equals(oldUser, newUser)) {
        GwtUtil.consoleInfo("Restarting MessageRouter after user changed: " + oldUser + " => " + newUser);
        router.restart();
      }
    } else {
      if (newUser != null && newUser.seemsToBeNamedAccount()) {
        GwtUtil.consoleInfo("Creating MessageRouter for " + newUser);
        // The parameters read user and browser ids lazily, so the router tracks later root data
        // without being recreated.
        router = MessageRouter.createAndStart(new DefaultMessageRouterParameters());

      Global.events.addHandler(WebSocketStatusChangeEvent.getType(), new WebSocketStatusChangeHandler() {
        @Override
        public void onStatusChange(WebSocketStatusChangeEvent event) {
          // STARTUP and RECONNECT hide the bar, automatic reconnecting shows a message, and
          // delayed reconnecting offers the reconnect button. Any other status leaves the bar
          // unchanged.
          switch (event.getStatus()) {
          case STARTUP:
          case RECONNECT:
            connectionStatusBar.hide();
            break;
          case RECONNECTING_AUTO:
            connectionStatusBar.showReconnectingMessage();
            break;
          case RECONNECTING_DELAYED:
            connectionStatusBar.showReconnectButton();
            break;
          }
        }
      });
      }
    }
  }

  /**
   * Fills a registry with the standard renderers, keyed by the view names in responses. Names
   * registered as modules are resolved later, asynchronously, in renderView. AddMenu and
   * SecondMenu share one renderer type, and TopProjects and TopProjectsData share one instance.
   */
  public final static void registerViewsForProteus(ViewRegistry views) {
    // One ExtSearchModule instance serves three module names.
    ExtSearchModule extSearch = new ExtSearchModule();
    views.registerModule("SearchBox", extSearch);
    views.registerModule("Facets", extSearch);
    views.registerModule("SearchStrategy", extSearch);

    TestModule test = new TestModule();
    views.registerModule("test", test);

    // ----- top level / container types
    views.register("", new RootRenderer()); // match the root renderer to ""
    views.register("error", new ErrorRenderer());
    views.register("redirect", new RedirectRenderer());
    views.register("title", new TitleRenderer());
    views.register("HTML", new HTMLRenderer());
    views.register("ModifyHtml", new ModifyHtmlRenderer());
    // The bd and ft containers are each rendered by a DivRenderer given that name.
    views.register("bd", new DivRenderer("bd"));
    views.register("ft", new DivRenderer("ft"));

    views.register("update", new UpdateRenderer());

    views.register("javascript", new JavascriptRenderer());
    views.register("json", new JSONRenderer());
    views.register("JavaScriptFunctionCall", new JavaScriptFunctionCallRenderer());

    views.register("BodyColumn", new BodyColumnRenderer());
    views.register("BodyControls", new BodyControlsRenderer());
    views.register("PopupIcon", new PopupIconRenderer());
    views.register("PathControls", new PathControlsRenderer());
    views.register("BodyHeading", new BodyHeadingRenderer());
    views.register("SideColumn", new SideColumnRenderer());
    
    views.register("FileGrid", new FileGridRenderer());
    views.register("FileGrid2", new FileGridRenderer2());
    views.register("Uploads", new UploadsRenderer());
    views.register("RegisterLists", new RegisterListsRenderer());

    views.register("AddMenu", new AddMenuRenderer());
    views.register("SecondMenu", new AddMenuRenderer());
    views.register("FormMenu", new FormMenuRenderer());
    views.register("ActionMenu", new ActionMenuRenderer());
    views.register("EditMenu", new EditMenuRenderer());
    views.register("LinkMenu", new LinkMenuRenderer());
    
    views.register("FollowButton", new FollowButtonRenderer());

    views.register("BodyTabs", new BodyTabsRenderer());
    views.register("EntryTabs", new EntryTabsRenderer());
    views.register("EntryTab", new EntryTabRenderer());

    views.register("ShowMenu", new ShowMenuRenderer());
    views.register("FilterMenu", new FilterMenuRenderer());
    views.register("GenericMenu", new GenericMenuRenderer());
    views.register("InlineGenericMenu", new InlineGenericMenuRenderer());

    views.register("InlineComment", new InlineCommentRenderer());

    views.register("RelatedContent", new RelatedContentRenderer());

    // Side boxes get a localized title and a "sect-" string as their second argument.
    views.register("AuthorBox", new SideBoxRenderer(i18n.core.sidebox_author_title(), "sect-author"));
    views.register("ContactsBox", new SideBoxRenderer(i18n.core.sidebox_contacts_title(), "sect-contacts"));
    views.register("ContributorsBox", new SideBoxRenderer(i18n.core.sidebox_contributors_title(),
        "sect-contributors"));
    views.register("NamesBox", new SideBoxRenderer(i18n.core.sidebox_names_title(), "sect-names"));
    views.register("TipsBox", new SideBoxRenderer(i18n.core.sidebox_tips_title(), "sect-tips"));
    views.register("SideBox", new GenericSideBoxRenderer("Generic Box", "sect-generic"));
    views.register("FollowingBox", new FollowingBoxRenderer());
    views.register("FollowersBox", new FollowersBoxRenderer());
    views.register("BookmarksBox", new BookmarksBoxRenderer());

    views.register("ProjectSearchBox", new ProjectSearchRenderer());
    views.register("UserSearchBox", new UserSearchRenderer());
    views.register("Search", new SearchRenderer());
    views.register("BasicSearchBox", new BasicSearchBox.Renderer());

    views.register("Comment", new CommentRenderer());
    views.register("CommentArea", new CommentAreaRenderer());

    views.register("TagsBox", new LabelSelectorRenderer());
    views.register("DateSelector", new DateSelectorRenderer());
    views.register("DraftSelector", new DraftSelectorRenderer());

    views.register("Section", new SectionWithAddRenderer());
    views.register("ChunkNav", new ChunkNavigationRenderer());
    views.register("MailTo", new MailToRenderer());
    views.register("InactiveObject", new InactiveObjectRenderer());

    views.register("WatchBox", new WatchBoxRenderer());

    views.register("Form", new FormRenderer());
    views.register("HtmlForm", new HtmlFormRenderer());
    views.register("HtmlFormPlaceHolder", new TextAreaFormPlaceHolderRenderer());
    views.register("ShareForm", new ShareFormRenderer());

    views.register("BodyContents", new BodyContentsRenderer());
    views.register("Contents", new ContentsRenderer());

    views.register("TaskListControls", new TaskListControlsRenderer());

    views.register("Sparkline", new SparklineRenderer());

    views.register("Deferred", new DeferredRenderer());

    final TopProjectsRenderer tpr = new TopProjectsRenderer();
    views.register("TopProjects", tpr);
    views.register("TopProjectsData", tpr);

    views.register("LiveBlog", new LiveBlogRenderer());

    views.register("TypeFilterBox", new TypeFilterBoxRenderer());

    views.register("CalendarControls", new CalendarControlsRenderer());

    views.register("DataTable", new DataTableRenderer());
    views.register("Chart", new ChartRenderer());
    views.register("Billboard", new BillboardRenderer());
  }

  /**
   * Raises DOMChangeEvent on the internal bus; the adapter that init registers forwards it to
   * Proteus.
   */
  public static final void fireDOMChange() {
    Global.events.fireEvent(new DOMChangeEvent());
  }

  /**
   * Render data (possibly with data provided by request) to a container widget
   * 
   * @param request
   *          the ViewRequest that produced the data being rendered
   * @param data
   *          the ViewData to render
   * @param container
   *          the Panel into which the output should be rendered
   * @param callback
   *          an optional handler to invoke when the rendering is complete;
   *          null, if no callback is necessary.
   */
  public final static void renderView(final ViewRequest request, final ViewData data, final Panel container,
      final RenderCompleteCallback callback) {
    // Null data still completes with a null view and widget, so callbacks such as
    // DefaultSuccessfulRequestRenderCallback still hide the loading indicator.
    if (data == null) {
      if (callback != null) {
        callback.onRenderComplete(null, null);
      }

      return;
    }

    // A direct registration wins. Otherwise a module registered under the name supplies the
    // renderer asynchronously, and rendering continues in its callback.
    ViewRenderer<?> renderer = views.get(data.getName());
    if (renderer == null) {
      ViewModule module = views.getModule(data.getName());
      if (module != null) {
        module.getRenderer(data.getName(), views, new RenderReadyCallback() {
          @Override
          public void onRenderReady(ViewRenderer<?> renderer) {
            doRenderView(renderer, request, data, container, callback);
          }
        });
      }
    } else {
      doRenderView(renderer, request, data, container, callback);
    }
  }

  private static final int getRequestingUserId() {
    final User user = getUser();
    // Returns -1 when no requesting user is known.
    if (user == null) {
      return -1;
    } else {
      return user.getId();
    }
  }

  private static final UserChangeEvent getUserChangeEvent(RootData newRootData) {
    // On the first view an event is always created, so listeners receive the initial user. After
    // that, an event is created only when the requesting user differs.
    if (!isFirstView && Objects.equals(rootData.requestingUser, newRootData.requestingUser)) {
      return null;
    }

    return UserChangeEvent.createInstance(newRootData);
  }

  private static final ProjectChangeEvent getProjectChangeEvent(RootData newRootData) {
    // After the first view, the comparison is delegated to
    // RootData.TargetProjects.haveSameTargetAndPermissions, and null means no change.
    if (!isFirstView
        && RootData.TargetProjects.haveSameTargetAndPermissions(rootData.targetProjects, newRootData.targetProjects)) {
      return null;
    }

    return ProjectChangeEvent.createInstance(newRootData);
  }

  private static final TargetUserChangeEvent getTargetUserChangeEvent(RootData newRootData) {
    if (!isFirstView && Objects.equals(rootData.targetUser, newRootData.targetUser)) {
      return null;
    }

    return TargetUserChangeEvent.createInstance(newRootData);
  }

  private static final SingleSignOnStatusChangeEvent getSingleSignOnStatusChangeEvent(RootData newRootData) {
    // Unlike the three checks above, this ignores isFirstView and yields an event only when the
    // flag differs from the current root data.
    if (rootData.singleSignOn != newRootData.singleSignOn) {
      return new SingleSignOnStatusChangeEvent(newRootData.singleSignOn);
    } else {
      return null;
    }
  }

  private final static void doRenderView(final ViewRenderer<?> renderer, final ViewRequest request,
      final ViewData data, final Panel container, final RenderCompleteCallback callback) {
    Widget ret;

    // A renderer exception goes to the feedback dialog and is replaced by an HTML-comment warning
    // widget, so the completion callback still runs.
    try {
      if (renderer != null) {
        ret = renderer.render(request, data, container);
      } else {
        ret = getErrorWidget("No renderer for ViewData named '" + data.getName() + "'");
      }
    } catch (Exception e) {
      SubmitFeedbackDialog.handle(e);
      ret = getWarningWidget(e.toString());
    }

    if (callback != null) {
      callback.onRenderComplete(data, ret);
    }
  }

  public final static void getSdlOutput(String sdltemplate, HashMap<String, String> variables,
      AsyncCallback<String> callback) {
    SdkServiceAsync sdk = ServiceFactory.getSdkService();
    // The template is evaluated by the SDK service with the current state and skin, and the
    // callback receives text output.
    sdk.evalSdlTemplate(sdltemplate, variables, state, skinName, callback);
  }
  
  public final static void getSdlData(String sdltemplate, HashMap<String, String> variables,
      AsyncLoadingCallback<ViewData> callback) {
    ViewServiceAsync view = ViewServiceFactory.getViewService();
    // The same evaluation done through the view service, returning view data instead of text.
    view.evalSdlTemplate(sdltemplate, variables, state, skinName, callback);
  }

  public final static Widget getErrorWidget(String error) {
    return new com.google.gwt.user.client.ui.HTMLPanel("<b style=\"color: #a00\">" + error + "</b>");
  }

  public final static Widget getWarningWidget(String warning) {
    // Wrapping the text in an HTML comment keeps the warning in the page source without showing
    // it.
    return new com.google.gwt.user.client.ui.HTMLPanel("<!-- WARNING: " + warning + " -->");
  }

  public final static void displayError(String error, Panel container) {
    container.add(getErrorWidget(error));
  }

  public final static void displayWarning(String warning, Panel container) {
    container.add(getWarningWidget(warning));
  }

  public final static void makeSearchOrRapidSelectorRequest(final String searchOrRsExpression) {
    makeSearchOrRapidSelectorRequest(null, searchOrRsExpression);
  }

  public final static void makeSearchOrRapidSelectorRequest(final String proj, final String searchOrRsExpression) {
    // Works on a copy, so the current state is left untouched. A null proj sets "projects_all" to
    // "true", and the "searchform" option, default "search", names the form. The request is a
    // plain get, so history and the sequence number are unchanged.
    ViewState copy = state.copy();

    copy.setParameter("proj", proj);
    copy.setParameter("projects_all", proj != null ? "false" : "true");
    copy.setParameter("content_value", searchOrRsExpression);
    copy.setParameter("form", Options.get().getString("searchform", "search"));

    get(copy, null);
  }

  public final static void redirect(String url) {
    redirect(url, false);
  }

  public final static void replace(ViewState state) {
    redirect(state.toString(), true);
  }

  public final static void redirect(String url, boolean forceReplace) {
    final int hashSlash = url.indexOf("#/");
    if (hashSlash != -1) {
      // For a hash URL with no "rs" parameter and no forced replace, only the part after '#' is
      // used as an in-app token; for example "/app#/x" navigates to "/x".
      if (state.getParameter("rs") == null && !forceReplace) {
        final String token = url.substring(hashSlash + 1);
        navigate(token);
      } else {
        // A URL that is only a fragment gets the current page address, with its own fragment
        // removed, prepended so Location.replace receives a full URL.
        if (hashSlash == 0) {
          String href = Location.getHref();
          final int hash = href.indexOf('#');
          if (hash != -1) {
            href = href.substring(0, hash);
          }

          url = href + url;
        }

        Location.replace(url);
      }

      return;
    }

    // A URL with a query gets the current state appended as h_referer, unless one is already
    // present. A URL without "?" is left unchanged.
    if (url.contains("?") && !url.contains("&h_referer=")) {
      url += "&h_referer=" + ViewState.encode(state.toString());
    }

    // While "rs" is set, replace leaves no history entry for the current page; otherwise assign
    // adds one.
    if (state.getParameter("rs") != null) {
      Location.replace(url);
    } else {
      Location.assign(url);
    }
  }

  public final static void refresh() {
    refresh(null, true);
  }

  public final static void refresh(ViewCallback callback, boolean scrollToTop) {
    // Reloads the current token as a navigation marked as a refresh. It advances the sequence and
    // clears deferred views, but skips the anchor scroll.
    navigate_(state.toHistoryToken(), callback, scrollToTop, true);
  }

  public final static void navigate(ViewState newstate) {
    String token = newstate.toHistoryToken();
    // Passing false records the token without firing the value-change handler, so navigate_ loads
    // it exactly once.
    History.newItem(token, false);
    navigate_(token);
  }

  public final static void navigateWithoutHistory(ViewState newState) {
    // Replaces the state object and sends a navigation request without touching history, the
    // sequence counter or the deferred list.
    state = newState;
    get(newState, null, true, true);
  }

  public final static void navigate(String token) {
    History.newItem(token, false);
    navigate_(token);
  }

  public final static void navigate(ValueChangeEvent<String> event) {
    // Reached from the history handler, where the token is already in history.
    navigate_(event.getValue());
  }

  private final static void navigate_(String token) {
    navigate_(token, null);
  }

  private final static void navigate_(String token, ViewCallback callback) {
    navigate_(token, callback, true);
  }

  private final static void navigate_(String token, ViewCallback callback, boolean scrollToTop) {
    navigate_(token, callback, scrollToTop, false);
  }

  private final static void navigate_(String token, ViewCallback callback, boolean scrollToTop, boolean isRefresh) {
    // A blank token falls back to the initial state, so going back to the bare page reloads the
    // start view.
    if (GwtUtil.isBlank(token)) {
      token = initState.toHistoryToken();
    }

    // Advancing the counter marks every outstanding request, timer and deferred batch as stale.
    navigateSequenceNumber++;

    deferredViews.clear();

    // The shared state is updated in place before the header is refreshed and the view is
    // requested, so both see the new token.
    state.update(token);
    components.updateHeader(state);

    get(state, callback, scrollToTop, true, isRefresh);
  }

  public final static void get(String token, ViewCallback callback) {
    get(ViewState.fromHistoryToken(token), callback);
  }

  public final static void get(ViewState state, ViewCallback callback) {
    get(state, callback, false);
  }

  public final static void get(ViewState state, ViewCallback callback, boolean scrollToTop) {
    get(state, callback, scrollToTop, false);
  }

  private final static void get(ViewState state, ViewCallback callback, boolean scrollToTop, boolean isNavigate) {
    get(state, callback, scrollToTop, isNavigate, false);
  }

  private final static void get(ViewState state, ViewCallback callback, boolean scrollToTop, boolean isNavigate,
      boolean isRefresh) {
    // The counter value captured now is compared by LocalGetCallback when the response arrives.
    final int currentSequence = getNavigateSequenceNumber();
    final ViewRequest request = new ViewRequest(state, isNavigate, isRefresh, currentSequence);
    // Only navigations fire NavigationStartEvent and Proteus LOADING, while every request from
    // here shows the loading indicator.
    if (isNavigate) {
      Global.events.fireEvent(new NavigationStartEvent(state));
    }

    components.showLoading();
    if (isNavigate) {
      Proteus.fireEvent(StandardEventType.LOADING);
    }

    ViewServiceFactory.getViewService().get(request, new LocalGetCallback(callback, scrollToTop, request));
  }

  public final static void scrollToAnchor(final ViewState newState) {
    String anchor = newState.getAnchor();
    // Without an anchor nothing is scheduled. Otherwise the lookup is deferred until the current
    // script finishes.
    if (anchor == null || anchor.isEmpty()) {
      GWT.log("Warning: no target anchor provided to ViewEngine.scrollToAnchor.");
      return;
    }

    Scheduler.get().scheduleDeferred(new AnchorNavigationCommand(anchor));
  }

  public final static String findEntryIdsForPageAction() {
    // Entry regions ('e') take priority, and feed regions ('f') are used only when entry regions
    // yield no IDs. The result is a comma-separated list, possibly empty.
    String entryRegionIds = findEntryIdsInRegions('e');
    if (entryRegionIds.length() > 0) {
      return entryRegionIds;
    }

    String feedRegionIds = findEntryIdsInRegions('f');
    GWT.log("showMenu found ENTRY region IDs: " + entryRegionIds + ", FEED region IDs: " + feedRegionIds);

    // entryRegionIds is empty at this point, so the result equals feedRegionIds.
    return addStringListItem(entryRegionIds, feedRegionIds);
  }

  public final static String findEntryIdsInRegions(char regionType) {
    String ids = "";

    // Scans regions of the given type under #body. Regions without an ID spec, or with the
    // "quoted" property equal to "1", are skipped.
    GQuery entries = Region.findRegions(regionType, Document.get().getElementById("body"));

    for (Element element : entries.elements()) {
      Region rg = Region.create(element);
      if (rg != null) {
        String tractionIdSpec = rg.getTractionIdSpec();
        if (tractionIdSpec != null && !"1".equals(rg.getProperty("quoted"))) {
          ids = addStringListItem(ids, tractionIdSpec);
        }
      }
    }

    return ids;
  }

  /**
   * Adds a comma only when the list already has content: ("", "a") gives "a", and ("a", "b") gives
   * "a,b".
   */
  private final static String addStringListItem(String list, final String newListItems) {
    if (list.length() > 0) {
      return list + "," + newListItems;
    } else {
      return newListItems;
    }
  }

  public final static void batch(ArrayList<ViewState> states, ViewCallback callback) {
    batch(states, callback, false);
  }

  public final static void batch(List<ViewState> states, ViewCallback callback, boolean scrollToTop) {
    // Each state becomes a request from createInstanceForOtherRequest, and all are sent in one
    // call. Response handling is in LocalBatchCallback.
    ArrayList<ViewRequest> requests = new ArrayList<ViewRequest>(states.size());
    for (ViewState state : states) {
      requests.add(ViewRequest.createInstanceForOtherRequest(state));
    }

    ViewServiceFactory.getViewService().batch(requests, new LocalBatchCallback(callback, scrollToTop, requests));
  }

  private final static boolean callbackRequiresDefault(final ViewData view, final ViewRequest request,
      final ViewCallback callback) {
    // Default handling applies when there is no callback or when beforeRender returns true.
    return callback == null || callback.beforeRender(request, view);
  }

  private static final void defaultOnSuccessfulRequest(ViewData view, ViewRequest request, final ViewCallback callback) {
    Panel ft = RootPanel.get("ft");
    // Clearing the footer removes any failure text left there by defaultOnFailedRequest before the
    // new view is rendered into bd.
    ft.clear();

    Panel bd = RootPanel.get("bd");
    renderView(request, view, bd, new DefaultSuccessfulRequestRenderCallback(request, callback, bd));
  }

  private static final void defaultOnFailedRequest(ViewRequest request, final ViewCallback callback, Throwable t) {
    // A callback's onFailure returning true requests default handling. A redirect carried by a
    // GwtTractionException wins, then the exception handlers run, and anything left over is shown
    // as escaped text in the footer.
    if (callback == null || callback.onFailure(request, t)) {
      if (t instanceof GwtTractionException) {
        GwtTractionException g = (GwtTractionException) t;

        String url = g.getRedirect();
        if (url != null) {
          ViewEngine.redirect(url);
          return;
        }

        AsyncSuccessCallback.defaultHandleGwtTractionException(g);
        return;
      }

      if (AsyncSuccessCallback.defaultHandleStandardGwtException(t)) {
        return;
      }

      Panel ft = RootPanel.get("ft");
      ft.add(new HTMLPanel(SafeHtmlUtils.htmlEscape(t.toString())));
    }
  }

  private static final void onNavigationComplete() {
    // Drops cached context-menu data so menus on the new page are not built from the previous one.
    ItemHover.clearCachedContextMenuData();
  }

  /**
   * Sets the element's disabled property to false, adds the "disabled" class, and reloads the
   * current view.
   */
  public static void gwtrefresh(Element e) {
    e.setPropertyBoolean("disabled", false);
    e.addClassName("disabled");
    refresh();
  }

  /**
   * Exposes entry points to page scripts as window functions, with $entry routing their exceptions
   * to GWT's uncaught handler. Each JSNI signature must match its Java method's parameter types
   * exactly, so changing a parameter list breaks the binding.
   */
  private native static void setupJavascript() /*-{
		$wnd.gwtnavigate = $entry(@com.bralatix.gwt.view.client.ViewEngine::navigateFromJS(Ljava/lang/String;Z));
		$wnd.gwtrefresh = $entry(@com.bralatix.gwt.view.client.ViewEngine::refreshFromJS(Lcom/google/gwt/core/client/JsArray;Z));
		$wnd.gwtbasicget = $entry(@com.bralatix.gwt.view.client.ViewEngine::getFromJS(Ljava/lang/String;));
		$wnd.gwtclientmessage = $entry(@com.bralatix.gwt.view.client.ViewEngine::fireClientMessageEvent(Lcom/google/gwt/core/client/JavaScriptObject;));
		$wnd.gwtgetuser = $entry(@com.bralatix.gwt.view.client.ViewEngine::getUser());
		$wnd.gwtgettargetuser = $entry(@com.bralatix.gwt.view.client.ViewEngine::getTargetUser());
		$wnd.gwtgetbrowserid = $entry(@com.bralatix.gwt.view.client.ViewEngine::getBrowserId());
		$wnd.gwtgetprojects = $entry(@com.bralatix.gwt.view.client.ViewEngine::getProjects());
		$wnd.gwtwatchlists = $entry(@com.bralatix.gwt.view.client.ViewEngine::watchLists(Ljava/lang/String;));
		$wnd.gwtunwatchlists = $entry(@com.bralatix.gwt.view.client.ViewEngine::unwatchLists(Ljava/lang/String;));
		$wnd.gwtsetwatchedlists = $entry(@com.bralatix.gwt.view.client.ViewEngine::setWatchedLists(Ljava/lang/String;));
		$wnd.gwtgeturlparam = $entry(@com.bralatix.gwt.view.client.ViewEngine::_get_url_param(Ljava/lang/String;Ljava/lang/String;));
		$wnd.gwtfindsimilar = $entry(@com.bralatix.gwt.view.client.ViewEngine::findsimilar_extsearch(Ljava/lang/String;));
		$wnd.gwtupdateprofilepictures = $entry(@com.bralatix.gwt.view.client.ViewEngine::updateProfilePictures(Ljava/lang/String;III));
		$wnd.gwtopengwteditform = $entry(@com.bralatix.gwt.view.client.ViewEngine::openGwtEditForm(Ljava/lang/String;));
		// various and sundry
		$wnd.gwtget_entry_ids = $entry(@com.bralatix.gwt.view.client.ViewEngine::getAllPageEntryIds());
		$wnd.gwtapplyfilter = $entry(@com.bralatix.gwt.view.client.ViewEngine::applyEncodedFilter(Ljava/lang/String;));
		$wnd.gwtrungwtaction = $entry(@com.bralatix.gwt.view.client.ViewEngine::runGwtAction(Ljava/lang/String;));
    // routines for get common custom labels' as well as global labels' actions
    $wnd.gwtcustomaction = $entry(@com.bralatix.gwt.view.client.ViewEngine::processCustomLabelAction(Ljava/lang/String;Ljava/lang/String;Lcom/google/gwt/core/client/JavaScriptObject;));
    // form state and data access
    $wnd.gwtgetformstate = $entry(@com.bralatix.gwt.view.client.ViewEngine::getFormState(Ljava/lang/String;));
		$wnd.gwtgetformdata = $entry(@com.bralatix.gwt.view.client.ViewEngine::getFormData(Ljava/lang/String;));
		$wnd.gwtcolorpalette = $entry(@com.bralatix.gwt.view.client.ViewEngine::getColorPalette(Ljava/lang/String;I));
		// calendar specific
		$wnd.gwtshoweventdetails = $entry(@com.bralatix.gwt.view.client.ViewEngine::showEventDetails(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;));
		$wnd.gwtmoveevent = $entry(@com.bralatix.gwt.view.client.ViewEngine::moveEvent(Ljava/lang/String;Ljava/lang/String;Lcom/google/gwt/core/client/JavaScriptObject;));
		$wnd.gwtchangeeventend = $entry(@com.bralatix.gwt.view.client.ViewEngine::changeEventEnd(Ljava/lang/String;Ljava/lang/String;Lcom/google/gwt/core/client/JavaScriptObject;));
		$wnd.gwtseteventproperties = $entry(@com.bralatix.gwt.view.client.ViewEngine::setEventProperties(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZLcom/google/gwt/core/client/JavaScriptObject;));
		// form building and task dates
		$wnd.gwtgetformbuildingstage = $entry(@com.bralatix.gwt.view.client.ViewEngine::getFormBuildingStage(Ljava/lang/String;));
		$wnd.gwtchangestart = $entry(@com.bralatix.gwt.view.client.ViewEngine::changeStart(Ljava/lang/String;Ljava/lang/String;Lcom/google/gwt/core/client/JavaScriptObject;));
		$wnd.gwtchangedue = $entry(@com.bralatix.gwt.view.client.ViewEngine::changeDue(Ljava/lang/String;Ljava/lang/String;Lcom/google/gwt/core/client/JavaScriptObject;));
		$wnd.gwtsettaskproperties = $entry(@com.bralatix.gwt.view.client.ViewEngine::setTaskProperties(Ljava/lang/String;Ljava/lang/String;ZLjava/lang/String;ZLcom/google/gwt/core/client/JavaScriptObject;));
    // data access utilities
    $wnd.gwtparsejson = $entry(@com.bralatix.gwt.view.client.ViewEngine::parseStrictJSON(Ljava/lang/String;));
	}-*/;

  private static final void watchLists(String listContextEncodings) {
    // List-watching calls from page scripts are passed straight to the components' list manager.
    components.getListManager().watchLists(listContextEncodings);
  }

  private static final void unwatchLists(String listContextEncodings) {
    components.getListManager().unwatchLists(listContextEncodings);
  }

  private static final void setWatchedLists(String listContextEncodings) {
    components.getListManager().setWatchedLists(listContextEncodings);
  }

  public final static String getStateParameter(final String name) {
    return state.getParameter(name);
  }

  public final static String getCurrentUrl() {
    return state.toString();
  }

  public final static void applyEncodedFilter(String filter) {
    extSearchNavigationForm.applyEncodedFilter(filter);
  }

  private final static void navigateFromJS(String historyToken, boolean skipHistory) {
    // ensureHistoryToken normalises the token first. With skipHistory the view loads without a new
    // history entry.
    historyToken = ViewState.ensureHistoryToken(historyToken);
    if (skipHistory) {
      navigate_(historyToken);
    } else {
      navigate(historyToken);
    }
  }

  private final static void refreshFromJS(JsArray<JavaScriptObject> callbacks, boolean scrollToTop) {
    // A null argument refreshes with default handling; otherwise NativeViewCallback wraps the
    // script's functions.
    if (callbacks == null) {
      refresh(null, scrollToTop);
    } else {
      refresh(new NativeViewCallback(callbacks), scrollToTop);
    }
  }

  private final static void getFromJS(String stateToken) {
    // A plain get, not a navigation, so the counter and history are unchanged.
    stateToken = ViewState.ensureHistoryToken(stateToken);
    get(stateToken, null);
  }

  public final static JavaScriptObject parseStrictJSON(final String json) {
    final JSONValue value = GwtUtil.parseJsonStrict(json);

    // Only objects and arrays are returned; other valid JSON values give null.
    final JSONObject object = value.isObject();
    if (object != null) {
      return object.getJavaScriptObject();
    }

    final JSONArray array = value.isArray();
    if (array != null) {
      return array.getJavaScriptObject();
    }

    return null;
  }

  public static boolean runGwtAction(final String regionToken) {
    final RegionData asRegionData = RegionData.parse(regionToken);
    // Only action-region tokens (type 'a') are run. Other types are logged and return false to the
    // script.
    if (asRegionData.getType() != 'a') {
      GwtUtil.consoleWarn("Cannot run GWT action -- region type was " + asRegionData.getType() + " (full token: "
          + asRegionData + ")");
      return false;
    }

    final ActionRegion region = new ActionRegion(asRegionData);
    components.getActionManager().invokeAction(region);
    return true;
  }

  private static void processCustomLabelAction(final String actionId, final String tractionIdSpec,
      final JavaScriptObject customCallback) {
    // Default loading behaviour runs first, then the page-script function receives the success or
    // failure.
    AsyncCallback<Void> callback = AsyncLoadingCallback.simpleDefault().andThen(
        NativeAsyncSuccessFailureCallbackAdapter.forFunction(customCallback));
    ViewServiceFactory.getEditService().processCustomLabelAction(actionId, tractionIdSpec, callback);
  }

  private final static JavaScriptObject getFormState(String formId) {
    // Form access through window functions requires secure mode; otherwise
    // checkSecureOperationsAllowedX throws. An unknown form id yields null.
    checkSecureOperationsAllowedX();

    Form form = FormRegistry.getForm(formId);

    if (form == null) {
      GWT.log("No form state for " + formId + "?");

      return null;
    } else {
      return form.getStateAsJavaScriptObject();
    }
  }

  private final static JavaScriptObject getFormData(String formId) {
    checkSecureOperationsAllowedX();

    Form form = FormRegistry.getForm(formId);

    if (form == null) {
      GWT.log("No form state for " + formId + "?");

      return null;
    } else {
      return form.getFormDataAsJavaScriptObject();
    }
  }

  private final static JavaScriptObject getColorPalette(String color, int count) {
    // Returns count hex strings from RgbaColor.getPaletteVaryLightness for the given color.
    JsArrayString array = (JsArrayString) JavaScriptObject.createArray().cast();

    RgbaColor rgb = RgbaColor.from(color);
    RgbaColor[] colors = rgb.getPaletteVaryLightness(count);

    for (RgbaColor c : colors) {
      array.push(c.toHex());
    }

    return array;
  }

  private final static void moveEvent(String fqidSpec, String startTimeInMilliseconds, JavaScriptObject customCallback) {
    // Times arrive from page scripts as millisecond strings and are forwarded unparsed, together
    // with the fixed true flag.
    AsyncCallback<ViewData> callback = AsyncLoadingCallback.simpleDefault().andThen(
        NativeAsyncSuccessFailureCallbackAdapter.forFunction(customCallback));
    ViewServiceFactory.getEditService().moveEvent(fqidSpec, startTimeInMilliseconds, true, callback);
  }

  private final static void setEventProperties(final String fqidSpec, final String startTimeInMilliseconds,
      final String endTimeInMilliseconds, final boolean allDay, final JavaScriptObject customCallback) {
    AsyncCallback<ViewData> callback = AsyncLoadingCallback.simpleDefault().andThen(
        NativeAsyncSuccessFailureCallbackAdapter.forFunction(customCallback));
    ViewServiceFactory.getEditService().setEventProperties(fqidSpec, startTimeInMilliseconds, endTimeInMilliseconds,
        allDay, callback);
  }

  private final static void changeEventEnd(String fqidSpec, String endTimeInMilliseconds,
      JavaScriptObject customCallback) {
    AsyncCallback<ViewData> callback = AsyncLoadingCallback.simpleDefault().andThen(
        NativeAsyncSuccessFailureCallbackAdapter.forFunction(customCallback));
    ViewServiceFactory.getEditService().changeEventEnd(fqidSpec, endTimeInMilliseconds, true, callback);
  }

  private final static void changeStart(String fqidSpec, String newStartDateInMillisecondsSpec,
      JavaScriptObject customCallback) {
    AsyncCallback<ViewData> callback = AsyncLoadingCallback.simpleDefault().andThen(
        NativeAsyncSuccessFailureCallbackAdapter.forFunction(customCallback));
    ViewServiceFactory.getEditService().changeStart(fqidSpec, newStartDateInMillisecondsSpec, true,
        callback);
  }

  private final static void changeDue(String fqidSpec, String newDueDateInMillisecondsSpec,
      JavaScriptObject customCallback) {
    AsyncCallback<ViewData> callback = AsyncLoadingCallback.simpleDefault().andThen(
        NativeAsyncSuccessFailureCallbackAdapter.forFunction(customCallback));
    ViewServiceFactory.getEditService().changeDue(fqidSpec, newDueDateInMillisecondsSpec, true, callback);
  }

  private final static void setTaskProperties(final String fqidSpec, final String newStartDateInMillisecondsSpec,
      final boolean startAllDay, final String newDueDateInMillisecondsSpec, final boolean dueAllDay,
      final JavaScriptObject customCallback) {
    AsyncCallback<ViewData> callback = AsyncLoadingCallback.simpleDefault().andThen(
        NativeAsyncSuccessFailureCallbackAdapter.forFunction(customCallback));
    ViewServiceFactory.getEditService().setTaskProperties(fqidSpec, newStartDateInMillisecondsSpec, startAllDay,
        newDueDateInMillisecondsSpec, dueAllDay, callback);
  }

  private final static void showEventDetails(final String fqidSpec, final String viewStateSpec,
      final String editOnSaveSpec, final String copyOnSaveSpec) {
    // Wraps the raw strings so the calendar manager can ask for the id, the destination and the
    // on-save modes.
    components.getCalendarManager().showEventDetails(new CustomEventTargetInfo(fqidSpec, viewStateSpec, editOnSaveSpec, copyOnSaveSpec));
  }

  private final static String getFormBuildingStage(String formId) {
    // Shares the secure-mode gate and null-on-unknown-form rule with getFormState.
    checkSecureOperationsAllowedX();

    Form form = FormRegistry.getForm(formId);

    if (form == null) {
      GWT.log("No form state for " + formId + "?");

      return null;
    } else {
      return form.getCommon().getStage();
    }
  }

  /**
   * Kept apart from setupJavascript, so the host decides whether entry-manager functions are
   * exposed.
   */
  public native static void setupEntryManagerJavascript() /*-{
		$wnd.gwtremoveentry = $entry(@com.bralatix.gwt.traction.client.controls.EntryManager::removeEntryFromPage(Ljava/lang/String;));
		$wnd.gwtupdateentry = $entry(@com.bralatix.gwt.traction.client.controls.EntryManager::updateEntryOnPage(Ljava/lang/String;Ljava/lang/String;));
	}-*/;

  public native static void setupProfilePictureManagerJavascript() /*-{
	}-*/;

  // exposes openGwtEditForm to page scripts
  public native static void setupOpenGwtEditFormJavascript() /*-{
		$wnd.opengwteditform = $entry(@com.bralatix.gwt.view.client.ViewEngine::openGwtEditForm(Ljava/lang/String;));
	}-*/;

  public final static void showLoading() {
    components.showLoading();
  }

  public final static void showLoadingSlow() {
    components.showLoadingSlow();
  }

  public final static void hideLoading() {
    components.hideLoading();
  }

  public final static String _get_url_param(String name, String def) {
    // Backs gwtgeturlparam and returns def when the current state lacks the parameter.
    String val = state.getParameter(name);
    return val != null ? val : def;
  }

  public final static void findsimilar_extsearch(String morelikethisquery) {
    SearchBox.findSimilar(Options.get().getString("extSearchViewType"), morelikethisquery);
  }

  private final static void updatePageWithNewlyPostedEntry(final FormElement fm, final String newIdSpec,
      final String newEntryUrl, final boolean isUpdate, final boolean isComment, final boolean refreshOpener) {
    components.getEntryManager().updatePageWithNewlyPostedEntry(fm, newIdSpec, newEntryUrl, isUpdate, isComment,
        refreshOpener);
  }

  /**
   * Only an image with id "profile-picture-" plus the user id gets a new src; if there is no such
   * element, nothing changes.
   */
  private final static void updateProfilePictures(String newPictureUrl, int width, int height, int userId) {
    // For updating "your profile picture" box
    final Element profileBannerElm = Document.get().getElementById("profile-picture-" + userId);

    if (profileBannerElm != null) {
      final ImageElement profileBannerImg = ImageElement.as(profileBannerElm);
      profileBannerImg.setSrc(newPictureUrl);
    }
  }

  public final static boolean openGwtEditForm(String formPropsSpec) {
    HashMap<String, String> props = new HashMap<String, String>();

    // The spec's type becomes "form", and every parameter is then copied over it, so a parameter
    // named "form" wins. It returns true for script callers.
    ViewState formProps = ViewState.fromUrl(formPropsSpec);
    props.put("form", formProps.getType());
    props.putAll(formProps.getParameterMap());

    FormDialog.createFormDialog(props).render();

    return true;
  }

  public final static String getAllPageEntryIds() {
    return findEntryIdsForPageAction();
  }

  public static ProjectField getFixedProjectField() {
    return new FixedProjectField() {
      // The project is read at call time, so the field follows later root data.
      public Project getProject() {
        return ViewEngine.getProject();
      }
    };
  }

  public static final void setRootState(final ViewRequest request, final ViewData rootViewData) {
    final RootData newRootData = rootViewData.getRootData();

    // A response without root data is logged as an error and ignored, leaving the previous root
    // data in place.
    if (newRootData == null) {
      GwtUtil
          .logError(
              new IllegalArgumentException(),
              "The root data was missing on this response. This likely means that the server sent an invalid response.");
      return;
    } else {
      applyRootData(request, newRootData);
    }
  }

  private final static void applyRootData(final ViewRequest request, final RootData newRootData) {
    // A missing requesting user is treated the same way: logged, with the old root data kept.
    if (newRootData.requestingUser == null) {
      GwtUtil
          .logError(
              new IllegalArgumentException(),
              "The requesting user was not set on the root data. This likely means that the server sent an invalid response.");
      return;
    }

    // Navigations, refreshes, or having no known user count as normal. Other responses keep target
    // projects, target user, volume index and draft preview from the previous root data.
    final boolean wasNormalRequest = request.isRefresh() || request.isNavigate()
        || rootData.requestingUser.getUser() == null;

    // Events are computed before rootData is replaced, because each one compares the old root data
    // with the new.
    final UserChangeEvent userChange = getUserChangeEvent(newRootData);
    final ProjectChangeEvent projectChange = getProjectChangeEvent(newRootData);
    final TargetUserChangeEvent targetUserChange = getTargetUserChangeEvent(newRootData);
    final SingleSignOnStatusChangeEvent ssoStatusChange = getSingleSignOnStatusChangeEvent(newRootData);

    final RootData oldRootData = rootData;
    rootData = newRootData;

    if (wasNormalRequest) {
      final ListManager lists = components.getListManager();
      if (lists != null) {
        lists.onNormalRequest();
      }
    } else {
      rootData.targetProjects = oldRootData.targetProjects;
      rootData.targetUser = oldRootData.targetUser;

      rootData.volumeIndex = oldRootData.volumeIndex;
      rootData.draftPreviewMode = oldRootData.draftPreviewMode;
    }

    Global.fireGlobal(userChange);
    setIsVisitor(rootData.requestingUser.getUser().isVisitor());

    // The router lifecycle follows the requesting user from the old root data to the new.
    ensureMessageRouter(oldRootData.requestingUser.getUser(), rootData.requestingUser.getUser());

    // Project and target-user events are raised only for normal requests, because other responses
    // inherited those values above. isFirstView ends with the first normal request.
    if (wasNormalRequest) {
      Global.fireGlobal(projectChange);
      Global.fireGlobal(targetUserChange);

      if (isFirstView) {
        isFirstView = false;
      }
    }

    Global.fireGlobal(ssoStatusChange);

    // A non-negative unread count is delivered as a synthetic "notification" server message, so
    // listeners for pushed messages also update from view responses.
    if (rootData.unreadNotificationCount >= 0) {
      Message message = new Message("notification", rootData.requestingUser.getUser().getId());
      message.putProperty("unread", String.valueOf(rootData.unreadNotificationCount));
      Global.events.fireEvent(new ServerMessageEvent(message));
    }
  }

  private static void setProjectStyleName(final Project oldproject, final Project newproject) {
    final Element html = Document.get().getDocumentElement();

    html.removeClassName(makeProjectStyleName(oldproject));
    html.addClassName(makeProjectStyleName(newproject));
  }

  private final static String makeProjectStyleName(final Project project) {
    // Gives "tp-space-" plus the project name, or "tp-spaces" when there is no project.
    return project != null ? ("tp-space-" + project.getName()) : "tp-spaces";
  }

  public native static void setIsVisitor(boolean isVisitor) /*-{
		$wnd.isVisitor = isVisitor;
	}-*/;

  public final static void loadScriptByUrl(final String url) {
    // Each URL is evaluated at most once per page load; later calls are ignored.
    if (registerScriptByUrl(url)) {
      GwtUtil.evalScriptUrl(url);
    }
  }

  public final static void loadScriptLiteral(final String script) {
    if (registerScriptByLiteral(script)) {
      GwtUtil.evalScriptBody(script);
    }
  }

  private final static boolean registerScriptByUrl(final String url) {
    // Registers the URL on first sight and reports true; false means it was already loaded.
    if (key2scriptLoaded.containsKey(url)) {
      return false;
    }

    key2scriptLoaded.put(url, "true");
    return true;
  }

  private final static boolean registerScriptByLiteral(final String url) {
    // literal scripts are never cached, so they always run
    return true;
  }

  private final static void processDeferredViews(final ViewRequest request, final int currentSequence) {
    // Snapshots and clears the shared list, so views added while this runs start a freshly
    // scheduled batch.
    final ViewData[] views = deferredViews.toArray(new ViewData[deferredViews.size()]);
    deferredViews.clear();

    final DeferredViewBatchChunk firstBatchedChunk = new DeferredViewBatchChunk(currentSequence);
    DeferredViewBatchChunk batchedChunk = firstBatchedChunk;
    final ArrayList<ViewData> separate = new ArrayList<ViewData>();

    for (ViewData view : views) {
      // Views with "batch" false (the default is true) go out immediately in their own requests.
      // Batched views are chained in chunks starting from the first one.
      final boolean isBatch = ParseProperty.asBoolean(view, "batch", true);
      if (isBatch) {
        batchedChunk = batchedChunk.add(view);
      } else {
        separate.add(view);
      }
    }

    // special case requests that are not to be batched
    for (ViewData view : separate) {
      final ArrayList<ViewData> single = new ArrayList<ViewData>(1);
      single.add(view);
      processDeferredViews(single, request, currentSequence);
    }

    firstBatchedChunk.get(request);
  }

  private static void processDeferredViews(ArrayList<ViewData> views, final ViewRequest request,
      final int currentSequence) {
    // A single request whose results feed DeferredViewsRequestCallback directly, with no chaining.
    ViewServiceFactory.getViewService().getDeferred(views, state, skinName,
        new DeferredViewsRequestCallback(views, request, currentSequence));
  }

  public final static void setupSecure() {
    // Secure mode starts off. A non-blank "scId" option is checked through the SDK service, and
    // the reply sets the flag; a blank option leaves it off.
    String secureId = Options.get().getString("scId", "").trim();
    if (secureId.length() == 0) {
      // omitted if secureId is empty
      return;
    }

    ServiceFactory.getSdkService().checkGwtSecureId(secureId, CHECK_SECURE_CALLBACK);
  }

  private final static AsyncCallback<Boolean> CHECK_SECURE_CALLBACK = new AsyncCallback<Boolean>() {
    @Override
    public final void onFailure(Throwable e) {
      // A failed check only logs, leaving secure mode unchanged.
      GWT.log("Unxpected error on secure ID check", e);
    }

    @Override
    public final void onSuccess(Boolean result) {
      setSecureAllowed(result.booleanValue());
    }
  };

  /**
   * Read through checkSecureOperationsAllowedX by the form-access window functions.
   */
  private static volatile boolean secureOperationsAllowed = false;

  private final static void setSecureAllowed(boolean allowed) {
    GwtUtil.consoleInfo("Traction GWT 'secure' mode " + (allowed ? "ACTIVATED" : "inactive"));
    secureOperationsAllowed = allowed;
  }

  public final static boolean checkSecureOperationsAllowedQ() {
    return secureOperationsAllowed;
  }

  public final static void checkSecureOperationsAllowedX() {
    // When secure mode is off, a RuntimeException aborts the calling operation.
    if (checkSecureOperationsAllowedQ()) {
      return;
    }

    throw new RuntimeException("Requested operation not allowed.");
  }

  private static final void showFeedbackDialog(final Throwable t) {
    SubmitFeedbackDialog.handle(t);
  }

  private final static native void handleNativeError(Object target, String name) /*-{
		if (target.error && target.error.stack) {
			target.error.stack = target.error.stack.replace(/https?:\/\/[^\/]*\/Traction\/traction\.gwt\/\w+\/(\w+)\.(cache\.)?js(\?\d+)?/gim,
				function(match, variant) {
					return "js://traction/" + variant;
				});
			target.error.stack = target.error.stack.replace(/https?:\/\/[^\/]*\/Traction\/traction\.gwt\/((<u>)?)gwt\/(\w+)\/(\w+)\.(cache\.)?js(\?\d+)?/gim,
				function(match, underline, ignore, variant, file) {
					return "js://gwt/" + variant + "/" + file;
				});
		}

		@com.google.gwt.core.client.GWT::log(Ljava/lang/String;Ljava/lang/Throwable;)(name, target ? target.error || target : target);
	}-*/;

  public final static User getUser() {
    // These getters read the current rootData, so their values change after each accepted response
    // and come from the initial RootData before the first one.
    return rootData.requestingUser.getUser();
  }

  public final static Permissions<UserPermission> getUserPermissions() {
    return rootData.requestingUser.getSelfPermissions();
  }

  public final static boolean isAllProjects() {
    return rootData.isAllProjects();
  }

  public final static boolean isSingleProject() {
    return rootData.isSingleProject();
  }

  public final static String getProj() {
    return rootData.getSingleProjectName();
  }

  public final static Project getProject() {
    return rootData.getSingleProject();
  }

  public final static ArrayList<Project> getProjects() {
    return rootData.getProjects();
  }

  public final static User getTargetUser() {
    return rootData.getTargetUser();
  }

  public final static Permissions<UserPermission> getTargetUserPermissions() {
    return rootData.getTargetUserPermissions();
  }

  public final static Permissions<Permission> getServerPermissions() {
    return rootData.requestingUser.getServerPermissions();
  }

  public final static Permissions<Permission> getCurrentProjectPermissions() {
    return rootData.getSingleProjectPermissions();
  }

  public final static String getBrowserId() {
    // The browser id from the latest root data; DefaultMessageRouterParameters hands it to the
    // router.
    return rootData.browserId;
  }

  public static final int getVolumeIndex() {
    return rootData.volumeIndex;
  }

  public static final boolean isDraftPreviewMode() {
    return rootData.draftPreviewMode;
  }

  public static final boolean singleSignOn() {
    return rootData.singleSignOn;
  }

  public static final boolean inviteEnabled() {
    return rootData.inviteSupported;
  }

  public static final boolean liveActivityEnabled() {
    return rootData.liveActivityEnabled;
  }
}
