/*
 * Drives expansion, keyboard navigation, clicks and drag-reordering for feed entries and
 * section-table rows. The constructor registers these handlers on the global event bus and creates
 * a ListManager for expansion, navigation, websocket, server-message and form-result events.
 * Expanding a feed requests a "feedentry_" view for it, and the callback writes the returned HTML
 * into the feed's expanded element and animates it open. Collapsing plays a closing animation
 * whose completion clears that element and marks the feed collapsed. Section-table rows are
 * refreshed in place through an SDL request and a page-level JavaScript function, and the whole
 * view is refreshed when no inline request can be sent.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.animation.client.Animation;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.KeyCodes;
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
     * Length of the open and close animations, in milliseconds.
     */
    static private final int FEED_DURATION = 250;

    /**
     * Animates an element's pixel height between 1 and the scrollHeight that was measured when the
     * animation was constructed.
     */
    private static class FeedAnimation extends Animation{
	private boolean opening;
	private final boolean isOpen;
	private final int scrollHeight;
	private final int duration;
	private final boolean isBottom;
	private final int scrollTop;
	private final Element elm;
	
	/**
	 * Overflow is hidden and, when opening, the height is set to 1px before scrollHeight and the
	 * window scroll position are read. Those readings stay fixed for every later frame.
	 */
	public FeedAnimation(Element elm, boolean open, int duration, boolean isBottom) {
	    this.elm = elm;
	    elm.getStyle().setOverflow(Style.Overflow.HIDDEN);
	    // when opening, start the animation from a height of 1px
	    if (open){
		elm.getStyle().setHeight(1, Style.Unit.PX);
	    }
	    isOpen = open;
	    scrollHeight = elm.getPropertyInt("scrollHeight");
	    scrollTop = Window.getScrollTop();
	    this.duration = duration;
	    this.isBottom = isBottom;
	}
	public void play(){
	    cancel();
	    // The direction is reset from isOpen on each play, after any running instance has been
	    // cancelled.
	    opening = isOpen;
	    run(duration);
	}
	@Override
	protected void onUpdate(double progress){
	    // With scrollHeight 200 and progress 0.25, an opening frame sets the height to 50 and a
	    // closing frame sets it to 150.
	    int height = (int)(progress * scrollHeight);
	    if (!opening){
		height = scrollHeight - height;
	    }
	    height = Math.max(height, 1); // height must be >0 or else there are always scroll bars on this element
	    elm.getStyle().setHeight(height, Style.Unit.PX);
	    if (isBottom){
		// In bottom mode the window scrolls up by the amount collapsed so far, never below 0; with
		// scrollTop 500, scrollHeight 200 and height 150, it scrolls to 450.
		Window.scrollTo(Window.getScrollLeft(),Math.max(scrollTop - (scrollHeight - height), 0));
	    } else {
		ElementPanel.simpleScrollIntoView(elm.getParentElement());
	    }
	}
	@Override
	protected void onComplete(){
	    // After the last frame, the fixed pixel height is replaced with auto so later content
	    // changes are not clipped.
	    elm.getStyle().setProperty("height","auto");
	}
    }

    /**
     * Handles the "feedentry_" response entirely inside beforeRender, writing the expanded HTML
     * and rendering child views itself.
     */
    private static final class FeedExpansionViewCallback implements ViewCallback {

	private final FeedRegion feed;
	private final FeedRegion.FeedElements divs;
	private final boolean wasExpanded;

	private FeedExpansionViewCallback(FeedRegion feed, FeedRegion.FeedElements divs, boolean wasExpanded) {
	    this.feed = feed;
	    this.divs = divs;
	    this.wasExpanded = wasExpanded;
	}
	
	/**
	 * A null view writes nothing and starts no animation; false is returned either way.
	 */
	public final boolean beforeRender(ViewRequest request,ViewData view) {
	    if (view != null) {
		handleResponse(request, view);
	    }
	    return false;
	}
	
	/**
	 * Non-HTML children go to their registered renderers. The first HTML child's output fills
	 * divs.fe, and then that child's own children are rendered. A placeholder message is written
	 * when there is no HTML child or its output is null.
	 */
	private final void handleResponse(ViewRequest request, ViewData view) {

	    ViewData html = null;

	    for (ViewData child : view.getChildren()) {
		if ("HTML".equals(child.getName())) {
		    // only the first HTML child is used as the expanded rendering
		    if (html == null) {
			html = child;
		    }
		} else {
		    tryToRender(request, child);
		}
	    }

	    if (html == null) {
		divs.fe.setInnerHTML("[Failed to retrieve expanded feed rendering]");
	    } else {
		String output = html.getOutput();
		if (output == null) {
		    divs.fe.setInnerHTML("[Failed to retrieve expanded feed rendering]");
		} else {
		    divs.fe.setInnerHTML(output);
		}
		for (ViewData child : html.getChildren()) {
		    tryToRender(request, child);
		}
	    }

	    // Only a feed that was collapsed before the request animates open; an already expanded
	    // feed just gets its content replaced.
	    if (!wasExpanded) {
		FeedManager.getDefaultFeedAnimation(divs.fx, true, FEED_DURATION, false).play();
	    }
	    ViewEngine.components.showItemHoverOnFeedExpand(feed);

	    // The expanded event fires after the content is in place.
	    Global.events.fireEvent(new FeedItemExpansionStateChangeEvent(feed,true));
	}

	public final void afterRender(ViewRequest request,ViewData view) {
	    GWT.log("This should not be invoked");
	}
	
	public final boolean onFailure(ViewRequest request, Throwable t) {
	    return true;
	}

	/**
	 * Looks up a renderer by view name. A missing renderer or a render exception is only logged,
	 * so the remaining children still render.
	 */
	private final void tryToRender(ViewRequest request,ViewData view) {
	    ViewRenderer<?> renderer = ViewEngine.views.get(view.getName());
	    if (renderer == null) {
		GWT.log("Failed to identify a ViewRenderer for " + view.getName());
		return;
	    }

	    try {
		renderer.render(request, view,null);
	    } catch (Exception e) {
		GWT.log("Failed to render view " + view, e);
	    }
	}
    }

    /**
     * Adapter for RowDragDrop: a drop sends a moveListItem request with the ids of the moved row
     * and its neighbours, and ignores the response.
     */
    public static class FeedRows implements RowDragDrop.HasRows<FeedRegion>
    {
	public boolean onDrop(FeedRegion previous, FeedRegion row, 	FeedRegion next)
	{
	    // A drop with no row, or with neither neighbour, sends nothing and returns false; a single
	    // missing neighbour is sent as a null id.
	    if (row == null || (previous==null && next==null))
	    {
		return false;
	    }

	    String selectedId = getRowId(row);
	    String previousId = getRowId(previous);
	    String nextId     = getRowId(next);
	    // Carries the data attributes of the nearest ancestor with class "list", or null when
	    // there is no such ancestor.
	    HashMap<String,String> listDataAttributes = getListData(row);
		ViewServiceFactory.getEditService().moveListItem(
	      new MoveListItemOperation(selectedId,previousId,nextId,listDataAttributes), 
	      AsyncSuccessCallback.noOp());
	    return true;
	}

	private String getRowId(FeedRegion row)
	{
	    return row != null ? row.getFqid() : null;
	}

	private HashMap<String,String> getListData(FeedRegion row)
	{
	    Element element = row.getElement();
	    Element list = ElementPanel.findParentByClassName(element, "list");
	    if (list != null)
	    {
		return GwtUtil.getDataAttributes(list);
	    }
	    return null;
	}

	public FeedRegion	getPrevious(FeedRegion row)
	{
	    return row.getUp();
	}

	public FeedRegion	getNext(FeedRegion row)
	{
	    return row.getDown();
	}
    }

    private final ListManager listManager;

    private static final FeedAnimation getDefaultFeedAnimation(Element elm, boolean open, int duration, boolean isBottom) {
      return new FeedAnimation(elm, open, duration, isBottom);
    }

    /**
     * On completion this clears the expanded HTML, marks the feed collapsed, announces the DOM
     * change and fires the collapsed event. Collapsed state therefore changes only when the
     * animation ends, while opening sets expanded state as soon as the request is issued.
     */
    private static final FeedAnimation getHideFeedAnimation(final FeedRegion feed, final FeedRegion.FeedElements divs, boolean isBot) {
	return new FeedAnimation(divs.fx, false, FEED_DURATION, isBot) {
	  @Override
	  public void onComplete(){
	      super.onComplete();
	      divs.fe.setInnerHTML("");
	      feed.setExpanded(false);
	      ViewEngine.fireDOMChange();

	      Global.events.fireEvent(new FeedItemExpansionStateChangeEvent(feed,false));

	  }

	};
    }


    /**
     * Routes table-row clicks and key presses to the same handlers feeds use; TableRowRegion fits
     * their FeedRegion wildcard.
     */
    protected class SectionTableHandler implements ClickRegionHandler<TableRowRegion>, KeyPressRegionHandler<TableRowRegion>
    {
  	public void onClick(ClickRegionEvent<TableRowRegion> event)
  	{
  	    handleClick(event);
  	}

	public void onKeyPress(KeyPressRegionEvent<TableRowRegion> event)
	{
	    handleKeyPress(event);
	}
    }

    /**
     * Takes the row HTML from an "HTML" child, or otherwise from the whole output. When a "json"
     * child exists, it also takes that child's "data" property as the name and its parsed output,
     * then passes everything to the page-level row update.
     */
    private static final class RefreshedSectionTableRowCallback extends AsyncLoadingCallback<ViewData>
    {
	private final String fqidSpec;
	private final String id;

	private RefreshedSectionTableRowCallback(String fqidSpec, String id)
	{
	    this.fqidSpec = fqidSpec;
	    this.id = id;
	}

	@Override
	protected final void onSuccessImpl(ViewData data)
	{
	    String name = null;
	    ViewData htmlViewData = data.getChildByName("HTML");
	    String row;
	    if (htmlViewData != null)
	    {
		row = htmlViewData.getOutput();
	    }
	    else
	    {
		// Getting data in plain html format.
		row = data.getOutput();
	    }
	    JavaScriptObject json = null;
	    ViewData jsonViewData = data.getChildByName("json");
	    if (jsonViewData != null)
	    {
		name = jsonViewData.getProperty("data");
		json = Options.parseStrict(jsonViewData.getOutput()).getJavaScriptObject();
	    }
	    // Without a "json" child, name and json are passed as null.
	    updateSectionTableRow(id, fqidSpec, row, name, json);
	}
    }

    protected class FeedHandler implements KeyPressRegionHandler<FeedRegion>,FocusRegionHandler<FeedRegion>,BlurRegionHandler<FeedRegion>,ClickRegionHandler<FeedRegion> {

	public void onFocus(FocusRegionEvent<FeedRegion> event) {
	    ElementPanel.toggleStyleName(event.getRegion().getElement(), "hover",true);
	}

	public void onBlur(BlurRegionEvent<FeedRegion> event) {
	    ElementPanel.toggleStyleName(event.getRegion().getElement(), "hover",false);
	}

	public void onKeyPress(KeyPressRegionEvent<FeedRegion> event) {
	    handleKeyPress(event);
	}

	public void onClick(ClickRegionEvent<FeedRegion> event) {
	    handleClick(event);
	}
    }

    public FeedManager() {
      FeedHandler feedHandler = new FeedHandler();
      Global.events.addHandler(FeedRegion.events.KEYPRESS,feedHandler);
      Global.events.addHandler(FeedRegion.events.FOCUS,feedHandler);
      Global.events.addHandler(FeedRegion.events.BLUR,feedHandler);
      Global.events.addHandler(FeedRegion.events.CLICK,feedHandler);
      Global.events.addHandler(FeedRegion.events.DRAG,new RowDragDrop(new FeedRows()));
      SectionTableHandler sectionTableHandler = new SectionTableHandler();
      Global.events.addHandler(TableRowRegion.events.CLICK, sectionTableHandler);
      Global.events.addHandler(TableRowRegion.events.KEYPRESS, sectionTableHandler);
      listManager = new ListManager();
      Global.events.addHandler(FeedItemExpansionStateChangeEvent.getType(),listManager);
      Global.events.addHandler(NavigationCompleteEvent.getType(), listManager);
      Global.events.addHandler(WebSocketStatusChangeEvent.getType(),listManager);
      Global.events.addHandler(ServerMessageEvent.getType(),listManager);
      Global.events.addHandler(FormResultEvent.getType(),listManager);
    }

    public ListManager getListManager()
    {
	return listManager;
    }

    public void toggleRegion(FeedRegion feed, ExpandRegion expand) {
	boolean show = !feed.isExpanded();
	// Passes the negated current flag: a collapsed feed opens and an expanded one closes.
	setFeedRegion(feed, expand,!feed.isExpanded());
    }

    /**
     * Builds a "feedentry_" request from ViewEngine.state.copy(), carrying the feed's ids, search
     * engine and task/show context, and keeping the current type as "fromtype".
     */
    public void refreshAndShowRegion(FeedRegion feed)
    {
	boolean wasExpanded = feed.isExpanded();
	FeedRegion.FeedElements divs = feed.getFeedElements();
	ViewState state = ViewEngine.state.copy();
	state.setParameter("fromtype", state.getType());
	state.setParameter("fqid", feed.getFqid());
	state.setParameter("docid",feed.getDocid());
	state.setParameter("proxyid",feed.getProxyId());
	state.setParameter("engine",feed.getExtSearchEngineName());
	state.setParameter("taskctx",feed.getProperty("taskctx"));
	state.setParameter("showctx",feed.getProperty("showctx"));
	state.setType("feedentry_");

	ViewEngine.get(state,new FeedExpansionViewCallback(feed,divs,wasExpanded));

	// Expanded state is set right after the request is issued. wasExpanded was captured earlier,
	// so the callback still knows whether to animate the feed open.
	if (!wasExpanded) {
	    feed.setExpanded(true);
	}
    }

    private void setFeedRegion(FeedRegion feed, ExpandRegion expand, boolean show) {
	if (show) {
	    refreshAndShowRegion(feed);
	} else {
	    FeedRegion.FeedElements divs = feed.getFeedElements();
	    boolean isBot = false;
	    if (expand != null)
	    {
		    String botparam = expand.getProperty("bot");
		    // Bottom mode applies only when the expand region's "bot" property equals "1".
		    // Keyboard toggles pass a null expand region, so they never use it.
		    isBot = botparam != null && "1".equals(botparam);
	    }
	    getHideFeedAnimation(feed,divs,isBot).play();
	}
    }

    private final void handleKeyPress(KeyPressRegionEvent<? extends FeedRegion> event) {

	FeedRegion feed = event.getRegion();
	String form = null;
	// Feeds whose "m" property is "task" enable the e, a, c and o form shortcuts; for other feeds
	// those keys do nothing and stay unhandled.
	String m = feed.getProperty("m");

	switch (event.getKeyCode()) {

	case 'F':
	case 'f':
	    toggleRegion(feed,null);
	    event.markHandled();
	    break;
	
	case KeyCodes.KEY_DOWN:
	case 'J':
	case 'j':
	case 63233:
	    FeedRegion next = feed.getDown();
	    if (next != null){
	        // Selection moves only when a neighbour exists, but the event is marked handled in
	        // both cases.
	        event.getRegionManager().setSelectedRegion(next);
	        ElementPanel.simpleScrollIntoView(next.getElement());
	    }
	    event.markHandled();
	    break;
	    
	case KeyCodes.KEY_UP:
	case 'k':
	case 'K':
	case 63232:
	    FeedRegion prev = feed.getUp();
	    if (prev != null){
	      event.getRegionManager().setSelectedRegion(prev);
	      ElementPanel.simpleScrollIntoView(prev.getElement());
	    }
	    event.markHandled();
	    break;
	    
	case 'e':
	case 'E':
	    if ("task".equals(m)) {
		// Only a form name is chosen here; the form itself is opened after the switch.
		form = "taskdialog";
	    } 
	    
	    break;
	case 'a':
	case 'A':
	    if ("task".equals(m)) {
		form = "assigntask";
	    } 
	    
	    break;
	case 'c':
	case 'C':
	    if ("task".equals(m)) {
		form = "closetask";
	    } 
	    
	    break;
	case 'o':
	case 'O':
	    if ("task".equals(m)) {
		form = "opentask";
	    } 
	    
	    break;

	case KeyCodes.KEY_RIGHT:
	case 63235:
	    // Right arrow only expands and left arrow only collapses; neither marks the event handled.
	    if (!feed.isExpanded()) {
	        toggleRegion(feed,null);
	    }
	    break;

	case KeyCodes.KEY_LEFT:
	case 63234:
	    if (feed.isExpanded()) {
	        toggleRegion(feed,null);
	    }
	    break;
	    
	case 'w':
	case 'W':
	  // Shift+W edits the worklist's users and plain W adds the entry to the worklist; neither
	  // marks the event handled.
	  if (event.getShiftKey()){
	    ActionManager.invokeEditWorklistUsersAction(feed.getFqid());
	  } else {
		ActionManager.invokeWorklistAction("add", feed.getFqid());
	  }
	    	
	    break;
	    
      case KeyCodes.KEY_DELETE: // delete
        ActionManager.invokeDeleteAction(feed);
        event.markHandled();
        break;
	}


	if (form!= null) {
	    // For example, form "closetask", fqid "F1" and onsave "x" give
	    // "#closetask&fqid=F1&onsave=x".
	    String actionRegionProperties = "#" + form + "&fqid=" + feed.getFqid();
	    String onsave = feed.getProperty("onsave");
	    if (onsave != null) {
	    	actionRegionProperties += "&onsave=" + onsave;
	    }
	    ViewEngine.openGwtEditForm(actionRegionProperties);
	    event.markHandled();
	    return;
	}
    }

    /**
     * Table rows accept clicks anywhere inside the row element, while other feeds accept them only
     * inside their first child element; a null first child or target gives false.
     */
    private static final boolean isClickInsideFirstElement(FeedRegion feedRegion, Element targetElement) {
	Element feedElement = feedRegion.getElement();
	TableRowRegion row = feedRegion.isTableRowRegion();
	if (row != null)
	{
	    return feedElement.isOrHasChild(targetElement);
	}
	else
	{
	    Element firstChild = feedElement.getFirstChildElement();
	    return firstChild != null && targetElement != null && firstChild.isOrHasChild(targetElement);
	}
    }

    /**
     * True when any region in the manager's current list is an expand or action region, so those
     * regions keep their own click behaviour.
     */
    private static final boolean isClickInsideExpandOrActionRegion(ClickRegionEvent<? extends FeedRegion> event) {
      
      ArrayList<Region> currentRegions = event.getRegionManager().getCurrentRegions();
      for (Region region : currentRegions){
        if (region.isExpandRegion()!=null||region.isActionRegion()!=null){
          return true;
        }
      }
      return false;
    }
    private final static boolean isTargetAnchorTag(Element target) {
	return target != null && "a".equalsIgnoreCase(target.getTagName());
    }
    private final static boolean isTargetARegion(Element target) {
	return target != null && Region.isRegion(target);
    }

    /**
     * A click toggles the feed only if it lands in the hit area, is not inside an expand or action
     * region, does not target an anchor or a region element, and the feed has a full entry
     * element.
     */
    private final void handleClick(ClickRegionEvent<? extends FeedRegion> event) { 
	FeedRegion feedRegion = event.getRegion();
	Element targetElement = event.getTarget();
	if (isClickInsideFirstElement(feedRegion,targetElement) && !isClickInsideExpandOrActionRegion(event) && !isTargetAnchorTag(targetElement) && !isTargetARegion(targetElement) && feedRegion.hasFullEntryElement()) {
	    toggleRegion(feedRegion,null);
	    event.markHandled();
	}
    }

    /**
     * @param fqid fqid spec of the section table entry that needs to be refreshed
     * @param editTractionId - traction id of the section table section that needs to be refreshed
     */
    public static boolean refreshSectionTableForEdit(String fqid, String editTractionId)
    {
        // Tries every region element found for the id, because |= does not short-circuit. The
        // result is true if at least one refresh request was sent.
        boolean didRefresh = false;
        Element[] elements = Region.findRegionElements('r',editTractionId);
        for (Element element : elements)
        {
            didRefresh |= refreshSectionTableRow(fqid, element);
        }
        return didRefresh;
    }

    public static boolean refreshSectionTableRow(String fqidSpec, Element element)
    {
	// Returning false here makes refreshSectionTableEntry fall back to a full view refresh.
	if (fqidSpec == null || element == null)
	{
	    return false;
	}
	
	// The id and encoding of the "sectiontable-sect" ancestor are sent with the refresh request;
	// without that ancestor, id or encoding no request is sent.
	Element sectionTableElm = ElementPanel.findParentByClassName(element, "sectiontable-sect");
	if (sectionTableElm == null)
	{
	    return false;
	}
	String encoding = sectionTableElm.getAttribute("data-encoding");
	String id = sectionTableElm.getId();
	if (GwtUtil.isEmpty(id) || GwtUtil.isEmpty(encoding))
	{
	    return false;
	}
	
	
	HashMap<String, String> vars = new HashMap<String, String>();
	vars.put("fqid", fqidSpec);
	vars.put("sectiontable.id", id);
	vars.put("encoding", encoding);
	
	// True means the request was sent; whether the request later succeeds does not change this
	// return value.
	ViewEngine.getSdlData("com.bralatix.sdl.gwtrpc.token.sectiontable#refresh-row", vars, new RefreshedSectionTableRowCallback(fqidSpec, id));
	return true;
    }

    /**
     * @param newEntryFqidSpec - could be null if it's not potentially a new section table entry
     * @param actionRegion - could be null if not an action e.g. section table inline edit
     * @param editTractionId - traction id if simple form e.g. notes section that needs to be refreshed
     */
    public static void refreshSectionTableEntry(String newEntryFqidSpec, ActionRegion actionRegion, String editTractionId)
    {
        // The fqid comes from the new entry first, then from the action region. An edit id takes
        // precedence over the action region's element. Any other case, or any exception, leads to
        // a full ViewEngine.refresh.
        boolean isRefreshPossible;
        try
        {
            String fqidSpec;
            if (newEntryFqidSpec != null)
            {
                fqidSpec = newEntryFqidSpec;
            }
            else if (actionRegion != null)
            {
                fqidSpec = actionRegion.getProperty("fqid");
            }
            else
            {
                fqidSpec = null;
            }
            if (editTractionId != null)
            {
                isRefreshPossible = refreshSectionTableForEdit(fqidSpec, editTractionId);
            }
            else if (actionRegion != null && actionRegion.getElement() != null)
            {
                isRefreshPossible = refreshSectionTableRow(fqidSpec, actionRegion.getElement());
            }
            else  // just refresh if unknown case
            {
                isRefreshPossible = false;
            }
        }
        catch (Exception e)
        {
            // An exception is logged and treated as no inline refresh, so the full refresh below
            // still runs.
            GwtUtil.logError(e, "Failed to determine whether an inline refresh is possible for section table(s) for new/edited entry " + newEntryFqidSpec);
            isRefreshPossible = false;
        }
        if (!isRefreshPossible)
        {
            ViewEngine.refresh();
        }
    }

    /**
     * A JSNI call to the window-level updateSectionTableRow function, which must be defined on the
     * host page.
     */
    private static native void updateSectionTableRow(String id, String fqidSpec, String row, String name, JavaScriptObject json)/*-{
	$wnd.updateSectionTableRow(id, fqidSpec, row, name, json);
    }-*/;
}
