/*
 * Runs a single-page client. The current ViewState and root data live in static fields, history
 * tokens become requests to the view service, and each returned ViewData is rendered into the "bd"
 * panel by the renderer registered for its name. Deferred views are fetched afterwards in chunked
 * batches. init must run first: it exposes window functions, builds the status bars, registry and
 * components, and loads the first state. Each navigation bumps a sequence number, so async answers
 * to superseded navigations are ignored. Each root answer replaces the root data, fires change
 * events and starts, restarts or stops the message router.
 */
package com.bralatix.gwt.view.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.JsArray;
import com.google.gwt.core.client.JsArrayString;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.DataTransfer;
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
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.UIObject;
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
import com.bralatix.gwt.regions.client.event.BroadcastRegionEvent;
import com.bralatix.gwt.regions.client.event.BroadcastRegionEventHandler;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.GwtTractionException;
import com.bralatix.gwt.traction.client.Message;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.Permission;
import com.bralatix.gwt.traction.client.Permissions;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.Proteus;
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
import com.bralatix.gwt.traction.client.util.UserAgent;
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
import com.bralatix.gwt.view.client.css.CssManager;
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

/**
 * Every member is static, so all callers on the page share one set of state: the current view
 * state, the root data, the deferred-view queue, the status bars and the message router.
 */
public final class ViewEngine {
  /**
   * Upper bound on views per batched getDeferred request. For example, 60 batched deferred views
   * are requested as chunks of 25, 25 and 10, each chunk only after the previous chunk has
   * answered.
   */
  private static final int BATCHED_DEFERRED_VIEWS_CHUNK_SIZE_MAX = 25;

  /**
   * Stays true until applyRootData handles the first "normal" answer (a navigation, a refresh, or
   * one arriving while no user is known). While it is true, the user, project and target-user
   * change events are built even when the new data equals the old.
   */
  private static boolean isFirstView = true;
  /**
   * Starts as an empty RootData because init reads its requesting user before any answer has
   * arrived; applyRootData later swaps in each new instance as a whole.
   */
  private static RootData rootData = new RootData();

  // TODO this should be final or private static
  public static String skinName;

  /**
   * The state being shown. navigate_ changes this same object in place through update(token),
   * while navigateWithoutHistory swaps in a different object.
   */
  public static ViewState state = null;

  /**
   * A separate copy of the startup state. navigate_ falls back to its token when it is given a
   * blank token, for example when the user returns to an entry with no fragment.
   */
  private static ViewState initState = null;
  /**
   * Target of applyEncodedFilter, which JavaScript calls through window.applyEncodedFilter; it
   * must be assigned before that call or a NullPointerException results.
   */
  public static NavigationFormEditor extSearchNavigationForm = null;

  // ================================================================================================
  // until this engine is fully cleaned up, some "static" properties are outside of this,
  // relying on the "single instance" rule
  // ================================================================================================

  public static ViewRegistry views;
  /**
   * Supplied by the Initializer. It provides the list, loading-indicator, entry, action and
   * calendar managers, the item hover and header updates that the methods below rely on.
   */
  public static ViewComponents components;

  // TODO this should be delegated somehow?
  private static final HashMap<String, String> key2scriptLoaded = new HashMap<>();

  // TODO we need to hide this behind some delegate?
  public static MessageRouter router;

  // TODO the status bars should be part of the delegate?
  public static StatusBar connectionStatusBar;
  /**
   * The refresh click handler in setupStatusBars hides this bar right after starting the refresh.
   */
  public static StatusBar refreshStatusBar;
  /**
   * Receives showStatusMessage text and every GwtUtil alert, via PREFERRED_ALERT_MESSAGE_HANDLER.
   */
  public static StatusBar messageStatusBar;

  /**
   * A navigation request that is still unanswered after this many milliseconds makes SlowLoadTimer
   * run.
   */
  private static final int SLOW_LOAD_THRESHOLD_MILLISECONDS = 500;

  /**
   * Pixels left above the target element when AnchorNavigationCommand scrolls to it.
   */
  private static final int SCROLL_TO_TOP_PADDING = 50;

  // TODO we need to hide this behind some delegate?
  private static int navigateSequenceNumber = 0;

  /**
   * Async work captures this value when it starts, and compares it later to decide whether its
   * result still applies.
   */
  public static int getNavigateSequenceNumber() {
    return navigateSequenceNumber;
  }

  /**
   * True only if no navigation has started since the caller captured value. For example, a request
   * stamped 7 fails this check once a later navigate_ has moved the counter to 8.
   */
  public static final boolean isCurrentNavigateSequenceNumber(int value) {
    return value == navigateSequenceNumber;
  }

  // TODO we need to hide this behind some delegate?
  private static final ArrayList<ViewData> deferredViews = new ArrayList<ViewData>();

  // TODO this should be part of the delegate?
  private static final TractionUncaughtExceptionHandler uncaughtExceptionHandler = new TractionUncaughtExceptionHandler();

  /**
   * init calls getViewRegistry, then getViewComponents with that registry, then registerViews and
   * setupComponents, in that order. The registry is therefore complete before any view is
   * requested.
   */
  public interface Initializer {
    void registerViews(ViewRegistry views);

    void setupComponents(ViewComponents components);

    ViewRegistry getViewRegistry();

    /**
     * Receives the registry just returned by getViewRegistry, so the components can be built
     * around it.
     */
    ViewComponents getViewComponents(ViewRegistry views);

    /**
     * When true and the history fragment is empty, init pushes the start token into history and
     * loads the initial state itself. When false, init loads no view.
     */
    boolean shouldAutoLoadInitialState();

    /**
     * Used only when the history fragment is empty and the "state" option is missing.
     */
    String getDefaultViewState();
  }

  /**
   * Queues a placeholder view for a later fetch. Only the call that finds the queue empty
   * schedules a DeferredViewProcessor. That processor keeps this call's request and the current
   * sequence number, so every view added before it runs goes out in the same pass, under the first
   * caller's request.
   */
  public static void addDeferredView(ViewRequest request, ViewData view) {
    GWT.log("Adding deferred view for id=" + view.getProperty("-id"));

    // processDeferredViews and navigate_ both empty the queue, so the next add after either of
    // them schedules a fresh processor.
    if (deferredViews.isEmpty()) {
      Scheduler.get().scheduleDeferred(new DeferredViewProcessor(request, getNavigateSequenceNumber()));
    }

    deferredViews.add(view);
  }

  /**
   * Reads the "tasks" option and defaults to false when it is absent.
   */
  public static final boolean isTasksEnabled() {
    // TODO this should be a callback in the delegate
    return Options.get().getBoolean("tasks", false);
  }

  /**
   * @return true if a feedback dialog should be offered <strong>in addition</strong> to
   * logging an uncaught error.
   */
  public static final boolean shouldOfferFeedbackDialogForUncaughtError() {
    // TODO this should be a callback in the delegate
    return Options.get().getBoolean("uncaughtErrorFeedback", false);
  }

  /**
   * Refuses to run until ensureMessageRouter has created a router, which happens only once a
   * named-account user is seen. The message is then published on the global event bus, not handed
   * to the router.
   */
  public static final void fireClientMessageEvent(JavaScriptObject messageData) {
    if (router == null) {
      throw new IllegalStateException("MessageRouter not ready yet.");
    }

    Global.events.fireEvent(new ClientMessageEvent(Message.createFromNative(messageData)));
  }

  /**
   * messageStatusBar is created in init, so this and the overload below need init to have run.
   */
  public static void showStatusMessage(String message, boolean autoHide) {
    messageStatusBar.showMessage(message, autoHide);
  }

  public static void showStatusMessage(String message, int autoHideAfterSeconds) {
    messageStatusBar.showMessage(message, autoHideAfterSeconds);
  }

  // Called from native code when a drag is started
  public static void onDragStart(NativeEvent dragEvent, Element element) {
    // Only a genuine dragstart event may fill the DataTransfer. Any other event type is logged and
    // ignored.
    String type = dragEvent.getType();
    if (!"dragstart".equalsIgnoreCase(type)) {
      GwtUtil.consoleWarn("Event " + type + " not 'dragstart'.");
      return;
    }

    // A non-blank data-url wins over the link href in all three custom kinds below, through
    // getDragAndDropURL.
    String customUrl = element.getAttribute("data-url");  // may be null/empty/blank

    // User handle
    String userHandle = element.getAttribute("data-userhandle");  // @string
    // The attributes are checked in a fixed order: user handle, entry id, data-text, then
    // data-copytext. The first non-blank one decides, so an element that carries both
    // data-userhandle and data-tractionid transfers only the user handle.
    if (GwtUtil.isNotBlank(userHandle)) {
      transferUserHandleData(dragEvent.getDataTransfer(),
          userHandle,
          element.getAttribute("data-userid"),  // may be null/empty/blank
          element.getAttribute("href"),
          customUrl);
      return;
    }

    // Traction entry ID
    String tractionId = element.getAttribute("data-tractionid");  // tractionIdSpec
    if (GwtUtil.isNotBlank(tractionId)) {
      transferEntryInfoData(dragEvent.getDataTransfer(),
          tractionId,
          element.getAttribute("data-title"),  // may be null/empty/blank
          element.getAttribute("href"),
          customUrl);
      return;
    }

    // Custom string
    String text = element.getAttribute("data-text");  // custom string
    if (GwtUtil.isNotBlank(text)) {
      transferCustomTextData(dragEvent.getDataTransfer(),
          text,
          element.getInnerText(),
          element.getAttribute("href"),
          customUrl);
      return;
    }

    // Plain text
    String copyText = element.getAttribute("data-copytext");  // e.g., <span data-copytext="text">text</span>
    // The plain-copy case stores text only, with no custom type and no URL.
    if (GwtUtil.isNotBlank(copyText)) {
      transferDefaultTextData(dragEvent.getDataTransfer(), copyText);
      return;
    }

    // Reached when none of the four attributes is present; the DataTransfer is left as the browser
    // filled it.
    GwtUtil.consoleWarn("element " + element + " did not have any custom drag and drop attributes");
  }

  /**
   * Picks the URL to attach to a drag. A non-blank custom URL wins. Otherwise a usable link href
   * is used, and "#", "javascript:" and blank hrefs are skipped. Failing that, the default
   * server-relative path is used with the origin in front, or null when it is blank. Example: href
   * "#/view" becomes origin + "/traction#/view".
   */
  public static String getDragAndDropURL(String customUrl, String sourceLinkUrl, String defaultServerRelativeURL) {
    if (GwtUtil.isNotBlank(customUrl)) {
      return customUrl;
    }
    else if (!GwtUtil.isBlank(sourceLinkUrl)
        && !sourceLinkUrl.equals("#")
        && !sourceLinkUrl.startsWith("javascript:")) {
      // In-app fragment links are made absolute under the "/traction" path.
      if (sourceLinkUrl.startsWith("#/")) {
        return (getBaseURL() + "/traction" + sourceLinkUrl);
      }
      else if (sourceLinkUrl.startsWith("/")) {
        // Root-relative links get the origin in front; any other href is returned unchanged.
        return getBaseURL() + sourceLinkUrl;
      }
      else {
        return sourceLinkUrl;
      }
    }
    else if (GwtUtil.isBlank(defaultServerRelativeURL)) {
      // null makes transferData skip the "text/uri-list" entry.
      return null;
    }
    else {
      return getBaseURL() + defaultServerRelativeURL;
    }
  }

  /**
   * Reads window.location.origin: the scheme, host and any port, with no trailing path.
   */
  public static native String getBaseURL() /*-{
      return $wnd.location.origin;
  }-*/;

  /**
   * @param data       DataTransfer built-in, in which we're storing the data
   * @param customType a custom type which our drop handling code will check for to figure out how best to handle the data
   * @param customValue a custom value encoded into the given customType
   * @param textValue  the plain-text data to store
   * @param url        the URL to store or null/empty
   */
  public static void transferData(DataTransfer data, String customType, String customValue, String textValue, String url) {
    // Clearing first removes whatever the browser already stored for the drag, so only the entries
    // set here remain.
    data.clearData();
    data.setDropEffect(DataTransfer.DropEffect.LINK);
    // Drop handlers look for this custom type to learn what kind of object was dragged and read
    // its value.
    data.setData(customType, customValue);

    // The same text is stored under both "text/plain" and "text", so a reader asking for either
    // name gets it.
    data.setData("text/plain", textValue);
    data.setData("text", textValue);
    
    // The URL entry is added only when getDragAndDropURL produced one; null and empty are both
    // skipped.
    if (url != null && !url.isEmpty()) {
      data.setData("text/uri-list", url);
    }
  }

  public static void transferCustomTextData(DataTransfer data, String customText, String defaultText, String sourceLinkUrl, String customUrl) {
    // The custom value is the data-text string and the plain text is the element's visible text.
    // No default path is given, so a URL appears only from data-url or a usable href.
    transferData(data, "x-traction/text", customText, defaultText,
        getDragAndDropURL(customUrl, sourceLinkUrl, null));
  }

  public static void transferEntryInfoData(DataTransfer data, String tractionIdSpec, String title,
                                           String sourceLinkUrl, String customUrl) {
    String info;
    // The custom value is "id:title" when a title exists, or the bare id otherwise. For example,
    // id X with title T gives "X:T", while the plain text stays "X".
    if (title != null && !title.isEmpty()) {
      info = tractionIdSpec + ":" + title;
    }
    else {
      // no title
      info = tractionIdSpec;
    }

    // The fallback URL is the permalink path built from the same id.
    transferData(data, "x-traction/entry-info",
        info, tractionIdSpec,
        getDragAndDropURL(customUrl, sourceLinkUrl, "/traction/permalink/" + tractionIdSpec));
  }

  public static void transferUserHandleData(DataTransfer data, String userHandle, String userId, String sourceLinkUrl, String customUrl) {
    // The handle serves as both the custom value and the plain text. The profile path is the
    // fallback only when a user id is present; otherwise no fallback URL exists.
    transferData(data, "x-traction/user-handle", userHandle, userHandle,
        getDragAndDropURL(customUrl, sourceLinkUrl, GwtUtil.isBlank(userId) ? null : "/traction/profile/" + userId));
  }

  /**
   * Same clearing and drop effect as transferData, but with no custom type and no URL entry.
   */
  public static void transferDefaultTextData(DataTransfer data, String textValue) {
    data.clearData();
    data.setDropEffect(DataTransfer.DropEffect.LINK);
    data.setData("text/plain", textValue);
    data.setData("text", textValue);
  }

  /**
   * Publishes static methods as window functions so page scripts can call back into this class.
   * init calls it first, so the functions exist before any rendered view uses them. Several names
   * point at the same method, for example showLoading and _show_loading.
   */
  private static native void setupJavascript() /*-{
      $wnd.gwtrefresh = @com.bralatix.gwt.view.client.ViewEngine::gwtrefresh(Lcom/google/gwt/dom/client/Element;);

      $wnd.extsearch_findsimilar = @com.bralatix.gwt.view.client.ViewEngine::findsimilar_extsearch(Ljava/lang/String;);

      $wnd.gwt_editform = @com.bralatix.gwt.view.client.ViewEngine::openGwtEditForm(Ljava/lang/String;);

            $wnd.navigate = @com.bralatix.gwt.view.client.ViewEngine::navigateFromJS(Ljava/lang/String;Z);
      $wnd.get = @com.bralatix.gwt.view.client.ViewEngine::getFromJS(Ljava/lang/String;);

      $wnd.refresh = @com.bralatix.gwt.view.client.ViewEngine::refreshFromJS(Lcom/google/gwt/core/client/JsArray;Z);

      $wnd.loadScriptByUrl = @com.bralatix.gwt.view.client.ViewEngine::loadScriptByUrl(Ljava/lang/String;);

      $wnd.appendToSelectBox = @com.bralatix.gwt.view.client.controls.SelectBox::_js_append_to_selectbox(Ljava/lang/String;Ljava/lang/String;);

      $wnd.getFormState = @com.bralatix.gwt.view.client.ViewEngine::getFormState(Ljava/lang/String;);
      $wnd.getFormData = @com.bralatix.gwt.view.client.ViewEngine::getFormData(Ljava/lang/String;);
      $wnd.getColorPalette = @com.bralatix.gwt.view.client.ViewEngine::getColorPalette(Ljava/lang/String;I);

      $wnd.getStateParameter = @com.bralatix.gwt.view.client.ViewEngine::getStateParameter(Ljava/lang/String;);

      $wnd.applyEncodedFilter = @com.bralatix.gwt.view.client.ViewEngine::applyEncodedFilter(Ljava/lang/String;);

      $wnd.watchLists = @com.bralatix.gwt.view.client.ViewEngine::watchLists(Ljava/lang/String;);
      $wnd.unwatchLists = @com.bralatix.gwt.view.client.ViewEngine::unwatchLists(Ljava/lang/String;);
      $wnd.setWatchedLists = @com.bralatix.gwt.view.client.ViewEngine::setWatchedLists(Ljava/lang/String;);

      $wnd.showLoading = @com.bralatix.gwt.view.client.ViewEngine::showLoadingNative();
      $wnd._show_loading = @com.bralatix.gwt.view.client.ViewEngine::showLoadingNative();
      $wnd._get_loading_status = @com.bralatix.gwt.view.client.ViewEngine::getLoadingIndicatorManagerState();
      $wnd._reset_loading = @com.bralatix.gwt.view.client.ViewEngine::resetLoadingIndicatorManager();
      $wnd._table = $doc.createElement('table');
      $wnd._table._loading = @com.bralatix.gwt.view.client.ViewEngine::toggleLoadingIndicatorManagerEnabled();

      $wnd._get_url_param = @com.bralatix.gwt.view.client.ViewEngine::_get_url_param(Ljava/lang/String;Ljava/lang/String;);

      $wnd.traction_drag_start = @com.bralatix.gwt.view.client.ViewEngine::onDragStart(Lcom/google/gwt/dom/client/NativeEvent;Lcom/google/gwt/dom/client/Element;);
  }-*/;

  /**
   * Passes the encoded list contexts through unchanged to the list manager; the following two
   * methods do the same.
   */
  private static final void watchLists(String listContextEncodings) {
    components.getListManager().watchLists(listContextEncodings);
  }

  private static final void unwatchLists(String listContextEncodings) {
    components.getListManager().unwatchLists(listContextEncodings);
  }

  private static final void setWatchedLists(String listContextEncodings) {
    components.getListManager().setWatchedLists(listContextEncodings);
  }

  /**
   * Reads from the current state, so init must have set it.
   */
  public static final String getStateParameter(String name) {
    return state.getParameter(name);
  }

  /**
   * The string form of the current state, the same form redirect sends as the h_referer value.
   */
  public static final String getCurrentUrl() {
    return state.toString();
  }

  public static final void applyEncodedFilter(String filter) {
    extSearchNavigationForm.applyEncodedFilter(filter);
  }

  /**
   * ensureHistoryToken normalises the token first. With skipHistory, the view loads without adding
   * a history entry; otherwise an entry is added without firing the history handler, and the view
   * loads once.
   */
  private static final void navigateFromJS(String historyToken, boolean skipHistory) {
    historyToken = ViewState.ensureHistoryToken(historyToken);
    if (skipHistory) {
      navigate_(historyToken);
    }
    else {
      navigate(historyToken);
    }
  }

  /**
   * A null array gives the default refresh. Otherwise the JavaScript object is wrapped so that its
   * beforeRender, afterRender and onFailure functions act as the ViewCallback.
   */
  private static final void refreshFromJS(JsArray<JavaScriptObject> callbacks, boolean scrollToTop) {
    if (callbacks == null) {
      refresh(null, scrollToTop);
    }
    else {
      refresh(new NativeViewCallback(callbacks), scrollToTop);
    }
  }

  /**
   * Loads and renders the view for the token without changing the current state or history and
   * without counting as a navigation.
   */
  private static final void getFromJS(String stateToken) {
    stateToken = ViewState.ensureHistoryToken(stateToken);
    get(stateToken, null);
  }

  /**
   * Parses strictly, then returns the underlying JavaScript object for a JSON object or array. A
   * string, number, boolean or null at the top level yields null.
   */
  public static final JavaScriptObject parseStrictJSON(String json) {
    JSONValue value = GwtUtil.parseJsonStrict(json);

    JSONObject object = value.isObject();
    if (object != null) {
      return object.getJavaScriptObject();
    }

    JSONArray array = value.isArray();
    if (array != null) {
      return array.getJavaScriptObject();
    }

    return null;
  }

  /**
   * The order matters. JavaScript hooks and the global bus come first, then the registry and
   * components, then the choice of start state. Handlers are registered before the first load is
   * triggered, and the message router is set up last.
   */
  public static void init(final Initializer initer) {
    setupJavascript();

    TractionMessageBox.setupJavascript();

    Global.init();

    // Uncaught exceptions from here on go to TractionUncaughtExceptionHandler.
    GWT.setUncaughtExceptionHandler(uncaughtExceptionHandler);

    // Every server message is written to the console at debug level; setupProteusEventForwarding
    // adds a second handler that re-fires it to Proteus.
    Global.events.addHandler(ServerMessageEvent.getType(), new ConsoleLoggingServerMessageHandler());
    // GwtUtil alerts are shown in the message status bar and do not auto-hide.
    GwtUtil.setAlertMessageHandler(PREFERRED_ALERT_MESSAGE_HANDLER);

    setupProteusEventForwarding();

    setupStatusBars();

    // mark iOS devices with a CSS class on the document element
    if (UserAgent.isIOS()) {
      Document.get().getDocumentElement().addClassName("ios");
    }

    // The registry is fetched before the components because getViewComponents takes it as an
    // argument.
    views = initer.getViewRegistry();

    components = initer.getViewComponents(views);

    initer.registerViews(views);
    initer.setupComponents(components);

    boolean isPost = false;
    ViewState st = null;
    // The skin is sent with every SDL and deferred request; it defaults to "proteus".
    skinName = Options.get().getString("skin", "proteus");

    // The fragment without the "#"; it is empty when the page was opened with no fragment.
    String initToken = History.getToken();

    if (initToken.isEmpty()) {  // not in history yet (history will be EMPTY on post-initializations)

      Options global = Options.get();
      // A "post" option carries a full state in its sub-options. That state is loaded directly in
      // the step below and never placed in history.
      if (global.containsKey("post")) {
        Options post = global.getOptions("post");
        st = ViewState.fromOptions(post);
        isPost = true;
      }
      else {
        // The "state" option comes first, then the Initializer default. The value is pushed into
        // history before the value-change handler is registered, so that push starts no load.
        initToken = Options.get().getString("state", initer.getDefaultViewState());

        if (initer.shouldAutoLoadInitialState()) {
          History.newItem(initToken);
        }
      }
    }

    if (st == null) {
      // Reached for a token that was already in history or was chosen just above.
      st = ViewState.fromHistoryToken(initToken);
    }

    // initState keeps its own copy, so later updates of state do not change it.
    ViewEngine.initState = st.copy();
    ViewEngine.state = st;

    // Every back, forward or fragment change goes through navigate(ValueChangeEvent).
    History.addValueChangeHandler(new ValueChangeHandler<String>() {
      public void onValueChange(ValueChangeEvent<String> event) {
        ViewEngine.navigate(event);
      }
    });

    // A window resize counts as a DOM change, and DOM_CHANGE_EVENT_ADAPTER forwards it to Proteus.
    Window.addResizeHandler(new ResizeHandler() {
      public void onResize(ResizeEvent event) {
        ViewEngine.fireDOMChange();
      }
    });

    if (initer.shouldAutoLoadInitialState()) {
      if (isPost) {
        // A posted state is fetched with get, so it is not a navigation: there is no sequence
        // bump, no history entry and no slow-load timer.
        ViewEngine.get(ViewEngine.state, null);
      }
      else {
        // Replays the current token to the history handler registered above, which performs the
        // first navigation.
        History.fireCurrentHistoryState();
      }
    }

    GWT.log("-- ViewEngine initialized ------------------------------", null);
    // READY fires once setup finishes, while the first view request may still be waiting for its
    // answer.
    Proteus.fireEvent(Proteus.StandardEventType.READY);

    DateUtil.setupRelativeDateUpdater();

    setupLogoutListener();

    // Passes null as the old user so a named requesting user already in the root data gets a
    // router. Later root answers call this again from applyRootData.
    ensureMessageRouter(null, rootData.requestingUser.getUser());
  }

  /**
   * Each adapter re-fires one global bus event type as a Proteus event for page scripts.
   */
  private static void setupProteusEventForwarding() {
    Global.events.addHandler(ServerMessageEvent.getType(), SERVER_MESSAGE_EVENT_ADAPTER);
    Global.events.addHandler(WebSocketStatusChangeEvent.getType(), WEBSOCKET_EVENT_ADAPTER);
    Global.events.addHandler(DOMChangeEvent.getType(), DOM_CHANGE_EVENT_ADAPTER);
    Global.events.addHandler(PublishedFieldValueChangeEvent.getType(), PUBLISHED_FIELD_VALUE_CHANGE_EVENT_ADAPTER);
    Global.events.addHandler(FeedItemExpansionStateChangeEvent.getType(), FEED_ITEM_EXPANSION_STATE_CHANGE_EVENT_ADAPTER);
    Global.events.addHandler(BroadcastRegionEvent.getType(), BROADCAST_REGION_EVENT_ADAPTER);
  }

  /**
   * The three bars are added to the root panel once. The static StatusBar handler below serves
   * their buttons.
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
        // Reloads the current state scrolled to the top, then hides the bar that offered the
        // refresh.
        ViewEngine.refresh();
        refreshStatusBar.hide();
      }

      @Override
      public void onReconnectClick() {
        // Ignored until a router exists, that is, until a named-account user has been seen.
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
   * Keeps the router in step with the user. With an existing router: a named new user different
   * from the old one restarts it, the same user changes nothing, and a missing or non-named user
   * shuts it down while the field keeps it. With no router: a named user creates one; otherwise
   * nothing happens.
   */
  private static void ensureMessageRouter(User oldUser, User newUser) {
    if (router != null) {
      if (newUser != null && newUser.isNamedAccount()) {
        // Example: switching from one named user to another restarts the router; a refresh that
        // returns the same user leaves it running.
        if (!Objects.equals(oldUser, newUser)) {
          GwtUtil.consoleInfo("Restarting MessageRouter after user changed: " + oldUser + " => " + newUser);
          router.restart();
        }
      }
      else {
        GwtUtil.consoleInfo("Shutting down MessageRouter after user disappeared or changed to non-named account: " + oldUser + " => " + newUser);
        router.shutdown();
      }
    }
    else {
      if (newUser != null && newUser.isNamedAccount()) {
        GwtUtil.consoleInfo("Creating MessageRouter for " + newUser);
        router = MessageRouter.createAndStart(new DefaultMessageRouterParameters());
      }

      // Still null here means the new user was missing or not a named account, so no status
      // handler is added.
      if (router == null) {
        return;
      }

      // This handler is added only when this call creates the router.
      Global.events.addHandler(WebSocketStatusChangeEvent.getType(), new WebSocketStatusChangeHandler() {
        @Override
        public void onStatusChange(WebSocketStatusChangeEvent event) {
          // Startup and reconnect hide the bar. Automatic reconnecting shows a message, a delayed
          // reconnect shows the manual reconnect button, and other statuses change nothing.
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

            default:
              break;
          }
        }
      });
    }
  }

  /**
   * Maps view names sent by the server to renderer instances. Each instance is shared by every
   * render of its name. Names registered as modules are resolved later, in renderView, through the
   * module's async getRenderer. simpleMode affects only the BodyHeading and SideColumn renderers.
   */
  public static final void registerViewsForProteus(ViewRegistry views, boolean simpleMode) {
    // TODO should probably be configurable based on initializer & init() call in delegate
    ExtSearchModule extSearch = new ExtSearchModule();
    // One ExtSearchModule instance serves three names.
    views.registerModule("SearchBox", extSearch);
    views.registerModule("Facets", extSearch);
    views.registerModule("SearchStrategy", extSearch);

    TestModule test = new TestModule();
    views.registerModule("test", test);

    // The empty name is the root view; applyRootState uses the same name to find root data in an
    // answer.
    views.register("", new RootRenderer());
    views.register("error", new ErrorRenderer());
    views.register("redirect", new RedirectRenderer());

    views.register("title", new TitleRenderer());
    views.register("HTML", new HTMLRenderer());
    views.register("ModifyHtml", new ModifyHtmlRenderer());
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

    views.register("BodyHeading", new BodyHeadingRenderer(simpleMode));
    views.register("SideColumn", new SideColumnRenderer(simpleMode));

    views.register("FileGrid2", new FileGridRenderer2());
    views.register("Uploads", new UploadsRenderer());

    views.register("RegisterLists", new RegisterListsRenderer());

    views.register("AddMenu", new AddMenuRenderer());
    // SecondMenu reuses the AddMenu renderer type.
    views.register("SecondMenu", new AddMenuRenderer());
    views.register("FormMenu", new FormMenuRenderer());
    views.register("ActionMenu", new ActionMenuRenderer());
    views.register("EditMenu", new EditMenuRenderer());
    views.register("LinkMenu", new LinkMenuRenderer());
    views.register("FollowButton", new FollowButtonRenderer());

    // tabs
    views.register("BodyTabs", new BodyTabsRenderer());
    views.register("EntryTabs", new EntryTabsRenderer());
    views.register("EntryTab", new EntryTabRenderer());

    views.register("ShowMenu", new ShowMenuRenderer());
    views.register("FilterMenu", new FilterMenuRenderer());
    views.register("GenericMenu", new GenericMenuRenderer());
    views.register("InlineGenericMenu", new InlineGenericMenuRenderer());
    views.register("InlineComment", new InlineCommentRenderer());
    views.register("RelatedContent", new RelatedContentRenderer());
    // These side boxes share one renderer type and differ only in title and section class.
    views.register("AuthorBox", new SideBoxRenderer(i18n.core.sidebox_author_title(), "sect-author"));
    views.register("ContactsBox", new SideBoxRenderer(i18n.core.sidebox_contacts_title(), "sect-contacts"));

    views.register("ContributorsBox", new SideBoxRenderer(i18n.core.sidebox_contributors_title(), "sect-contributors"));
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

    // the same renderer handles both names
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
   * Published on the global bus; DOM_CHANGE_EVENT_ADAPTER turns it into a Proteus DOM_CHANGE
   * event.
   */
  public static final void fireDOMChange() {
    Global.events.fireEvent(new DOMChangeEvent());
  }

  /**
   * Null data reports completion at once with null data and widget. Otherwise a renderer
   * registered under the data's name is used directly; failing that, a module registered under the
   * name supplies the renderer asynchronously, and rendering continues in its callback.
   */
  public static final void renderView(final ViewRequest request, final ViewData data, final Panel container, final RenderCompleteCallback callback) {
    if (data == null) {
      if (callback != null) {
        callback.onRenderComplete(null, null);
      }
    }
    else {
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
      }
      else {
        doRenderView(renderer, request, data, container, callback);
      }
    }
  }

  /**
   * Returns -1 as the no-user value when the root data has no requesting user.
   */
  private static final int getRequestingUserId() {
    final User user = getUser();
    return user == null ? -1 : user.getId();  // root data MAY be missing if we never received a node with root data from the backend
  }

  /**
   * Falls back to User.none(), so the caller receives an object even before any user is known.
   */
  private static final JavaScriptObject getRequestingUserAsJSObject() {
    User user = getUser();
    if (user == null) {
      user = User.none();
    }
    return user.asJSObject();
  }

  private static final JavaScriptObject getTargetUserAsJSObject() {
    final User user = getTargetUser();
    if (user == null) {
      return null;
    }
    return user.asJSObject();
  }

  /**
   * null unless the root data names exactly one project.
   */
  private static final JavaScriptObject getOnlyProjectAsJSObject() {
    if (isSingleProject()) {
      return getSingleProject().asJSObject();
    }
    return null;
  }

  // TODO delegate with user ID and select options, configuration
  public static final int getUnreadNotificationCount() {
    // Copied from the latest root data; applyRootData publishes it as a "notification" message
    // only when it is 0 or more.
    return rootData.unreadNotificationCount;
  }

  /**
   * null means "no event": the requesting user is unchanged and the first view has already been
   * handled. On the first view the event is always built.
   */
  private static final UserChangeEvent getUserChangeEvent(RootData newRootData) {
    if (!isFirstView && Objects.equals(ViewEngine.rootData.requestingUser, newRootData.requestingUser)) {
      return null;
    }
    return UserChangeEvent.createInstance(newRootData);
  }

  private static final ProjectChangeEvent getProjectChangeEvent(RootData newRootData) {
    // Compares both the target projects and their permissions through RootData.TargetProjects.
    if (!isFirstView && RootData.TargetProjects.haveSameTargetAndPermissions(ViewEngine.rootData.targetProjects, newRootData.targetProjects)) {
      return null;
    }
    return ProjectChangeEvent.createInstance(newRootData);
  }

  private static final TargetUserChangeEvent getTargetUserChangeEvent(RootData newRootData) {
    if (!isFirstView && Objects.equals(ViewEngine.rootData.targetUser, newRootData.targetUser)) {
      return null;
    }
    return TargetUserChangeEvent.createInstance(newRootData);
  }

  /**
   * Not tied to isFirstView: an event is built only when the boolean differs from the current root
   * data's value.
   */
  private static final SingleSignOnStatusChangeEvent getSingleSignOnStatusChangeEvent(RootData newRootData) {
    if (ViewEngine.rootData.singleSignOn != newRootData.singleSignOn) { // booleans
      return new SingleSignOnStatusChangeEvent(newRootData.singleSignOn);
    }
    else {
      return null;
    }
  }

  /**
   * A null renderer, meaning a module produced none, gives a red error widget naming the view. A
   * renderer exception opens the feedback dialog and leaves only a hidden HTML-comment warning in
   * its place. The callback then gets the data and whatever widget resulted.
   */
  private static final void doRenderView(final ViewRenderer<?> renderer, final ViewRequest request, final ViewData data, Panel container, final RenderCompleteCallback callback) {
    Widget ret;

    try {
      if (renderer != null) {
        ret = renderer.render(request, data, container);
      }
      else {
        ret = getErrorWidget("No renderer for ViewData named '" + data.getName() + "'");
      }
    }
    catch (Exception e) {
      SubmitFeedbackDialog.handle(e);
      ret = getWarningWidget(e.toString());
    }

    if (callback != null) {
      callback.onRenderComplete(data, ret);
    }
  }

  /**
   * Evaluates the template on the server with the current state and skin and returns the text
   * output through the SDK service.
   */
  public static final void getSdlOutput(String sdltemplate, HashMap<String, String> variables, AsyncCallback<String> callback) {
    SdkServiceAsync sdk = ServiceFactory.getSdkService();
    sdk.evalSdlTemplate(sdltemplate, variables, state, skinName, callback);
  }

  /**
   * Same evaluation through the view service, returning ViewData that can be passed to renderView.
   */
  public static final void getSdlData(String sdltemplate, HashMap<String, String> variables, AsyncLoadingCallback<ViewData> callback) {
    ViewServiceAsync view = ViewServiceFactory.getViewService();
    view.evalSdlTemplate(sdltemplate, variables, state, skinName, callback);
  }

  /**
   * String.valueOf shows null as "null". The text is HTML-escaped before it goes into the bold,
   * dark-red element.
   */
  public static final Widget getErrorWidget(String error) {
    return new HTMLPanel("<b style=\"color: #a00\">" + SafeHtmlUtils.htmlEscape(String.valueOf(error)) + "</b>");
  }

  public static final Widget getWarningWidget(String warning) {
    // The text is hidden in an HTML comment. Escaping turns "-->" into "--&gt;", so the text
    // cannot close the comment early.
    return new HTMLPanel("<!-- WARNING: " + SafeHtmlUtils.htmlEscape(String.valueOf(warning)) + " -->");
  }

  public static final void displayError(String error, Panel container) {
    container.add(getErrorWidget(error));
  }

  public static final void displayWarning(String warning, Panel container) {
    container.add(getWarningWidget(warning));
  }

  /**
   * A null project means the search covers all projects.
   */
  public static final void makeSearchOrRapidSelectorRequest(String searchOrRsExpression) {
    makeSearchOrRapidSelectorRequest(null, searchOrRsExpression);
  }

  /**
   * Works on a copy, so the shown state is untouched. The result is loaded with get, which adds no
   * history entry and does not bump the sequence. Example: proj "p" sets proj=p and
   * projects_all=false; null sets projects_all=true. The form comes from the "searchform" option,
   * defaulting to "search".
   */
  public static final void makeSearchOrRapidSelectorRequest(String proj, String searchOrRsExpression) {
    final ViewState copy = state.copy();

    copy.setParameter("proj", proj);
    copy.setParameter("projects_all", proj != null ? "false" : "true");
    copy.setParameter("content_value", searchOrRsExpression);
    copy.setParameter("form", Options.get().getString("searchform", "search"));

    ViewEngine.get(copy, null);
  }

  public static final void redirect(String url) {
    redirect(url, false);
  }

  /**
   * Forces the replace path for "#/" addresses, so the switch leaves no extra history entry.
   */
  public static final void replace(ViewState state) {
    redirect(state.toString(), true);
  }

  /**
   * Addresses containing "#/" stay inside the app. Other addresses leave the page; an "rs"
   * parameter on the current state makes the browser replace the current entry instead of adding
   * one.
   */
  public static final void redirect(String url, boolean forceReplace) {
    int hashSlash = url.indexOf("#/");
    if (hashSlash != -1) {
      if (ViewEngine.state.getParameter("rs") == null && !forceReplace) {
        // Example: "/traction#/proj" becomes the token "/proj", navigated in-app with a new
        // history entry.
        final String token = url.substring(hashSlash + 1);
        navigate(token);
      }
      else {
        // A bare fragment such as "#/x" gets the current address, minus any old fragment, in front
        // before the browser replaces the entry.
        if (hashSlash == 0) {
          // calculate and prepend the proper URL
          String href = Window.Location.getHref();
          int hash = href.indexOf('#');
          if (hash != -1) {
            href = href.substring(0, hash);

          }
          url = href + url;
        }
        Window.Location.replace(url);
      }
    }
    else {
      // pass the current view state along as the referer
      if (url.contains("?") && !url.contains("&h_referer=")) {
        // The referer is added only to addresses that already have a query string and no h_referer
        // yet. An address with no "?" goes out unchanged.
        url += "&h_referer=" + ViewState.encode(ViewEngine.state.toString());
      }

      if (ViewEngine.state.getParameter("rs") != null) {
        Window.Location.replace(url);
      }
      else {
        Window.Location.assign(url);
      }
    }
  }

  /**
   * Reloads the current state scrolled to the top, with no callback.
   */
  public static final void refresh() {
    refresh(null, true);
  }

  public static final void refresh(ViewCallback callback, boolean scrollToTop) {
    // Uses the same path as a navigation: the sequence bumps, deferred views are cleared and
    // navigation events fire, but no history entry is added. isRefresh stops the anchor scroll
    // afterwards.
    navigate_(ViewEngine.state.toHistoryToken(), callback, scrollToTop, true);
  }

  public static final void navigate(ViewState newstate) {
    final String token = newstate.toHistoryToken();
    // Passing false keeps the history handler from firing, so the direct navigate_ call below is
    // the only load.
    History.newItem(token, false);
    navigate_(token);
  }

  /**
   * Replaces the state object and loads it as a navigation. Unlike navigate_, it does not bump the
   * sequence, clear deferred views or update the header.
   */
  public static final void navigateWithoutHistory(ViewState newState) {
    ViewEngine.state = newState;
    get(newState, null, true, true);
  }

  public static final void navigate(String token) {
    History.newItem(token, false);
    navigate_(token);
  }

  /**
   * Called by the history handler. The entry already exists, so it only navigates. A token that
   * names an inline anchor of the page, such as a classic page's "#top", is no view: the browser
   * scrolls to the anchor itself (as AnchorNavigationCommand falls back to inline named anchors).
   * So is the empty fragment "#" of a classic page's href="#" link (the page's top); an address with
   * no fragment at all, the entry the client was opened with, is the initial view. The entry of such
   * an anchor or "#" keeps (in its state) the token of the view that made it: back on it while another
   * view is shown, that view is loaded.
   */
  public static final void navigate(ValueChangeEvent<String> event) {
    String shown = ViewEngine.state.toHistoryToken();
    // A null argument only reads the view token stored in this history entry; nothing is written.
    String maker = entryView(null);
    // Checked first: an entry made for an anchor or "#" while another view was shown reloads that
    // view before anchor handling is considered.
    if (maker != null && !maker.equals(shown)) {
      navigate_(maker);
      return;
    }
    // Both conditions are needed: an empty token alone is also what an address with no fragment at
    // all gives, and that address must load the initial view.
    if (event.getValue().isEmpty() && Window.Location.getHref().endsWith("#")) {
      entryView(shown);
      return;
    }
    // Compares the token with every named anchor on the page, so a token such as "top" with a
    // matching anchor leaves the scrolling to the browser.
    for (Element anchor : GQuery.$("a[name]").elements()) {
      if (anchor.getAttribute("name").equals(event.getValue())) {
        entryView(shown);
        return;
      }
    }
    navigate_(event.getValue());
  }

  /** The view token kept in the current history entry's state; a given token is kept there first. */
  private static native String entryView(String token) /*-{
    if (token != null) $wnd.history.replaceState({view: token}, '', $wnd.location.href);
    return $wnd.history.state && $wnd.history.state.view || null;
  }-*/;

  /**
   * These three overloads fill in the defaults: no callback, scroll to top, not a refresh.
   */
  private static final void navigate_(String token) {
    navigate_(token, null);
  }

  private static final void navigate_(String token, ViewCallback callback) {
    navigate_(token, callback, true);
  }

  private static final void navigate_(String token, ViewCallback callback, boolean scrollToTop) {
    navigate_(token, callback, scrollToTop, false);
  }

  private static final void navigate_(String token, ViewCallback callback, boolean scrollToTop, boolean isRefresh) {
    // A blank token, for example from an entry with no fragment, means the startup state.
    if (GwtUtil.isBlank(token)) {
      token = ViewEngine.initState.toHistoryToken();
    }

    // bump the navigation counter and clear any deferred view requests so they don't
    // appear in the new context.
    navigateSequenceNumber++;
    // Runs before the request is built, so the new request carries the new number and every older
    // callback and deferred batch becomes stale.
    deferredViews.clear();

    // Updated in place, so every holder of ViewEngine.state sees the new token; the header is
    // updated before the request is sent.
    ViewEngine.state.update(token);
    components.updateHeader(ViewEngine.state);

    get(ViewEngine.state, callback, scrollToTop, true, isRefresh);
  }

  /**
   * The token is parsed into a new state object, so the current state is not changed.
   */
  public static final void get(String token, ViewCallback callback) {
    ViewEngine.get(ViewState.fromHistoryToken(token), callback);
  }

  /**
   * The public get overloads are not navigations, but their requests are stamped with the current
   * number. A navigation started meanwhile turns their answer stale, and it then only completes
   * its loading registration.
   */
  public static final void get(ViewState state, ViewCallback callback) {
    get(state, callback, false);
  }

  public static final void get(ViewState state, ViewCallback callback, boolean scrollToTop) {
    get(state, callback, scrollToTop, false);
  }

  private static final void get(ViewState state, ViewCallback callback, boolean scrollToTop, boolean isNavigate) {
    get(state, callback, scrollToTop, isNavigate, false);
  }

  /**
   * Builds the request, fires NavigationStartEvent and the Proteus LOADING event only for
   * navigations, and shows the loading indicator for every request. LocalGetCallback receives
   * everything it needs to finish or discard the answer.
   */
  private static final void get(ViewState state, ViewCallback callback, boolean scrollToTop, boolean isNavigate, boolean isRefresh) {
    final int currentSequence = getNavigateSequenceNumber();
    final ViewRequest request = new ViewRequest(state, isNavigate, isRefresh, currentSequence); // bind the "state" for this request
    if (isNavigate) {
      Global.events.fireEvent(new NavigationStartEvent(state));
    }
    final LoadingRegistration loadingRequest = components.getLoadingIndicatorManager().show();
    if (isNavigate) {
      Proteus.fireEvent(Proteus.StandardEventType.LOADING);
    }
    ViewServiceFactory.getViewService().get(request, new LocalGetCallback(callback, scrollToTop, request, loadingRequest));
  }

  public static final void scrollToAnchor(ViewState newState) {
    String anchor = newState.getAnchor();

    // Missing anchors are normal for most states and are only logged.
    if (anchor == null || anchor.isEmpty()) {
      GWT.log("Warning: no target anchor provided to ViewEngine.scrollToAnchor.");
    }
    else {
      // deferred so that elements added after page load can be found
      Scheduler.get().scheduleDeferred(new AnchorNavigationCommand(anchor));
    }
  }

  public static final String findEntryIdsForPageAction() {
    // Entry regions take precedence: if any are found, feed regions are ignored.
    final String entryRegionIds = findEntryIdsInRegions('e');
    // Only when no entry regions exist do the feed regions get searched.
    if (!entryRegionIds.isEmpty()) {
      return entryRegionIds;
    }
    final String feedRegionIds = findEntryIdsInRegions('f');
    GWT.log("showMenu found ENTRY region IDs: " + entryRegionIds + ", FEED region IDs: " + feedRegionIds);
    // entryRegionIds is empty here, so the result is exactly the feed region ids.
    return addStringListItem(entryRegionIds, feedRegionIds);
  }

  /**
   * Collects the id specs of all regions of the given type under the "body" element as a
   * comma-separated list. Regions without a spec and regions marked quoted are skipped. Example:
   * regions A, B and a quoted C give "A,B"; no regions give "".
   */
  public static final String findEntryIdsInRegions(char regionType) {
    String ids = "";
    GQuery entries = Region.findRegions(regionType, Document.get().getElementById("body"));
    for (Element element : entries.elements()) {
      Region rg = Region.create(element);
      if (rg != null) {
        final String tractionIdSpec = rg.getTractionIdSpec();
        if (tractionIdSpec != null) {
          if (!"1".equals(rg.getProperty("quoted"))) {  // skip quoted entries
            ids = addStringListItem(ids, tractionIdSpec);
          }
        }
      }
    }
    return ids;
  }

  /**
   * Appends with a comma separator: ("A", "B") gives "A,B", and ("", "B") gives "B".
   */
  private static final String addStringListItem(String list, String newListItems) {
    if (!list.isEmpty()) {
      list += "," + newListItems;
    }
    else {
      list = newListItems;
    }
    return list;
  }

  public static final void batch(ArrayList<ViewState> states, ViewCallback callback) {
    batch(states, callback, false);
  }

  /**
   * Each state becomes a non-navigation request, so there are no navigation events, no sequence
   * bump and no slow-load timer. One loading registration covers the whole batch.
   */
  public static final void batch(List<ViewState> states, ViewCallback callback, boolean scrollToTop) {
    ArrayList<ViewRequest> requests = new ArrayList<>(states.size());
    for (ViewState state : states) {
      requests.add(ViewRequest.createInstanceForOtherRequest(state));
    }

    LoadingRegistration loadingRequest = ViewEngine.components.getLoadingIndicatorManager().show();

    ViewServiceFactory.getViewService().batch(requests, new LocalBatchCallback(callback, scrollToTop, requests, loadingRequest));
  }

  /**
   * The default rendering runs when there is no callback or its beforeRender returns true; false
   * means the callback handled the view itself.
   */
  private static final boolean callbackRequiresDefault(ViewData view, ViewRequest request, ViewCallback callback) {
    return callback == null || callback.beforeRender(request, view);
  }

  /**
   * NO_OP is used because in a batch LocalBatchCallback completes its own single registration.
   */
  private static final void defaultOnSuccessfulRequest(final ViewData view, final ViewRequest request, final ViewCallback callback) {
    defaultOnSuccessfulRequest(view, request, callback, LoadingRegistration.NO_OP);
  }

  /**
   * Clears "ft", applies the view's CSS, then renders into "bd". The loading registration
   * completes in the render callback, after the widget has been added.
   */
  private static final void defaultOnSuccessfulRequest(final ViewData view, final ViewRequest request, final ViewCallback callback, final LoadingRegistration loadingRequest) {
    Panel ft = RootPanel.get("ft");
    ft.clear();
    // the page colour the view names (cssName, cssHref: the skin setting color)
    CssManager.get().update(view);

    final Panel bd = RootPanel.get("bd");
    renderView(request, view, bd, new DefaultSuccessfulRequestRenderCallback(request, callback, loadingRequest, bd));
  }

  private static final void defaultOnFailedRequest(ViewRequest request, ViewCallback callback, Throwable t) {
    // A callback returning false from onFailure stops all default failure handling.
    if (callback == null || callback.onFailure(request, t)) {
      if (t instanceof GwtTractionException) {
        GwtTractionException g = (GwtTractionException) t;

        // A Traction exception carrying a redirect sends the browser there; otherwise its standard
        // handler runs.
        String url = g.getRedirect();
        if (url != null) {
          redirect(url);
        }
        else {
          AsyncSuccessCallback.defaultHandleGwtTractionException(g);
        }
      }
      else if (!AsyncSuccessCallback.defaultHandleStandardGwtException(t)) {
        // Other exceptions that the standard handler does not take are shown, HTML-escaped, in the
        // "ft" panel.
        Panel ft = RootPanel.get("ft");
        ft.add(new HTMLPanel(SafeHtmlUtils.htmlEscape(t.toString())));
      }
    }
  }

  /**
   * Runs after each answered navigation that is still current, so context menus fetch fresh data
   * on the new page.
   */
  private static final void onNavigationComplete() {
    // TODO this should be pluggable
    ItemHover.clearCachedContextMenuData();
  }

  public static void gwtrefresh(final Element e) {
    // The clicked element is disabled, by property and by class, before the reload starts; this
    // method never re-enables it.
    e.setPropertyBoolean("disabled", true);
    e.addClassName("disabled");
    refresh();
  }

  // TODO this should be configurable by the delegate
  public static final void loadScriptByUrl(String url) {
    // Each address string is evaluated at most once per page. The check is an exact string match,
    // so the same script under two different address strings loads twice.
    if (registerScriptByUrl(url)) {
      GwtUtil.evalScriptUrl(url);
    }
  }

  // TODO this should be configurable by the delegate
  public static final void loadScriptLiteral(String script) {
    // registerScriptByLiteral always returns true, so every literal passed in is evaluated on
    // every call.
    if (registerScriptByLiteral(script)) {
      GwtUtil.evalScriptBody(script);
    }
  }

  private static final boolean registerScriptByUrl(String url) {
    if (key2scriptLoaded.containsKey(url)) {
      return false;
    }
    else {
      key2scriptLoaded.put(url, "true");
      return true;
    }
  }

  private static final boolean registerScriptByLiteral(String url) {
    return true;
  }

  /**
   * Runs once per queue fill. The queue is copied and emptied first, so views added while requests
   * are pending start a new cycle. Views whose "batch" property is false each get their own
   * request right away. The rest go into linked chunks of at most 25, fetched one after another.
   * Example: 30 batched and 2 single give two single requests, then 25, then 5.
   */
  private static final void processDeferredViews(ViewRequest request, int currentSequence) {
    final ViewData[] views = deferredViews.toArray(new ViewData[deferredViews.size()]);

    deferredViews.clear();

    // first let's divide out the ones that should be batched vs. those which should be made individually
    // NOTE batches are split into chunks of limited size
    DeferredViewBatchChunk firstBatchedChunk = new DeferredViewBatchChunk(currentSequence);
    {
      DeferredViewBatchChunk batchedChunk = firstBatchedChunk;
      ArrayList<ViewData> separate = new ArrayList<ViewData>();
      for (ViewData view : views) {
        // "batch" defaults to true, so views without the property are batched.
        boolean isBatch = ParseProperty.asBoolean(view, "batch", true);
        if (isBatch) {
          batchedChunk = batchedChunk.add(view);
        }
        else {
          separate.add(view);
        }
      }

      // go ahead and issue the singles requests
      for (ViewData view : separate) {
        ArrayList<ViewData> single = new ArrayList<ViewData>(1);
        single.add(view);
        processDeferredViews(single, request, currentSequence);
      }
    }

    // Only the first chunk is requested here; ChunkedDeferredViewsRequestCallback requests each
    // following chunk once the previous one has answered.
    firstBatchedChunk.get(request);
  }

  private static void processDeferredViews(ArrayList<ViewData> views, final ViewRequest request, final int currentSequence) {
    // Sends the current state and skin with the views and renders the answers through
    // DeferredViewsRequestCallback.
    ViewServiceFactory.getViewService().getDeferred(views, state, skinName, new DeferredViewsRequestCallback(views, request, currentSequence));
  }

  // ============================================================
  // SECURE operations...
  // ============================================================

  // kick off an async call to the backend which may or may not allow SECURE operations
  public static final void setupSecure() {
    String secureId = Options.get().getString("scId");
    // No "scId" option means no check, so the secure flag stays false for the whole page.
    if (GwtUtil.isNotBlank(secureId)) {
      ServiceFactory.getSdkService().checkGwtSecureId(secureId, CHECK_SECURE_CALLBACK);
    }
  }

  private static final AsyncCallback<Boolean> CHECK_SECURE_CALLBACK = new AsyncCallback<Boolean>() {
    @Override
    public final void onFailure(Throwable e) {
      // A failed check is only logged; the flag keeps its previous value.
      GWT.log("Unxpected error on secure ID check", e);
    }

    @Override
    public final void onSuccess(Boolean result) {
      setSecureAllowed(result);
    }
  };

  private static final void setSecureAllowed(boolean allowed) {
    GwtUtil.consoleInfo("Traction GWT 'secure' mode " + (allowed ? "ACTIVATED" : "inactive"));
    ViewEngine.secureOperationsAllowed = allowed;
  }

  /**
   * Starts false and changes only through setSecureAllowed, after a successful secure id check.
   */
  private static volatile boolean secureOperationsAllowed = false;

  public static final boolean checkSecureOperationsAllowedQ() {
    return secureOperationsAllowed;
  }

  /**
   * Throws when the flag is false. getFormState, getFormData and getFormBuildingStage call it
   * before any form lookup.
   */
  public static final void checkSecureOperationsAllowedX() {
    if (checkSecureOperationsAllowedQ()) {
      return;
    }

    throw new RuntimeException("Requested operation not allowed.");
  }

  private static final void showFeedbackDialog(Throwable t) {
    SubmitFeedbackDialog.handle(t);
  }

  /**
   * Marks the target object as a shown error and writes the message into its title, value and
   * inner HTML. If the target has an attached event, that event's default action and propagation
   * are stopped.
   */
  private static final native void handleNativeError(final Object target, final String message) /*-{
      target.shown = true;
      target.type = "error";
      target.title = message;
      target.value = message;
      target.innerHTML = message;

      if (target.event) {
          target.event.preventDefault();
          target.event.stopPropagation();
      }
  }-*/;

  // ================================================================================================
  // accessors for the current root data
  // ================================================================================================

  public static final User getUser() {
    // The accessors below read whatever root data applyRootData installed last; before any answer
    // they read the initial empty instance.
    return rootData.requestingUser.getUser();
  }

  public static final Permissions<UserPermission> getUserPermissions() {
    return rootData.requestingUser.getSelfPermissions();
  }

  public static final boolean isAllProjects() {
    return rootData.isAllProjects();
  }

  public static final boolean isSingleProject() {
    return rootData.isSingleProject();
  }

  public static final Project getSingleProject() {
    return rootData.getSingleProject();
  }

  public static final ArrayList<Project> getProjects() {
    return rootData.getProjects();
  }

  public static final String getProj() {
    return rootData.getSingleProjectName();
  }

  public static final User getTargetUser() {
    return rootData.getTargetUser();
  }

  public static final Permissions<UserPermission> getTargetUserPermissions() {
    return rootData.getTargetUserPermissions();
  }

  public static final Permissions<Permission> getServerPermissions() {
    return rootData.requestingUser.getServerPermissions();
  }

  public static final Permissions<Permission> getCurrentProjectPermissions() {
    return rootData.getSingleProjectPermissions();
  }

  public static final String getBrowserId() {
    return rootData.browserId;
  }

  public static final int getVolumeIndex() {
    return rootData.volumeIndex;
  }

  public static final String getStartPageUrl() {
    return rootData.startPageUrl;
  }

  /**
   * A blank start page falls back to the string form of the default state.
   */
  public static final String getStartPageOrHomeUrl() {
    if (GwtUtil.isBlank(rootData.startPageUrl)) {
      return ViewState.createDefault().toString();
    }
    else {
      return rootData.startPageUrl;
    }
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

  public static final int preferredChunkSize() {
    return rootData.preferredChunkSize;
  }

  /**
   * True only when an element with id "sidebar" exists and UIObject.isVisible reports it visible.
   */
  public static final boolean hasVisibleSidebar() {
    Element sidebar = DOM.getElementById("sidebar");
    if (sidebar != null && UIObject.isVisible(sidebar)) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * The anonymous field asks for the single project on each call, so it follows later root data
   * changes.
   */
  public static ProjectField getFixedProjectField() {
    return new FixedProjectField() {
      @Override
      public Project getProject() {
        return getSingleProject();
      }
    };
  }

  // load supporting javascript for updating the page after entries are posted
  public static native void setupEntryManagerJavascript() /*-{
      $wnd.add_new_comment = function(fm, cm) {
          @com.bralatix.gwt.view.client.ViewEngine::updatePageWithNewlyPostedEntry(Lcom/google/gwt/dom/client/FormElement;Ljava/lang/String;Ljava/lang/String;ZZZ)(fm.form, cm.id_spec, cm.permalink, true, true, false);
      }

      $wnd.add_new_entry = function(fm, e) {
          @com.bralatix.gwt.view.client.ViewEngine::updatePageWithNewlyPostedEntry(Lcom/google/gwt/dom/client/FormElement;Ljava/lang/String;Ljava/lang/String;ZZZ)(fm.form, e.id_spec, e.permalink, true, e.is_comment, e.lc.refreshOpener);
      }

      $wnd.update_existing_entry = function(fm, pse) {
          @com.bralatix.gwt.view.client.ViewEngine::updatePageWithNewlyPostedEntry(Lcom/google/gwt/dom/client/FormElement;Ljava/lang/String;Ljava/lang/String;ZZZ)(fm.form, pse.id_spec, pse.permalink, false, false, false);
      }
  }-*/;

  /**
   * Registers window.update_profile_pictures; the call passes the width and height along with the
   * address and user id.
   */
  public static native void setupProfilePictureManagerJavascript() /*-{
      $wnd.update_profile_pictures = function(url, w, h, user_id) {
          @com.bralatix.gwt.view.client.ViewEngine::updateProfilePictures(Ljava/lang/String;III)(url, w, h, user_id);
      }
  }-*/;

  /**
   * The same method is also published as gwt_editform by setupJavascript.
   */
  public static native void setupOpenGwtEditFormJavascript() /*-{
      $wnd.openGwtEditForm = @com.bralatix.gwt.view.client.ViewEngine::openGwtEditForm(Ljava/lang/String;);
  }-*/;

  /**
   * Delegates to the entry manager, with the flags chosen by the window functions set up in
   * setupEntryManagerJavascript.
   */
  private static final void updatePageWithNewlyPostedEntry(FormElement fm, String newIdSpec, String newEntryUrl, boolean isUpdate, boolean isComment, boolean refreshOpener) {
    components.getEntryManager().updatePageWithNewlyPostedEntry(fm, newIdSpec, newEntryUrl, isUpdate, isComment, refreshOpener);
  }

  private static final void updateProfilePictures(String newPictureUrl, int width, int height, int userId) {
    // Only the element with id "profile-picture-" plus the user id is changed; when no such
    // element exists, nothing happens.
    Element profileBannerElm = Document.get().getElementById("profile-picture-" + userId);

    if (profileBannerElm != null) {
      ImageElement profileBannerImg = ImageElement.as(profileBannerElm);
      profileBannerImg.setSrc(newPictureUrl);
    }
  }

  public static boolean runGwtAction(String regionToken) {
    // Only action regions, type 'a', can be run. Any other type is logged and false is returned
    // without invoking anything.
    RegionData asRegionData = RegionData.parse(regionToken);
    if (asRegionData.getType() != 'a') {
      GwtUtil.consoleWarn("Cannot run GWT action -- region type was " + asRegionData.getType() + " (full token: " + asRegionData + ")");
      return false;
    }

    ActionRegion region = new ActionRegion(asRegionData);
    components.getActionManager().invokeAction(region);
    return true;
  }

  private static void processCustomLabelAction(String actionId, String tractionIdSpec, JavaScriptObject customCallback) {
    // The default loading callback handles the result first, then the JavaScript function supplied
    // by the page is called with the outcome.
    AsyncCallback<Void> callback = AsyncLoadingCallback.<Void>simpleDefault().andThen(NativeAsyncSuccessFailureCallbackAdapter.forFunction(customCallback));

    ViewServiceFactory.getEditService().processCustomLabelAction(actionId, tractionIdSpec, callback);
  }

  private static final JavaScriptObject getFormState(String formId) {
    // The secure check comes first, so a disallowed call throws before the registry is consulted.
    checkSecureOperationsAllowedX();

    Form form = FormRegistry.getForm(formId);
    // An unknown form id is logged and yields null, not an exception.
    if (form == null) {
      GWT.log("No form state for " + formId + "?");
      return null;
    }

    return form.getStateAsJavaScriptObject();
  }

  private static final JavaScriptObject getFormData(String formId) {
    checkSecureOperationsAllowedX();

    Form form = FormRegistry.getForm(formId);
    if (form == null) {
      GWT.log("No form state for " + formId + "?");
      return null;
    }

    return form.getFormDataAsJavaScriptObject();
  }

  private static final JavaScriptObject getColorPalette(String color, int count) {
    // Builds a JavaScript array of hex strings, count colours from the given colour with varying
    // lightness, in the order RgbaColor returns them.
    final JsArrayString array = (JsArrayString) JavaScriptObject.createArray().cast();

    RgbaColor rgb = RgbaColor.from(color);

    RgbaColor[] colors = rgb.getPaletteVaryLightness(count);

    for (RgbaColor c : colors) {
      array.push(c.toHex());
    }

    return array;
  }

  /**
   * This and the calendar and task relays below all chain the default loading callback before the
   * page's function and pass their arguments unchanged to the edit service.
   */
  private static final void moveEvent(String fqidSpec, String startTimeInMilliseconds, JavaScriptObject customCallback) {
    final AsyncCallback<ViewData> callback = AsyncLoadingCallback.<ViewData>simpleDefault()
            .andThen(NativeAsyncSuccessFailureCallbackAdapter.forFunction(customCallback));

    ViewServiceFactory.getEditService().moveEvent(fqidSpec, startTimeInMilliseconds, true, callback);
  }

  private static final void setEventProperties(String fqidSpec, String startTimeInMilliseconds, String endTimeInMilliseconds, boolean allDay, JavaScriptObject customCallback) {
    final AsyncCallback<ViewData> callback = AsyncLoadingCallback.<ViewData>simpleDefault()
            .andThen(NativeAsyncSuccessFailureCallbackAdapter.forFunction(customCallback));

    ViewServiceFactory.getEditService().setEventProperties(fqidSpec, startTimeInMilliseconds, endTimeInMilliseconds, allDay, callback);
  }

  private static final void changeEventEnd(String fqidSpec, String endTimeInMilliseconds, JavaScriptObject customCallback) {
    final AsyncCallback<ViewData> callback = AsyncLoadingCallback.<ViewData>simpleDefault()
            .andThen(NativeAsyncSuccessFailureCallbackAdapter.forFunction(customCallback));

    ViewServiceFactory.getEditService().changeEventEnd(fqidSpec, endTimeInMilliseconds, true, callback);
  }

  private static final void changeStart(String fqidSpec, String newStartDateInMillisecondsSpec, JavaScriptObject customCallback) {
    final AsyncCallback<ViewData> callback = AsyncLoadingCallback.<ViewData>simpleDefault()
            .andThen(NativeAsyncSuccessFailureCallbackAdapter.forFunction(customCallback));

    ViewServiceFactory.getEditService().changeStart(fqidSpec, newStartDateInMillisecondsSpec, true, callback);
  }

  private static final void changeDue(String fqidSpec, String newDueDateInMillisecondsSpec, JavaScriptObject customCallback) {
    final AsyncCallback<ViewData> callback = AsyncLoadingCallback.<ViewData>simpleDefault()
            .andThen(NativeAsyncSuccessFailureCallbackAdapter.forFunction(customCallback));

    ViewServiceFactory.getEditService().changeDue(fqidSpec, newDueDateInMillisecondsSpec, true, callback);
  }

  private static final void setTaskProperties(String fqidSpec, String newStartDateInMillisecondsSpec, boolean startAllDay,
                                              String newDueDateInMillisecondsSpec, boolean dueAllDay, JavaScriptObject customCallback) {
    final AsyncCallback<ViewData> callback = AsyncLoadingCallback.<ViewData>simpleDefault()
            .andThen(NativeAsyncSuccessFailureCallbackAdapter.forFunction(customCallback));

    ViewServiceFactory.getEditService().setTaskProperties(fqidSpec, newStartDateInMillisecondsSpec, startAllDay, newDueDateInMillisecondsSpec, dueAllDay, callback);
  }

  // editOnSaveSpec and copyOnSaveSpec are optional
  private static final void showEventDetails(final String fqidSpec, final String viewStateSpec, final String editOnSaveSpec, final String copyOnSaveSpec) {
    // The target info is handed to the calendar manager; blank on-save specs leave the choice to
    // the calendar component.
    components.getCalendarManager().showEventDetails(new CustomEventTargetInfo(fqidSpec, viewStateSpec, editOnSaveSpec, copyOnSaveSpec));
  }

  /**
   * Gated like getFormState, and also returns null for an unknown form.
   */
  private static final String getFormBuildingStage(String formId) {
    checkSecureOperationsAllowedX();

    Form form = FormRegistry.getForm(formId);
    if (form == null) {
      GWT.log("No form state for " + formId + "?");
      return null;
    }

    return form.getCommon().getStage();
  }

  /**
   * The caller owns the returned registration and must complete or cancel it, or the indicator
   * stays shown.
   */
  public static final LoadingRegistration showLoading() {
    return components.getLoadingIndicatorManager().show();
  }

  /**
   * Exposed to scripts as _get_loading_status; this method and the next two are used only from
   * JavaScript.
   */
  private static final JavaScriptObject getLoadingIndicatorManagerState() {
    return components.getLoadingIndicatorManager().getState();
  }

  private static final void resetLoadingIndicatorManager() {
    components.getLoadingIndicatorManager().reset();
  }

  private static final void toggleLoadingIndicatorManagerEnabled() {
    components.getLoadingIndicatorManager().toggleEnabled();
  }

  /**
   * Returns the registration in its native form so a script can end it.
   */
  private static final JavaScriptObject showLoadingNative() {
    return showLoading().toNative();
  }

  /**
   * Returns def when the current state has no such parameter.
   */
  public static final String _get_url_param(String name, String def) {
    String val = state.getParameter(name);
    return val != null ? val : def;
  }

  /**
   * The result view type comes from the "extSearchViewType" option.
   */
  public static final void findsimilar_extsearch(String morelikethisquery) {
    SearchBox.findSimilar(Options.get().getString("extSearchViewType"), morelikethisquery);
  }

  public static final boolean openGwtEditForm(final String formPropsSpec) {
    final HashMap<String, String> props = new HashMap<String, String>();

    // convert the incoming formPropsSpec -- which looks like a URL or historyToken -- into a ViewState
    // to reuse its parser and store the values in the properties to pass to the dialog.
    ViewState formProps = ViewState.fromUrl(formPropsSpec);

    // The parsed type goes in as "form" first, and all parameters are copied after it, so a
    // parameter named "form" overrides the type. Example: type T with a=1 gives {form=T, a=1}.
    props.put("form", formProps.getType());
    props.putAll(formProps.getParameterMap());

    FormDialog.createFormDialog(props).render();

    // Always true once the dialog has been asked to render.
    return true;
  }

  /**
   * Same result as findEntryIdsForPageAction: entry region ids, or feed region ids when there are
   * none.
   */
  public static final String getAllPageEntryIds() {
    return findEntryIdsForPageAction();
  }

  /**
   * A view answer's root view (named "", GwtConnector's wrapping with its "rData") brings the root
   * data; a bare redirect answer has none and leaves the root data as it is.
   */
  private static final void applyRootState(ViewRequest request, ViewData view) {
    // Only a root view answer carries root data; a null view or any other name leaves the root
    // data as it is.
    if (view != null && "".equals(view.getName())) {
      setRootState(request, view);
    }
  }

  public static final void setRootState(ViewRequest request, ViewData rootViewData) {
    RootData newRootData = rootViewData.getRootData();
    // A root view without root data is logged, and the previous root data stays in force.
    if (newRootData == null) {
      GwtUtil.logError(
          new IllegalArgumentException(),
          "The root data was missing on this response. This likely means that the server sent an invalid response.");
    } else {
      applyRootData(request, newRootData);
    }
  }

  private static final void applyRootData(ViewRequest request, RootData newRootData) {

    // Without a requesting user the answer is rejected whole; the old root data and router stay as
    // they were.
    if (newRootData.requestingUser == null) {
      GwtUtil.logError(
          new IllegalArgumentException(),
          "The requesting user was not set on the root data. This likely means that the server sent an invalid response.");
      return;
    }

    // A request counts as normal when it is a refresh or navigation, or when no user is known yet,
    // for example on the first answer.
    final boolean wasNormalRequest = request.isRefresh() || request.isNavigate() || ViewEngine.rootData.requestingUser.getUser() == null;

    // All four events are built before the swap below, because each one compares the current root
    // data with the new one.
    final UserChangeEvent userChange = getUserChangeEvent(newRootData);
    final ProjectChangeEvent projectChange = getProjectChangeEvent(newRootData);
    final TargetUserChangeEvent targetUserChange = getTargetUserChangeEvent(newRootData);
    final SingleSignOnStatusChangeEvent ssoStatusChange = getSingleSignOnStatusChangeEvent(newRootData);

    final RootData oldRootData = ViewEngine.rootData;

    ViewEngine.rootData = newRootData;

    if (wasNormalRequest) {
      ListManager lists = components.getListManager();

      if (lists != null) {
        // Only normal requests notify the list manager, when one is configured.
        lists.onNormalRequest();
      }
    }
    else {
      // keep the previous values for non-"normal" requests
      ViewEngine.rootData.targetProjects = oldRootData.targetProjects;
      // A background answer keeps the previous target projects, target user, volume index and
      // draft preview flag, so a side request cannot change the page context.
      ViewEngine.rootData.targetUser = oldRootData.targetUser;
      ViewEngine.rootData.volumeIndex = oldRootData.volumeIndex;
      ViewEngine.rootData.draftPreviewMode = oldRootData.draftPreviewMode;
    }

    // The user change is fired for every kind of request; project and target-user changes only for
    // normal ones.
    Global.fireGlobal(userChange);

    // Publishes the visitor flag to scripts on the document element.
    setIsVisitor(ViewEngine.rootData.requestingUser.getUser().isVisitor());

    // Compares the old and new requesting users to start, restart or stop the router.
    ensureMessageRouter(oldRootData.requestingUser.getUser(), ViewEngine.rootData.requestingUser.getUser());

    if (wasNormalRequest) {
      Global.fireGlobal(projectChange);
      Global.fireGlobal(targetUserChange);

      // Cleared only by a normal request, so a background answer before the first navigation does
      // not end first-view handling.
      if (isFirstView) {
        isFirstView = false;
      }
    }

    Global.fireGlobal(ssoStatusChange);

    // publish the unread notification count
    if (rootData.unreadNotificationCount >= 0) {
      // The unread count is published as a "notification" server message for the requesting user,
      // so listeners receive it as if the server had pushed it.
      Message message = new Message("notification", rootData.requestingUser.getUser().getId());
      message.putProperty("unread", String.valueOf(rootData.unreadNotificationCount));
      Global.events.fireEvent(new ServerMessageEvent(message));
    }
  }

  /**
   * Swaps the project class on the root element. Example: moving from project "alpha" to no
   * project removes "tp-space-alpha" and adds "tp-spaces".
   */
  private static void setProjectStyleName(Project oldproject, Project newproject) {
    Element html = Document.get().getDocumentElement();
    html.removeClassName(makeProjectStyleName(oldproject));
    html.addClassName(makeProjectStyleName(newproject));
  }

  private static final String makeProjectStyleName(Project project) {
    return project != null ? "tp-space-" + project.getName() : "tp-spaces";
  }

  // exposes the visitor flag to scripts as 1/0 on the document element
  public static native void setIsVisitor(boolean visitor) /*-{
      $doc.documentElement.isVisitor = visitor ? 1 : 0;
  }-*/;

  /**
   * Handles the answer to one get request. Stale answers, from navigations that were superseded,
   * only complete their loading registration; current ones update root data, render and finish the
   * navigation.
   */
  private static final class LocalGetCallback implements AsyncCallback<ViewData> {
    private final ViewCallback callback;
    private final boolean scrollToTop;
    private final ViewRequest request;
    private final LoadingRegistration loadingRequest;

    /**
     * Exists only for navigations; null for other requests.
     */
    private final Timer timerForSlowLoad;

    private static final Timer createTimerForSlowLoading(final ViewRequest request, final LoadingRegistration loadingRequest) {
      // Other requests never show the slow-loading notice.
      if (request.isNavigate()) {
        Timer timerForSlowLoad = new SlowLoadTimer(request.getSequenceNumber(), loadingRequest);
        timerForSlowLoad.schedule(SLOW_LOAD_THRESHOLD_MILLISECONDS);

        return timerForSlowLoad;
      }

      return null;
    }

    private LocalGetCallback(ViewCallback callback, boolean scrollToTop, ViewRequest request, LoadingRegistration loadingRequest) {
      this.callback = callback;
      this.scrollToTop = scrollToTop;
      this.request = request;
      this.loadingRequest = loadingRequest;
      this.timerForSlowLoad = createTimerForSlowLoading(request, loadingRequest);
    }

    @Override
    public final void onSuccess(ViewData view) {
      // Cancelling also reports onCanceled to the registration, through SlowLoadTimer.cancel.
      if (timerForSlowLoad != null) {
        timerForSlowLoad.cancel();
      }

      // A navigation started after this request makes its answer stale, and it is then dropped
      // unrendered.
      if (isCurrentRequest()) {
        onCurrentRequestSuccess(view);
      }
      else {
        onOtherRequestSuccess();
      }
    }

    @Override
    public final void onFailure(Throwable t) {
      GwtUtil.logWarning(t, "Request failed");

      if (timerForSlowLoad != null) {
        timerForSlowLoad.cancel();
      }

      // Failures are handled whether stale or not; the navigation-complete event fires only for
      // the current navigation.
      defaultOnFailedRequest(request, callback, t);
      loadingRequest.onCompleted();

      if (isCurrentNavigation()) {
        Global.events.fireEvent(new NavigationCompleteEvent(state));
      }
    }

    private final void onOtherRequestSuccess() {
      loadingRequest.onCompleted();
    }

    private final void onCurrentRequestSuccess(ViewData view) {
      // Root data is applied before beforeRender runs, so the callback already sees the new user
      // and projects.
      applyRootState(request, view);

      if (callbackRequiresDefault(view, request, callback)) {
        fireDOMChange();

        // Scrolling happens before rendering, so the new view starts at the top.
        if (scrollToTop) {
          Document.get().setScrollTop(0);
        }

        ViewEngine.defaultOnSuccessfulRequest(view, request, callback, loadingRequest);
      }
      else {
        // The callback rendered the view itself, so only the loading registration is closed here.
        loadingRequest.onCompleted();
      }

      if (isCurrentNavigation()) {
        ViewEngine.onNavigationComplete();
        Global.events.fireEvent(new NavigationCompleteEvent(state));

        // A refresh keeps the scroll position instead of jumping to the state's anchor.
        if(!request.isRefresh()){
          ViewEngine.scrollToAnchor(state);
        }


        Proteus.fireEvent(Proteus.StandardEventType.LOAD);
      }
    }

    private final boolean isCurrentNavigation() {
      return request.isNavigate() && isCurrentRequest();
    }

    private final boolean isCurrentRequest() {
      return isCurrentNavigateSequenceNumber(request.getSequenceNumber());
    }
  }

  /**
   * Fills deferred placeholders. Results are matched to the requested views by list index, and
   * each view's "-id" property names its placeholder element. Stale answers are dropped, and
   * placeholders no longer in the page are skipped.
   */
  private static final class DeferredViewsRequestCallback implements AsyncCallback<ArrayList<ViewData>> {
    private final ArrayList<ViewData> views;
    private final ViewRequest request;
    private final int currentSequence;

    private DeferredViewsRequestCallback(ArrayList<ViewData> views, ViewRequest request, int currentSequence) {
      this.views = views;
      this.request = request;
      this.currentSequence = currentSequence;
    }

    @Override
    public final void onSuccess(ArrayList<ViewData> results) {
      if (!isCurrentNavigateSequenceNumber(currentSequence)) {
        GwtUtil.consoleInfo("Ignoring stale results for deferred views requests");
        return;
      }

      final int sz = views.size();
      for (int i = 0; i < sz; i++) {
        ViewData view = views.get(i);
        ViewData result = results.get(i);

        String id = view.getProperty("-id");

        Element elm = DOM.getElementById(id);

        GWT.log("Looking for element with id=" + id + " elm=" + elm);

        if (elm != null) {
          // A "-html" view puts the raw server output into the placeholder; any other view is
          // rendered and its widget replaces the placeholder.
          if (view.getPropertyBoolean("-html", false)) {
            final String output = result.getOutput();
            elm.setInnerHTML(output);
          }
          else {
            // Wrapping the placeholder lets the rendered widget be attached in the placeholder's
            // place.
            ExtendedHTMLPanel parent = ExtendedHTMLPanel.get(elm);
            renderView(request, result, parent, new DeferredViewRenderCompleteCallback(parent, elm));
          }
        }
      }
    }

    @Override
    public final void onFailure(Throwable caught) {
      GwtUtil.logWarning(caught, "deferred requests failed");
    }
  }

  /**
   * Tries the anchor strategies in a fixed order and stops at the first that succeeds: item
   * region, entry area, related tab, then a named anchor in the body.
   */
  private static final class AnchorNavigationCommand implements Scheduler.ScheduledCommand {
    private final String anchor;

    private AnchorNavigationCommand(String anchor) {
      this.anchor = anchor;
    }

    @Override
    public final void execute() {
      if (scrollToFirstMatchingItemRegion()) {
        return;
      }

      if (openAndScrollToSingleEntryArea()) {
        return;
      }

      if (openAndScrollToSingleEntryRelatedTab()) {
        return;
      }

      scrollToGenericNamedAnchor();
    }

    private final void scrollTo(Element elm) {
      ElementPanel.scrollToTopOfElement(elm, SCROLL_TO_TOP_PADDING);
    }

    /**
     * The item is scrolled to and highlighted before the region is built. If the region cannot be
     * built, false lets the later strategies run as well.
     */
    private final boolean scrollToFirstMatchingItemRegion() {
      // ITEM: find and scroll to the first item match and pop-open the item details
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
      // Opens the item details popup at the matched item.
      ViewEngine.components.showItemHoverAtItem(itemRegion);

      return true;
    }

    private final boolean openAndScrollToSingleEntryArea() {
      // entry areas are not handled yet
      return false;
    }

    private final boolean openAndScrollToSingleEntryRelatedTab() {
      // ENTRY: related tab
      if (anchor.startsWith("rel-")) {
        // Example: anchor "rel-files" selects the "files" tab in the "related" group; substring(4)
        // removes the "rel-" prefix.
        TabItem item = TabManager.setSelectedItemByGlobalName("related", anchor.substring(4));
        if (item != null) {
          scrollTo(item.tab.getElement());
          return true;
        }
      }

      return false;
    }

    /**
     * Searches only under the "body" element and scrolls to the first match.
     */
    private final boolean scrollToGenericNamedAnchor() {
      // fall back to inline named anchors
      GQuery matchingNamedAnchors = GQuery.$("a[name=" + anchor + "]", Document.get().getElementById("body"));
      // there should only be one
      if (matchingNamedAnchors.isEmpty()) {
        return false;
      }

      Element elm = matchingNamedAnchors.get(0);
      scrollTo(elm);
      return true;
    }
  }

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
      // The view state spec is parsed again on every call.
      return ViewState.fromLocalUrl(viewStateSpec);
    }

    @Override
    public final OnSaveMode getOnSaveForEdit() {
      if (editOnSaveSpec == null || editOnSaveSpec.trim().isEmpty()) {
        return null; // get from calendar component
      }
      return OnSaveMode.fromString(editOnSaveSpec);
    }

    @Override
    public final OnSaveMode getOnSaveForCopy() {
      if (copyOnSaveSpec == null || copyOnSaveSpec.trim().isEmpty()) {
        return null; // get from calendar component
      }
      return OnSaveMode.fromString(copyOnSaveSpec);
    }
  }

  private static final class DeferredViewRenderCompleteCallback implements RenderCompleteCallback {
    private final ExtendedHTMLPanel parent;
    private final Element elm;

    private DeferredViewRenderCompleteCallback(ExtendedHTMLPanel parent, Element elm) {
      this.parent = parent;
      this.elm = elm;
    }

    /**
     * Only a non-null widget replaces the placeholder; otherwise the placeholder stays in the
     * page.
     */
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
   * One link in a chain of deferred-view chunks, each holding at most
   * BATCHED_DEFERRED_VIEWS_CHUNK_SIZE_MAX views and all stamped with the same sequence number.
   */
  private static final class DeferredViewBatchChunk {
    private final int currentSequence;
    private final ArrayList<ViewData> views;

    private DeferredViewBatchChunk next;

    private DeferredViewBatchChunk(int currentSequence) {
      this.currentSequence = currentSequence;
      this.views = new ArrayList<ViewData>();
    }

    /**
     * Returns the chunk to add to next. When this one is full, a new chunk is linked after it and
     * takes the view; the caller must keep using the returned chunk.
     */
    public final DeferredViewBatchChunk add(ViewData view) {
      if (views.size() >= ViewEngine.BATCHED_DEFERRED_VIEWS_CHUNK_SIZE_MAX) {
        next = new DeferredViewBatchChunk(currentSequence);
        next.add(view);
        return next;
      }
      else {
        views.add(view);
        return this;
      }
    }

    public final void get(final ViewRequest request) {
      // An empty chunk, for example when every view was requested separately, sends nothing.
      if (views.isEmpty()) {
        return;
      }

      DeferredViewsRequestCallback mainCallback = new DeferredViewsRequestCallback(views, request, currentSequence);
      // The inner callback renders the results, and the wrapper requests the next chunk once this
      // one has answered.
      ChunkedDeferredViewsRequestCallback callback = new ChunkedDeferredViewsRequestCallback(mainCallback, request, currentSequence, this);
      ViewServiceFactory.getViewService().getDeferred(views, state, skinName, callback);
    }

    public final boolean hasNext() {
      return next != null ? true : false;
    }

    public final DeferredViewBatchChunk next() {
      return next;
    }
  }

  /**
   * Links the chunks into a sequence: after a current answer is rendered, or after any failure,
   * the next chunk is requested.
   */
  private static final class ChunkedDeferredViewsRequestCallback implements AsyncCallback<ArrayList<ViewData>> {
    private final DeferredViewsRequestCallback callback;
    private final ViewRequest request;
    private final int currentSequence;
    private final DeferredViewBatchChunk chunk;

    private ChunkedDeferredViewsRequestCallback(DeferredViewsRequestCallback callback, ViewRequest request, int currentSequence, DeferredViewBatchChunk chunk) {
      this.callback = callback;
      this.request = request;
      this.currentSequence = currentSequence;
      this.chunk = chunk;
    }

    @Override
    public final void onSuccess(ArrayList<ViewData> results) {
      // A stale answer returns before requestNextBatch, so the remaining chunks of that superseded
      // navigation are never requested.
      if (!isCurrentNavigateSequenceNumber(currentSequence)) {
        GwtUtil.consoleInfo("Ignoring stale results for deferred views requests");
        return;
      }

      callback.onSuccess(results);
      requestNextBatch();
    }

    @Override
    public final void onFailure(Throwable caught) {
      callback.onFailure(caught);
      // A failed chunk still lets the rest of the chain run.
      requestNextBatch();
    }

    private final void requestNextBatch() {
      if (chunk.hasNext()) {
        chunk.next().get(request);
      }
    }
  }

  /**
   * Completes a default render: adds the widget to "bd", calls afterRender, then closes the
   * loading registration.
   */
  private static final class DefaultSuccessfulRequestRenderCallback implements RenderCompleteCallback {
    private final ViewRequest request;
    private final ViewCallback callback;
    private final LoadingRegistration loadingRequest;
    private final Panel bd;

    private DefaultSuccessfulRequestRenderCallback(ViewRequest request, ViewCallback callback, LoadingRegistration loadingRequest, Panel bd) {
      this.request = request;
      this.callback = callback;
      this.loadingRequest = loadingRequest;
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

      loadingRequest.onCompleted();
    }
  }

  /**
   * Handles a batch answer. Results are matched to requests by index; there is no staleness check.
   */
  private static final class LocalBatchCallback implements AsyncCallback<ArrayList<ViewData>> {
    private final ViewCallback callback;
    private final boolean scrollToTop;
    private final ArrayList<ViewRequest> requests;
    private final LoadingRegistration loadingRequest;

    private LocalBatchCallback(ViewCallback callback, boolean scrollToTop, ArrayList<ViewRequest> requests, LoadingRegistration loadingRequest) {
      this.requests = requests;
      this.scrollToTop = scrollToTop;
      this.callback = callback;
      this.loadingRequest = loadingRequest;
    }

    @Override
    public final void onSuccess(ArrayList<ViewData> views) {
      // DOM change and scroll happen once, before the first view that takes the default path.
      boolean didDefault = false;

      int sz = requests.size();
      for (int i = 0; i < sz; i++) {
        ViewRequest request = requests.get(i);
        ViewData view = views.get(i);
        applyRootState(request, view);

        if (callbackRequiresDefault(view, request, callback)) {
          if (!didDefault) {
            didDefault = true;

            fireDOMChange();

            if (scrollToTop) {
              Document.get().setScrollTop(0);
            }
          }

          // Each view renders with a NO_OP registration; the batch registration is closed after
          // the loop.
          defaultOnSuccessfulRequest(view, request, callback);
        }
      }

      loadingRequest.onCompleted();
    }

    /**
     * Each request is sent through failure handling with the same throwable.
     */
    @Override
    public final void onFailure(Throwable t) {
      for (ViewRequest request : requests) {
        defaultOnFailedRequest(request, callback, t);
      }
      loadingRequest.onCompleted();
    }
  }

  /**
   * Adapts a JavaScript object of optional functions to ViewCallback. A missing function means the
   * default answer, true, and the functions are called with no arguments.
   */
  private static final class NativeViewCallback implements ViewCallback {
    private final JsArray<JavaScriptObject> callbacks;

    private NativeViewCallback(JsArray<JavaScriptObject> callbacks) {
      this.callbacks = callbacks;
    }

    @Override
    public final boolean beforeRender(ViewRequest request, ViewData view) {
      JavaScriptObject callback = GwtUtil.getObject(callbacks, "beforeRender");
      if (callback == null) {
        return true;
      }
      else {
        return GwtUtil.callBoolean(callback);
      }
    }

    @Override
    public final void afterRender(ViewRequest request, ViewData view) {
      JavaScriptObject callback = GwtUtil.getObject(callbacks, "afterRender");
      if (callback != null) {
        GwtUtil.callVoid(callback);
      }
    }

    @Override
    public final boolean onFailure(ViewRequest request, Throwable t) {
      JavaScriptObject callback = GwtUtil.getObject(callbacks, "onFailure");
      if (callback == null) {
        return true;
      }
      else {
        return GwtUtil.callBoolean(callback);
      }
    }
  }

  private static final class DeferredViewProcessor implements Scheduler.ScheduledCommand {
    private final ViewRequest request;
    private final int currentSequence;

    private DeferredViewProcessor(ViewRequest request, int currentSequence) {
      this.request = request;
      this.currentSequence = currentSequence;
    }

    @Override
    public final void execute() {
      // A navigation since scheduling has already emptied the queue, so nothing runs for it.
      if (isCurrentNavigateSequenceNumber(currentSequence)) {
        processDeferredViews(request, currentSequence);
      }
    }
  }

  /**
   * Fires once after SLOW_LOAD_THRESHOLD_MILLISECONDS for a navigation request and tells the
   * loading registration whether to show the slow-loading state.
   */
  private static final class SlowLoadTimer extends Timer {
    private final int currentNavigationSequenceNumber;
    private final LoadingRegistration loadingRequest;

    private SlowLoadTimer(int currentNavigationSequenceNumber, LoadingRegistration loadingRequest) {
      this.currentNavigationSequenceNumber = currentNavigationSequenceNumber;
      this.loadingRequest = loadingRequest;
    }

    @Override
    public final void run() {
      // Slow loading is reported only for the current navigation, and only when firing
      // LOADING_SLOW returns true; otherwise the registration gets onCanceled.
      if (shouldNotifySlowLoading()) {
        loadingRequest.onSlow();
      }
      else {
        loadingRequest.onCanceled();
      }
    }

    @Override
    public final void cancel() {
      super.cancel();

      // cancel reports onCanceled every time it is called, whether or not the timer has already
      // run.
      loadingRequest.onCanceled();
    }

    private final boolean shouldNotifySlowLoading() {
      if (currentNavigationSequenceNumber != ViewEngine.getNavigateSequenceNumber()) {
        return false;
      }

      if (Proteus.fireEvent(Proteus.StandardEventType.LOADING_SLOW)) {
        return true;
      }

      return false;
    }
  }

  private static final GwtUtil.AlertMessageHandler PREFERRED_ALERT_MESSAGE_HANDLER = new GwtUtil.AlertMessageHandler() {
    @Override
    public final void showMessage(String msg) {
      messageStatusBar.showMessage(msg, false);
    }
  };

  // ================================================================================================
  // forward server message events to Proteus.StandardEventType.SERVER_MESSAGE
  // ================================================================================================

  private static final ServerMessageHandler SERVER_MESSAGE_EVENT_ADAPTER = new ServerMessageHandler() {
    @Override
    public final void onServerMessage(ServerMessageEvent event) {
      Proteus.fireEvent(Proteus.StandardEventType.SERVER_MESSAGE, event.getMessage().getOptions());
    }
  };

  // ================================================================================================
  // forward web socket status change events to Proteus.StandardEventType.WEBSOCKET_STATUS_CHANGE
  // ================================================================================================

  private static final WebSocketStatusChangeHandler WEBSOCKET_EVENT_ADAPTER = new WebSocketStatusChangeHandler() {
    @Override
    public void onStatusChange(WebSocketStatusChangeEvent event) {
      HashMap<String, String> data = new HashMap<>();
      // The status name is lowercased, for example RECONNECTING_AUTO becomes "reconnecting_auto".
      data.put("status", event.getStatus().name().toLowerCase());
      Proteus.fireEvent(Proteus.StandardEventType.WEBSOCKET_STATUS_CHANGE, Options.create(data));
    }
  };


  // ================================================================================================
  // forward DOM change events to Proteus.StandardEventType.DOM_CHANGE
  // ================================================================================================

  private static final DOMChangeHandler DOM_CHANGE_EVENT_ADAPTER = new DOMChangeHandler() {
    @Override
    public final void onDOMChange(DOMChangeEvent event) {
      Proteus.fireEvent(Proteus.StandardEventType.DOM_CHANGE);
    }
  };

  // ================================================================================================
  // forward broadcast region events to Proteus.StandardEventType.REGION_EVENT
  // ================================================================================================

  private static final BroadcastRegionEventHandler BROADCAST_REGION_EVENT_ADAPTER = new BroadcastRegionEventHandler() {
    @Override
    public final void onBroadcastRegionEvent(BroadcastRegionEvent event) {
      Proteus.fireEvent(Proteus.StandardEventType.REGION_EVENT, event.getNativeState()); // TODO get options map
    }
  };

  // ================================================================================================
  // forward published form field change events to Proteus.StandardEventType.FORM_FIELD_VALUE_CHANGE
  // ================================================================================================

  private static final PublishedFieldValueChangeHandler PUBLISHED_FIELD_VALUE_CHANGE_EVENT_ADAPTER = new PublishedFieldValueChangeHandler() {
    @Override
    public final void onPublishedFieldChange(PublishedFieldValueChangeEvent event) {
      Proteus.fireEvent(Proteus.StandardEventType.FORM_FIELD_VALUE_CHANGE, event.data);
    }
  };

  // ================================================================================================
  // forward feed item expansion state events to Proteus.StandardEventType.FEED_ITEM_EXPAND/COLLAPSE
  // ================================================================================================

  private static final FeedItemExpansionStateChangeHandler FEED_ITEM_EXPANSION_STATE_CHANGE_EVENT_ADAPTER = new FeedItemExpansionStateChangeHandler() {
    @Override
    public final void onFeedItemExpansionStateChange(FeedItemExpansionStateChangeEvent event) {
      JavaScriptObject obj = getEventStateObject(event);

      if (event.isExpand()) {
        Proteus.fireEvent(Proteus.StandardEventType.FEED_ITEM_EXPAND, obj);
      }
      else {
        Proteus.fireEvent(Proteus.StandardEventType.FEED_ITEM_COLLAPSE, obj);
      }
    }

    // Builds {rg: {region map, element}}. The DOM element is added natively because a JSONObject
    // holds only JSON values.
    private final JavaScriptObject getEventStateObject(FeedItemExpansionStateChangeEvent event) {
      final FeedRegion region = event.getFeedRegion();

      final JSONObject json = new JSONObject();
      json.put("rg", Options.create(region.toHashMap()).getJSONObject());

      final JavaScriptObject obj = json.getJavaScriptObject();
      applyRegionElement(obj, region.getElement());

      return obj;
    }

    private final native void applyRegionElement(JavaScriptObject obj, Element element) /*-{
        obj.rg.element = element;
    }-*/;
  };

  // ================================================================================================
  // server message logger
  // ================================================================================================

  public static final class ConsoleLoggingServerMessageHandler implements ServerMessageHandler {
    @Override
    public final void onServerMessage(ServerMessageEvent event) {
      GwtUtil.consoleDebug("ServerMessageEvent: " + event.getMessage());
    }
  }

  // ================================================================================================
  // MessageRouter
  // ================================================================================================

  private static final class DefaultMessageRouterParameters implements MessageRouter.Parameters {
    @Override
    public final int getCurrentUserId() {
      // Reads the current user on each call, so a restarted router uses the id of the new user.
      return ViewEngine.getUser().getId();
    }

    @Override
    public final String getBrowserId() {
      return ViewEngine.getBrowserId();
    }
  }

  // ================================================================================================
  // Logout handler
  // ================================================================================================

  private static final class LogoutHandler implements ServerMessageHandler {
    @Override
    public final void onServerMessage(ServerMessageEvent event) {
      // A "logout" message from the server sends the browser to the logout address built from the
      // current state.
      if ("logout".equals(event.getMessage().getName())) {
        ViewEngine.redirect(state.toLogout());
      }
    }
  }
}
