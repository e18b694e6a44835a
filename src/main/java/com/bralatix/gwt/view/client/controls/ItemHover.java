package com.bralatix.gwt.view.client.controls;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.query.client.GQuery;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.RootPanel;
import com.bralatix.gwt.regions.client.CommentRegion;
import com.bralatix.gwt.regions.client.EntryRegion;
import com.bralatix.gwt.regions.client.FeedRegion;
import com.bralatix.gwt.regions.client.ItemRegion;
import com.bralatix.gwt.regions.client.Region;
import com.bralatix.gwt.regions.client.RegionManager;
import com.bralatix.gwt.regions.client.event.BlurRegionEvent;
import com.bralatix.gwt.regions.client.event.BlurRegionHandler;
import com.bralatix.gwt.regions.client.event.ContextMenuRegionEvent;
import com.bralatix.gwt.regions.client.event.ContextMenuRegionHandler;
import com.bralatix.gwt.regions.client.event.DragRegionEvent;
import com.bralatix.gwt.regions.client.event.DragRegionHandler;
import com.bralatix.gwt.regions.client.event.FocusRegionEvent;
import com.bralatix.gwt.regions.client.event.FocusRegionHandler;
import com.bralatix.gwt.regions.client.event.TouchEndRegionEvent;
import com.bralatix.gwt.regions.client.event.TouchEndRegionHandler;
import com.bralatix.gwt.traction.client.ContextMenuTargetPermission;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.GwtTractionRuntimeException;
import com.bralatix.gwt.traction.client.Permissions;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.Proteus;
import com.bralatix.gwt.traction.client.TractionId;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.event.NavigationStartEvent;
import com.bralatix.gwt.traction.client.event.NavigationStartHandler;
import com.bralatix.gwt.traction.client.event.ProteusEvent;
import com.bralatix.gwt.traction.client.event.ProteusEventHandler;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.NativeTypeConversion;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.util.Geometry;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.traction.client.util.Rect;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.event.DOMChangeEvent;
import com.bralatix.gwt.view.client.event.DOMChangeHandler;
import com.tractionsoftware.gwt.user.client.animation.OpacityAnimation;

import java.util.HashMap;

import tsi.sdk.gwt.traction.client.controls.SubmitFeedbackDialog;

/**
 * Manages floating "hover" region for items.
 */
public class ItemHover implements FocusRegionHandler<ItemRegion>, 
                                  BlurRegionHandler<ItemRegion>,
                                  ContextMenuRegionHandler<ItemRegion>,
                                  DOMChangeHandler,
                                  DragRegionHandler<FeedRegion>,
                                  TouchEndRegionHandler<ItemRegion>,
                                  NavigationStartHandler {
    
    public static final class TargetProperties {
        public final String itemId;
        final TargetType type;
        public final boolean isExactVersion;
        public final boolean isTopLevel;
        private final ViewState regionViewState;
        
        static final TargetProperties get(TargetType type, ItemRegion item, ViewState regionViewState) {
            return new TargetProperties(item.getTractionId(), type, 
                                        item.isExactEntry(), item.isTopLevel(), 
                                        regionViewState);
        }
        
        /**
         * Constructs an instance of <tt>TargetProperties</tt> with the specified values
         */
        private TargetProperties(String itemId, TargetType type, boolean isExactVersion, 
                                 boolean isTopLevel, ViewState regionViewState) {
            this.itemId = itemId;
            this.type = type;
            this.isExactVersion = isExactVersion;
            this.isTopLevel = isTopLevel;
            this.regionViewState = regionViewState;
        }
        
        /**
         * Returns a simple string version of this object
         */
        @Override
        public final String toString() {
            StringBuilder ret = new StringBuilder();
            ret.append(itemId);
            
            if (type.isViaProxy()) {
               ret.append("[via proxy]");
            }
            
            if (isExactVersion) {
               ret.append("[exact version]");
            }
            
            return ret.toString();
        }
        
        /**
         * Returns true if the given feed region data corresponds to 
         * these targetProperties; false otherwise.
         */
        public final boolean isSameRegion(FeedRegion region) {
            if (region == null) {
                return false;
            }

            // The match is on the item id equalling the feed region key, and nothing else. A null
            // itemId here would throw.
            if (this.itemId.equals(region.getKey())) {
                return true;
            }
            
            return false;
        }
        
        /**
         * Apply show/hide permissions
         */
        public final void applyPermissions(Permissions<ContextMenuTargetPermission> perms, ItemHoverMiddle middle) {
            // TODO -- should consider hiding top/bottom/left/right too if nothing is visible
            middle.comment.setVisible(perms.has(ContextMenuTargetPermission.COMMENT));
            middle.tag.setVisible(perms.has(ContextMenuTargetPermission.RECLASSIFY));
            // Edit and the more menu are always hidden for proxied content, whatever the
            // permissions.
            middle.edit.setVisible(!this.type.isViaProxy() && perms.has(ContextMenuTargetPermission.EDIT));
            middle.task.setVisible(perms.has(ContextMenuTargetPermission.TASK));
            middle.schedule.setVisible(perms.has(ContextMenuTargetPermission.SCHEDULE));
            middle.more.setVisible(!this.type.isViaProxy());
            middle.share.setVisible(perms.has(ContextMenuTargetPermission.SHARE));
            middle.describe.setVisible(perms.has(ContextMenuTargetPermission.DESCRIBE));
            
            // always show the middle panel, even if none of its buttons are visible
            middle.setVisible(true);
        }
        
        /**
         * Returns a property from the parameters token of the region when the item was created.
         *  
         * @param name Property name
         * @return Property value, or null
         */
        public final String getRegionTokenProperty(String name) {
        	return this.regionViewState.getParameter(name);
        }
        
        /**
         * Returns an accessor for the parameters token properties of the region when the item
         * was created.
         *  
         * @return Property accessor for the parameters token properties
         */
        public final GetProperty getRegionTokenProperties() {
        	return this.regionViewState;
        }
        
        /**
         * Returns the proxy id for this content, which is the item id without
         * its "proxy:" prefix.
         */
        public final String getProxyId() {
            // just chop off "proxy:". assumes startsWith("proxy:") returned true
            return itemId.substring(6);
        }
        
        /**
         * Identifies a tractionId as the same id as this one
         */
        public final boolean hasSameItemId(ItemHover.TargetProperties other) {
            // This returns false when the other side has no id, so setVisible treats a null
            // current target as a new item and animates.
            if (other == null || other.itemId == null) {
                return false;
            }
            
            return itemId.equals(other.itemId);
        }
        
        public TractionId getItemTractionId() {
            // Ids without a period are entries, so no id is shown for them. Proxy ids also return
            // null even when they contain a period.
            if (itemId != null && itemId.contains(".")) {
                if (type.isViaProxy()) {
                    return null;
                }
                
                TractionId id = TractionId.fromId(itemId);
                if (id != null && id.hasItemId()) {
                    return id;
                }
            }
            
            // otherwise return null
            return null;
        }
    }

    
    private enum OutlineType {
        NONE(false), FULL_ENTRY(false), ENTRY(true), ITEM(true);
        
        private final boolean show;
        
        OutlineType(boolean show) {
            this.show = show;
        }
        
        public final boolean show() {
            return this.show;
        }
    }
    
    private enum TargetType {
        NOT_SET(false, OutlineType.NONE, false, false),
        
        // external file region 
        FILE(true, OutlineType.FULL_ENTRY, false, true), // entryLevel -- "entry" level (not item/tag)
        EXTERNAL(true, OutlineType.FULL_ENTRY, false, true), // entryLevel -- "entry" level (not item/tag)
        
        // item in entry region 
        SINGLE_ENTRY_TITLE(true,  OutlineType.FULL_ENTRY, true, false), 
        SINGLE_ENTRY_ITEM(false, OutlineType.ITEM, true, false), 
        ENTRY_TITLE(true,  OutlineType.ENTRY, true, false), 
        ENTRY_ITEM(false, OutlineType.ITEM, true, false), 
        
        // item in comment region (with no entry)
        COMMENT_TITLE(true, OutlineType.ENTRY, true, false), 
        COMMENT_ITEM(false, OutlineType.ITEM, true, false), 
        
        // item in entry region quoted in another entry (this is not nested in a feed, instead this is nested in an entry that was quoted in another entry)
        QUOTED_ENTRY_TITLE(true, OutlineType.ENTRY, true, false), 
        QUOTED_ENTRY_ITEM(false, OutlineType.ITEM, true,false), 
        
        // item in a feed which came from another entry
        FEED_ENTRY_TITLE(true, OutlineType.FULL_ENTRY, true, false), 
        FEED_ENTRY_ITEM(false, OutlineType.ITEM, true, false);
        
       /**
        * build the right type of a region.
        */
       static final TargetType get(ItemHover.TargetRegions regions) {
          // The classification order matters: proxy ids, then feed, then single entry, then
          // comment, then quoted entry, then plain entry. The first match wins. An id with no
          // period is a title, or entry level, and one with a period is an item.
          String itemId = regions.item.getTractionId();
          int period = itemId.indexOf(".");
          
          // external file
          if (itemId.startsWith("proxy:traction")) {
             // item id of a proxied file
             return FILE;
          }
          
          // content from external sources
          if (itemId.startsWith("proxy:")) {
             return EXTERNAL;
          }
          
          // else it's a traction item
          
          if (regions.feed != null) {
             if (period == -1) {
                return FEED_ENTRY_TITLE; 
             }
             return FEED_ENTRY_ITEM;
          }
          
          // else not in a feed and not an external id
          
          if (regions.item.isSingleEntry()) {
             if (period == -1) {
                return SINGLE_ENTRY_TITLE; 
             }
             return SINGLE_ENTRY_ITEM;
          }
          
          // else not a single entry file/result page
          
          if (regions.comment != null) {
             if (period == -1) {
                return COMMENT_TITLE; 
             }
             return COMMENT_ITEM;
          }
          
          // else not a comment
          
          if (regions.entry != null && regions.entry.isQuoted()) {
             if (period == -1) {
                return QUOTED_ENTRY_TITLE; 
             }
             return QUOTED_ENTRY_ITEM;
          }
          
          // else a normal item within an entry
          
          if (period == -1) {
             return ENTRY_TITLE; 
          }
          return ENTRY_ITEM;
       }
       
       private final boolean isEntryLevel;
       private final OutlineType outlineType;
       private final boolean supportsContextMenu;
       private final boolean viaProxy;
       
       TargetType(boolean isEntryLevel, OutlineType outlineType, boolean supportsContextMenu, boolean viaProxy) {
          this.isEntryLevel = isEntryLevel;
          this.outlineType = outlineType;
          this.supportsContextMenu = supportsContextMenu;
          this.viaProxy = viaProxy;
       }
       
       /**
        * Toggle visibility on all children
        */
       public final void setVisible(boolean visible,
                                    ItemHoverRight right, ItemHoverLeft left, ItemHoverTop top, ItemHoverBottom bottom, 
                                    ItemHoverMiddle middle, ItemHoverId id) 
       {
          // FULL_ENTRY and NONE outlines hide all four borders, and only the middle panel shows.
          final boolean showOutline = this.outlineType.show();
          
          right.setVisible(visible && showOutline);
          left.setVisible(visible && showOutline);
          top.setVisible(visible && showOutline);
          bottom.setVisible(visible && showOutline);
          middle.setVisible(visible);
          // The id box is never shown for entry-level targets, even when the outline is.
          id.setVisible(visible && showOutline && ! isEntryLevel);
       }
       
       /**
        * Get the right padding for this target type
        */
       public final int[] getPadding()
       {
          // Cases not listed here, which are all item types, EXTERNAL and NOT_SET, get item
          // padding.
          switch (this) {
             case FILE:
             case SINGLE_ENTRY_TITLE:
             case FEED_ENTRY_TITLE:
                return PADDING_SINGLE_ENTRY;
              
             case ENTRY_TITLE:
                return PADDING_ENTRY;
                
             case COMMENT_TITLE:
                return PADDING_COMMENT;
                
             case QUOTED_ENTRY_TITLE:
                return PADDING_QUOTED;
          }
          
          return PADDING_ITEM;
       }
       
       /**
        * Returns true if this target is entry level (not item level)
        */
       public final boolean isEntryLevel() {
          return isEntryLevel;
       }
       
       /**
        * Return true if this target type should support a right-click context menu
        */
       public final boolean supportsContextMenu() {
          return supportsContextMenu;
       }
       
       /**
        * Returns true if this content is managed by traction, but is through a proxy id.
        */
       public final boolean isViaProxy() {
          return viaProxy;
       }
    }
    
    private static final class TargetRegions {
       /**
        * Creates a TargetRegions from the specified item and the first current
        * entry, comment or feed region found in the region manager.
        */
       private static final TargetRegions get(RegionManager rgman, ItemRegion item) {
          // This fails fast so that TargetType.get and setCurrentItem can dereference item without
          // checks.
          if (item == null) {
             throw new NullPointerException("ItemRegion cannot be null");
          }
          
          EntryRegion entry = null;
          CommentRegion comment = null;
          FeedRegion feed = null;
          
          // Only the first current region that is an entry, comment or feed is used. So at most
          // one of the three fields can be non-null, and the rest of the regions are never
          // examined.
          for (Region cur : rgman.getCurrentRegions()) {
             entry = cur.isEntryRegion();
             comment = cur.isCommentRegion();
             feed = cur.isFeedRegion();
             
             if (entry != null || feed != null || comment != null) {
                return new TargetRegions(entry, comment, feed, item);
             }
          }
          
          return new TargetRegions(null, null, null, item);
       }
       
       public final EntryRegion entry;
       public final CommentRegion comment;
       public final FeedRegion feed;
       public final ItemRegion item;
       
       /**
        * Constructs a target <tt>Regions</tt> from the given parameters
        */
       private TargetRegions(EntryRegion entry, 
                             CommentRegion comment, 
                             FeedRegion feed, 
                             ItemRegion item)
       {
          this.entry = entry;
          this.comment = comment;
          this.feed = feed;
          this.item = item;
       }
    }
    
    /**
     * Identify which type of region data we are using to construct
     * the Proxy form properties
     */
    private enum ProxyFormPropertiesSource {
    	/** The item region for the page (ex. for pT and pD properties) */
    	ITEM_REGION,
    	
    	/** A feed region for a result the user clicked on */
    	FEED_REGION,
    	
    	/** No region data was found (ex. no proxy ID present) */
    	NONE
    }
    
    /** Border sizes */
    private static final int BORDER_WIDTH = 1;
    private static final int BORDER_HEIGHT = 1;
    
    // default padding for the various sections
    private static final int[] PADDING_ITEM = new int[] { 5, 5, 3, 5 };
    /**
     * A negative value pulls that side of the outline inward, toward the item.
     */
    private static final int[] PADDING_ENTRY = new int[] { -7, 5, 15, 5 };
    private static final int[] PADDING_COMMENT = new int[] { 0, -2, 0, 0 };
    private static final int[] PADDING_QUOTED = new int[] { 5, 5, 3, 5 };
    private static final int[] PADDING_SINGLE_ENTRY = new int[] { -1, 0, 0, 0 };
    /**
     * This is mutable static state. setCurrentItem sets it per target type, and the move methods
     * read it by the T/R/B/L indices below. The order is top, right, bottom, left, as in CSS.
     */
    private static int[] PADDING = PADDING_ITEM;

    private static final int T = 0; /* Top     */
    private static final int R = 1; /* Right   */
    private static final int B = 2; /* Bottom  */
    private static final int L = 3; /* Left    */
    
    /** Borders around the item */
    private final ItemHoverRight right = new ItemHoverRight();
    private final ItemHoverLeft left = new ItemHoverLeft();
    private final ItemHoverTop top = new ItemHoverTop();
    private final ItemHoverBottom bottom = new ItemHoverBottom();
    
    /** Represents the top-level which shows the various buttons */
    private final ItemHoverMiddle middle = new ItemHoverMiddle();
    
    /** Represents the Traction item ID, which shows up at the bottom of the hover content */
    private final ItemHoverId id = new ItemHoverId();
    
    /** properties of the current target */
    private TargetProperties curTargetProps = null;
    
    /** 
     * used to escape animation when the new item we are hovering over 
     * is actually the same as what has been hovered over */
    private TargetProperties prevTargetProps = null;

    /** used to detect mouseout on the hover */
    private Element curHovered = null; // TODO -- rename curElm ...

    /** cached properties of the region we're working on */
    private TargetType targetType = TargetType.NOT_SET;
    
    /** Unique ID of the feed region we are hovering for */
    private String feedUniqueId = null;
    
    /** shared "mouse out" handler */
    public final MouseOutHandler mouseOutHandler;
    
    /** Keep track if we are visible -- just to avoid extra work */
    private boolean currentVisible = true;

    /** Animates the fade in/out of the item hover */
    private final OpacityAnimation fade;
    
    /**
     * Constructs a new instance of <tt>ItemHover</tt> which adds the 
     * borders and middle panels to the root
     */
    public ItemHover() {
       RootPanel body = RootPanel.get();
       
       body.add(right);
       body.add(left);
       body.add(top);
       body.add(bottom);
       body.add(middle);
       body.add(id);
       
       // mark the middle panel as the hover region
       middle.getElement().setAttribute("rg", "h#");

       
       // All six panels share one opacity animation, so they fade together.
       this.fade = new OpacityAnimation( 
             new Element[] { right.getElement(), left.getElement(), 
                             top.getElement(), bottom.getElement(),  
                             middle.getElement(), id.getElement() 
                           },
             // from 0 -> 1
             0f, 1f
       );
       
       // The constructor begins with currentVisible=true so this first hide really runs; with
       // false it would be skipped as a no-op.
       setVisible(false);
       
       // set up listeners for the "middle" button
       ClickHandler middleClick = new MiddleClickHandler();
       middle.comment.addClickHandler(middleClick);
       middle.tag.addClickHandler(middleClick);
       middle.task.addClickHandler(middleClick);
       middle.schedule.addClickHandler(middleClick);
       middle.share.addClickHandler(middleClick);
       middle.describe.addClickHandler(middleClick);
       middle.edit.addClickHandler(middleClick);
       middle.more.addClickHandler(middleClick);
       
       // set up the shared mouse-out handler
       mouseOutHandler = new ItemMouseOutHandler();
       
       // setup various event handlers
       Global.events.addHandler(ItemRegion.events.FOCUS, this);
       Global.events.addHandler(ItemRegion.events.BLUR, this);
       Global.events.addHandler(ItemRegion.events.CONTEXTMENU, this);
       Global.events.addHandler(ItemRegion.events.TOUCHEND, this);
       Global.events.addHandler(FeedRegion.events.DRAG, this);
       Global.events.addHandler(DOMChangeEvent.getType(), this);
       Global.events.addHandler(NavigationStartEvent.getType(), this);
       
       Proteus.addHandler(Proteus.StandardEventType.FORM_LOAD.getEventName(), new ProteusEventHandler() {
    	   @Override
          public final void onProteusEvent(ProteusEvent event) {
    		   setVisible(false);
    		   hideMenu();
    	   }
       });
       
       // setup global JS functions
       setupJavascript();
       
       // watch for scrolling to set visibility
       watchScrolling();
    }
    
    /**
     * Watches scrolling containers so the hover can be hidden when the
     * hovered element scrolls.
     */
    private final native void watchScrolling() /*-{
        var self = this;
        $wnd.$(function () {
            $wnd
                .$(".typed-column")
                .scroll(function (evt) {
                    self.@com.bralatix.gwt.view.client.controls.ItemHover::onScroll(Lcom/google/gwt/core/client/JavaScriptObject;)(evt.currentTarget);
                });
        });
    }-*/;

    /**
     * Called when a scrolling element scrolls; hides the hover if the
     * hovered element is inside it.
     */
    private final void onScroll(JavaScriptObject target) {
        // Scrolling only matters while the hover is showing and attached to an element. The
        // handler fires for every scroll event.
        if (!currentVisible || curHovered == null) {
            return;
        }
        
        if (!Element.is(target)) {
            return;
        }
        
        Element targetElement = Element.as(target);
        // This acts only when the scrolled column contains the hovered element. Scrolling
        // elsewhere leaves the hover alone.
        if (targetElement.isOrHasChild(curHovered)) {
            unHoverCurrent();
            setVisible(false);
        }
    }
    
    //-- EVENT HANDLING --//
    
    /**
     * {@inheritDoc}
     */
    public void onFocus(FocusRegionEvent<ItemRegion> event) {
       showAtItem(event.getRegion(), event.getRegionManager());
    }
    
    /**
     * Called to generically check if blur occured
     */
    public void onBlur(BlurRegionEvent<ItemRegion> event) {
      if (event.isOutsidePanel()) {
        setVisible(false);
      }
    }
    
    /**
     * Called when the item is right-clicked to trigger the context menu
     */
    public void onContextMenu(ContextMenuRegionEvent<ItemRegion> event) {
      ItemRegion item = event.getRegion();
       
      // Proxy targets (FILE and EXTERNAL) get no context menu, but the event is still consumed
      // below.
      if (this.targetType.supportsContextMenu()) {
         // create new TargetProperties for this item, keeping the
         // region view state of the current target
         ViewState vs = (curTargetProps == null ? null : curTargetProps.regionViewState);
         // The type is the one set by the last setCurrentItem, not recomputed for this item. The
         // region view state is carried over from the previous target, and may be null.
         this.curTargetProps = TargetProperties.get(this.targetType, item, vs);
         
         // update context menu
         focusContextMenu(this.curTargetProps.itemId, item.getElement());
         showMenu(event.getEvent());
      }
      
      // keep parent regions from also handling the context menu
      event.markHandledAndStopPropagation();
    }

    /**
     * Called when another part of the gwt ui modifies the body of
     * the view (like a comment/edit-entry).  Makes sure we are 
     * hidden again before restoring
     */
    public void onDOMChange(DOMChangeEvent event) {
       setVisible(false);
    }
    
    /**
     * Handler called on touch end; shows the hover at the touched item.
     */
    public void onTouchEnd(TouchEndRegionEvent<ItemRegion> event) {
    	showAtItem(event.getRegion(), event.getRegionManager());
    }

    public void onDrag(DragRegionEvent<FeedRegion> event) {
      // hide the item hover during a drag
       setVisible(false);
    }
    
    public void onNavigationStart(NavigationStartEvent event) {
        // hide item hover when user starts navigating to a new view.
        setVisible(false);
        hideMenu();
     }
    
    /**
     * Update our visibility state and then call the type's setVisible
     * @param visible
     */
    public void setVisible(boolean visible) {
       // only process if we're really changing state
       if (! visible && ! currentVisible) {
          return; // NOOP
       }
       
       // This must be set before shouldAnimateVisibilityChange and before the type toggles,
       // because onScroll and the mouse-out handler read currentVisible.
       this.currentVisible = visible;

       boolean animate = shouldAnimateVisibilityChange(visible);
       
       // if we set it visible but were previously hidden, animate it
       if (animate) {
          // kill the current setVisible() animation if it's running
          this.fade.setPositionAtStart();
       }
       
       // update the full-UI visibility based on the type
       this.targetType.setVisible(visible, right, left, top, bottom, middle, id);
       
       if (animate) {
          // animates for 400 MS
          this.fade.run(400);
       }
    }
    
    
    /**
     * Called by setVisible(boolean). Determines whether or not the hover animation should 
     * run when changing the visibility.
     * @param visible True if user wants to show item hover (false to hide).
     * @return True if animation should occur.
     */
    private final boolean shouldAnimateVisibilityChange(boolean visible) {
        // Animation depends on prevTargetProps, which setCurrentItem rolls forward. Showing the
        // same item again does not fade. The first show after construction always fades.
        if (!visible) {
            // do not animate hiding the hover.
            return false;
        } else if (this.prevTargetProps == null) {
            // animate showing this hover for the first time.
            return true;
        }
        // only animate if using different target item.
        return !this.prevTargetProps.hasSameItemId(this.curTargetProps);   
    }
    
    public String getContextMenuUrlExtras() {
       return getOnSaveFromCurrentRegionViewState() + 
              getTopLevelFromCurrentTarget() + "&skin=gwtrpc";
    }
    
    /**
     * should be called by FeedRegion.expand so when collapsing
     * the region that is the current hover target, we hide ourself
     */
    public void onFeedExpand(FeedRegion feed) {
       // reset the element id on a collapse
       if (isCurrentFeedRegion(feed)) {
          setVisible(true);
       } else {
          setVisible(false);
          this.feedUniqueId = null;
       }
    }
    
    /**
     * Sets up the item to be hovered surrounding the specified item
     */
    public void showAtItem(ItemRegion item, RegionManager rgman) {
       // Visitors return before any state changes, so the previous target stays current.
       if (ViewEngine.getUser().isVisitor()) {
          // visitors get no hover
          return;
       }
       
       // outside the column -- don't show
       if (! ViewEngine.components.getBodyColumn().getElement().isOrHasChild(item.getElement())) {
          return; // NOOP - not in the column
       }

       // otherwise, it's right in the column
       if (NativeTypeConversion.string2boolean(item.getProperty("px"), false)) {
          // prevent the hover because this will be covered.
          return;
       }
       
       TargetRegions targetRegions = TargetRegions.get(rgman, item);

       // TODO should see if the new target matches the current target
       // and then the hover is already in this state... if in the correct spot ignore completely, if
       // not repositioning...
       
       setCurrentItem(targetRegions);
       updateUi(targetRegions);
    }
    
    //-- PRIVATE IMPLEMETATION--//
    
    /**
     * sets the current item to the new Region data
     * @param targetRegions
     */
    private final void setCurrentItem(TargetRegions targetRegions) {
      ViewState regionViewState = null;
      if (targetRegions.comment != null) {
        // The region view state is taken from the comment first, then the entry, then the feed,
        // falling back to the item. This decides which region's parameters (onsave, pT, pD,
        // desc_a_*) the actions see.
        regionViewState = targetRegions.comment.getRegionData().getViewState();
        GWT.log("comment region ViewState = " + regionViewState);
      } else if (targetRegions.entry != null) {
        regionViewState = targetRegions.entry.getRegionData().getViewState();
        GWT.log("entry region ViewState = " + regionViewState);
      } else if (targetRegions.feed != null) {
        regionViewState = targetRegions.feed.getRegionData().getViewState();
        GWT.log("feed region ViewState = " + regionViewState);
      } else {
        regionViewState = targetRegions.item.getRegionData().getViewState();
        GWT.log("item region ViewState = " + regionViewState);
      }
      
       // update target attributes
       this.targetType = TargetType.get(targetRegions);
       TargetProperties newTargetProps = TargetProperties.get(targetType, targetRegions.item, regionViewState);
       
       GWT.log("New item region " + targetRegions.item.getDataString() + " -> " +
       		"TargetType " + targetType + ", " +
       		"TargetProperties " + newTargetProps);
       
       // The previous target is kept only so setVisible can skip the fade when the same item id is
       // hovered again.
       this.prevTargetProps = this.curTargetProps;
       this.curTargetProps = newTargetProps;
       
       // apply permissions/hiding for the children
       curTargetProps.applyPermissions(ContextMenuTargetPermission.createPermissions(targetRegions.item.getPermissions()), 
                                       this.middle);
       
       // update padding based on the type
       PADDING = targetType.getPadding();

       // update visible tractionId for this item
       this.id.update(curTargetProps.getItemTractionId());
    }
    
    /**
     * Moves the border and middle panel to surround the specified item
     * @param e The item hovered over
     * @param middleSize Size of the middle section
     * @param idSize Size of the id section
     */
    private final void moveTo(Element e, Rect middleSize, Rect idSize) {
        // get the item's size
        Rect bounds = Geometry.getBounds(e);
     
        // update the bounds of the "smart borders"
        moveTop(bounds);
        moveBottom(bounds);
        moveLeft(bounds);
        moveRight(bounds);
        
        // update the position of the hover middle
        moveMiddle(bounds, middleSize);
        
        // update the position of the Traction id
        moveId(bounds, idSize);
    }

    
    //-- BORDER UPDATE --//
    
    /**
     * Moves the top border to the specified rectangle
     * @param bounds Item size
     */
    private final void moveTop(Rect bounds)
    {
        // The extra 2 covers the one-pixel left and right borders, so the top border spans them
        // both. Example: w=200 with PADDING_ITEM gives 200 + 5 + 5 + 2 = 212.
        int blockWidth = bounds.w + PADDING[L] + PADDING[R] + 2;
        // This starts one pixel left of the padded box, where the left border sits, and one pixel
        // above the padded top.
        Rect rect = new Rect(bounds.x - PADDING[L] - 1, 
                             bounds.y - PADDING[T] - 1, 
                             blockWidth, BORDER_HEIGHT);
        Geometry.setBounds(ItemHover.this.top, rect);
    }
    

    /**
     * Moves the bottom border to the specified rectangle
     * @param bounds Item size
     */
    private final void moveBottom(Rect bounds)
    {
        int blockWidth = bounds.w + PADDING[L] + PADDING[R] + 2;
        // The bottom border sits right under the bottom padding, with no one-pixel offset, unlike
        // the top border, which sits above it.
        Rect rect = new Rect(bounds.x - PADDING[L] - 1, 
                             bounds.y + bounds.h + PADDING[B],
                             blockWidth, 
                             BORDER_HEIGHT);
        Geometry.setBounds(ItemHover.this.bottom, rect);
    }
    
    /**
     * Moves left border to the specified rectangle
     * @param bounds Item size
     */
    private final void moveLeft(Rect bounds)
    {
        // The side borders cover only the padded content height. The top and bottom borders close
        // the corners.
        int contentHeight = bounds.h + PADDING[B] + PADDING[T]; 
        int left = bounds.x - PADDING[L] -1;
        int top = bounds.y - PADDING[T];
        Rect rect = new Rect(left, top, BORDER_WIDTH, contentHeight);
        Geometry.setBounds(ItemHover.this.left, rect);
    }
    
    /**
     * Moves right border to the specified rectangle
     * @param bounds Item size
     */
    private final void moveRight(Rect bounds)
    {
        int contentHeight = bounds.h + PADDING[B] + PADDING[T]; 
        // The right border starts just past the right padding, so the horizontal borders reach it
        // through their extra two pixels.
        int left = bounds.x + bounds.w + PADDING[R];
        int top = bounds.y - PADDING[T];
        Rect rect = new Rect(left, top, BORDER_WIDTH, contentHeight);
        Geometry.setBounds(ItemHover.this.right, rect);
    }
    
    
    //-- MIDDLE UPDATE --//
    
    /**
     * Moves the specified middle portion of the hover to float at the correct
     * location relative to bounds
     * @param bounds
     * @param size Size of the element
     */
    private final void moveMiddle(Rect bounds, Rect size)
    {
       Rect rect;
        if (this.targetType.isEntryLevel()) {
            // Both branches add BORDER_WIDTH and PADDING[R] to the width but leave out PADDING[L],
            // so the middle panel centres on the item box pushed right by half the right padding.
            // It does not centre on the padded outline. Example: x=100, w=200, PADDING_ITEM R=5,
            // size.w=60 gives left = 100 + (200+1+5-60)/2 = 173.
            int left = bounds.x + (bounds.w + BORDER_WIDTH + PADDING[R] - size.w)/2; // center top
            // For entry-level targets the middle sits across the top border, with half its height
            // above it. The top border is at y - PADDING[T] - 1. Example: y=50, T=-7, h=20 gives
            // 50 + 7 - 1 - 10 = 46.
            int top = bounds.y - PADDING[T] - BORDER_HEIGHT - (size.h/2);   // vertically centered on the top border
            // Only the position is used by setPosition, so the width and height of this Rect are
            // zero placeholders.
            rect = new Rect(left, top, 0, 0); 
        } else {
            int left = bounds.x + (bounds.w + BORDER_WIDTH + PADDING[R] - size.w)/2;
            // For item-level targets the middle is centred vertically in the bottom padding band,
            // so it can rise above the bottom border when size.h is greater than PADDING[B].
            // Example: y=50, h=40, B=3, size.h=20 gives 50 + 40 + 1 + (3-20)/2 = 83, because Java
            // integer division truncates -17/2 to -8.
            int top = bounds.y + bounds.h + BORDER_HEIGHT + (PADDING[B] - size.h)/2;
            rect = new Rect(left, top, 0, 0);
        }
        
        Geometry.setPosition(middle, rect);
    }
    
    /**
     * Moves the Traction id box to the correct location
     * @param bounds Item bounds
     * @param size The size of the id
     */
    private final void moveId(Rect bounds, Rect size)
    {
       // This lines up the id box's bottom-right corner with the inner edge of the padded outline.
       // Example: x=100, w=200, R=5, size.w=40 gives 265.
       Rect rect = new Rect(bounds.x + bounds.w + PADDING[R] - size.w, 
                            bounds.y + bounds.h + PADDING[B] - size.h, 
                            0, 0);
        Geometry.setPosition(id, rect);
    }

    
    /**
     * Sets up the global JS functions used by the hover
     */
    private final native void setupJavascript() /*-{
    }-*/;

    /**
     * Focuses the context menu on the given item and element
     */
    private final native void focusContextMenu(String tractionId, Element element) /*-{
    }-*/;
       
    /**
     * Sets the entry ID values used when performing page-level actions.
     * @param ids Entry IDs.
     */
    private final native void setEntryIdsForViewActions(String ids) /*-{
    }-*/;

    /**
     * Shows the context menu at evt
     * @param event The right-click event
     * @param context Custom context
     */
    private final native void showMenuImpl(NativeEvent event, String context) /*-{
    }-*/;

    /**
     * Hides the context menu if it's showing
     */
    private final native void hideMenu() /*-{
    	$wnd.cm.hide();
    }-*/;

    /**
     * Returns a query-style map of the "onsave" value from the current region's
     * viewState, if one exists.
     * 
     * Like "&onsave=reload"
     * 
     * If none found or we don't have a region viewState, "" is returned
     */
    private final String getOnSaveFromCurrentRegionViewState() {
      if (this.curTargetProps == null || this.curTargetProps.regionViewState == null) {
        return "";
      }
      
      String onsave = this.curTargetProps.regionViewState.getParameter("onsave");
      if (onsave != null) {
        return "&onsave=" + onsave;
      }

      // else, none specifed
      return "";
    }

    /**
     * Returns the "&topLevel=" query parameter for the current target, or "" if there is none
     */
    private final String getTopLevelFromCurrentTarget() {
       if (this.curTargetProps == null) {
          return "";
       }
       
       return "&topLevel=" + (this.curTargetProps.isTopLevel ? "true" : "false");
    }

    
    /**
     * Legacy hover entry point; reports that it was still invoked
     */
    private final void hover(Event event, String item, Element elm, String perms, boolean exactEntry, int flags) {
		// Reaching this reports an error through the feedback dialog. It builds the message from
		// elm, so elm must not be null.
		SubmitFeedbackDialog.handle(new Throwable("OLD hover invoked: " + event.getTypeInt() + 
	                                              " item=" + item + " elm=" + elm.getTagName() + " perms=" + perms));
    } 
    
    /**
     * Identifies a feed region as the same as what we are hovering over
     */
    private final boolean isCurrentFeedRegion(FeedRegion feed) {
        String uniqueId = feed.getUniqueId();
        // A null unique id never matches, even when feedUniqueId is also null.
        return uniqueId != null && uniqueId.equals(this.feedUniqueId);
    }

    
    /**
     * Returns the feed region associated with the current TractionId
     */
    private final FeedRegion getCurrentFeedRegion() {
       if (this.curTargetProps == null) {
          return null;
       }
       
       // This scans every feed region in the document and returns the first whose key equals the
       // current item id.
       Element[] feedElements = Region.findRegions('f', Document.get()).elements();
       for (Element elm : feedElements) {
          Region region = Region.create(elm);
          if (region == null) {
             GwtUtil.consoleWarn("Failed to construct a Region for element already identified as a feed region " + elm);
          } else {
             FeedRegion feedRegion = region.isFeedRegion();
             if (this.curTargetProps.isSameRegion(feedRegion)) {
                return feedRegion;
             }
          }
       }
       
       return null;
    }

    /**
     * Removes the dotted-hover element from the page
     */
    private final void unHoverCurrent() {
       // This only removes the marker and blurs. curHovered keeps its value, so onScroll can still
       // match it afterwards.
       if (this.curHovered != null) {
           ElementPanel.toggleStyleName(this.curHovered, "hovered", false);
           this.curHovered.blur();
       }
    }

    /**
     * Updates the UI based on the specified item
     */
    private final void updateUi(TargetRegions targetRegions) {
       // first, remove the current hover (so there's only one)
      unHoverCurrent();
      
        // start hover at item
        Element rgElement = targetRegions.item.getElement();

        // for entry level targets, mark at the containing entry
        if (targetType.isEntryLevel() && targetRegions.entry != null) {
            // An entry-level item whose key does not start with the entry key keeps its own
            // element, and falls back to item padding in place of the title padding set by
            // setCurrentItem.
            if (targetRegions.item.getKey().startsWith(targetRegions.entry.getKey())) {
               // if the first item in the entry, mark from the entry start
                rgElement = targetRegions.entry.getElement();
            } else { 
                // PADDING is static and shared, so this override lasts until the next
                // setCurrentItem resets it.
                PADDING = PADDING_ITEM;
            }
        }
        
        // The comment check comes after the entry check, so when both regions are present the
        // comment element wins.
        if (targetType.isEntryLevel() && targetRegions.comment != null) {
            // for entry level targets, mark at the containing comment
            rgElement = targetRegions.comment.getElement();
        }

        // update the current hovered element; may be the same as what was 
        // hovered previously, but that's OK because all that needs to 
        // happen is that unHoverCurrent()/hoverCurrent() toggle it
       this.curHovered = rgElement;
       
       // show the hovered element & focus the context menu
       ElementPanel.toggleStyleName(this.curHovered, "hovered", true);
       focusContextMenu(targetRegions.item.getTractionId(), this.curHovered);
       
       // Get the middle size (pass along for y positioning)
       Rect middleSize = Geometry.getBounds(this.middle.getElement());
       // The id element may still be hidden at this point, so its size is measured with the
       // hidden-aware call.
       Rect idSize = Geometry.getBoundsOfHidden(this.id.getElement());
       
       // hide everything while we position it
       this.middle.setVisible(false);
       setVisible(false);
       
       // move the elements to surround the dom element we want to hover
       Element surroundElement = curHovered;
       
       // Inside a feed, an entry-level target's region element is wrapped by the entry region
       // element, so the outline goes around the parent.
       if (targetType.isEntryLevel() && targetRegions.feed != null) {
          // create the hover as if we were just around the entry:
          // by getting the parent which is the entry region element
          surroundElement = surroundElement.getParentElement();
       }
       
       moveTo(surroundElement, middleSize, idSize);
       
       // if still hover enabled
       boolean hover = ParseProperty.asBoolean(targetRegions.item, "hover", true);
       if (hover) {
          
           // Feed hovers show only while the feed is expanded. The unique id is kept so
           // onFeedExpand can show or hide the hover later.
           if (targetRegions.feed != null) {
              this.feedUniqueId = targetRegions.feed.getUniqueId();
              if (targetRegions.feed.isExpanded()) {
                 setVisible(true);
              }
           } else {
              setVisible(true);
           }
           
       } else {
          setVisible(false);
       }       
    }
    
    /**
     * Execute a command on the current item
     */
    private final void execute(DomEvent<?> event, String command) {
       // This uses the current target, so a click with no target set would fail on the null
       // curTargetProps.
       execute(event.getNativeEvent(), command, this.curTargetProps.itemId);
    }
    
    /**
     * Runs a context menu command for the given item
     */
    private final static native void execute(NativeEvent event, String command, String context) /*-{
    }-*/;

    /**
     * Shows the right-click menu attached to one of the buttons
     */
    private final void showMenu(NativeEvent event) {
       // get relevant entry IDs to assign them to top-level items.
       String ids = ViewEngine.findEntryIdsForPageAction();
       setEntryIdsForViewActions(ids);
       // show the context menu attached to the current item 
       showMenuImpl(event, this.curTargetProps.itemId);
    }
    
    /**
     * Open the dialog to add/edit tags
     */
    private final void reclassify(String urlEncodedItemId, String opttype) {
       // make sure item is id, if it's an entry make it itemId=.00
       if (! urlEncodedItemId.contains(".")) {
          urlEncodedItemId = urlEncodedItemId + ".00";
       }

       LabelSelector sidebarEditor = LabelSelector.getCurrent(urlEncodedItemId);
       if (sidebarEditor != null && ViewEngine.hasVisibleSidebar()) {
          sidebarEditor.edit();
       } else if ("entry".equals(opttype)) {
           execute(null, "Reclassify", urlEncodedItemId);
       } else { 
         Element tagsElement = Region.findFirstRegion('t', urlEncodedItemId, this.curHovered);
          
          // if a single project is specified
          Project contextProject = ViewEngine.getSingleProject();
          // The project is taken from the single project in view if there is one, else from the
          // item id. It may stay null.
          if (contextProject == null) {
             // otherwise get it from the contextual "id"
             String projectName = TractionId.getProjectFromTractionId(curTargetProps.itemId);
             
             // if we have it, create a Project object
             if (projectName != null) {
                contextProject = new Project(projectName);
             }
          }
          
          if (tagsElement != null) {
            InlineLabelEditor.edit(curTargetProps.itemId, contextProject, tagsElement);
          } else {
             // no tags region for the item, so use a floating tag editor
             LabelDialog dialog = new LabelDialog(curTargetProps.itemId, contextProject);
             dialog.showAt(curHovered);
          }
       }
    }
    
    /**
     * Handles middle item clicks, new versions of command-line based
     * methods due to GWT
     */
    private final class MiddleClickHandler implements ClickHandler 
    {
        public void onClick(ClickEvent event) {
            if (curTargetProps.type.isViaProxy()) {
                handleClickOnProxiedContent(event);
            } else {
                handleClickOnTractionContent(event);
            }
        }
        
        /**
         * Returns a key for the Proteus forms command to run, if one is found
         */
        private final String getProxiedContentActionForm(ClickEvent event) {
           Object source = event.getSource();
           
           if (source == middle.comment) {
               return "extcomment";
           }
           
           if (source == middle.task) {
               return "exttask";
           }
           
           if (source == middle.share) {
               return "extshare";
           }
           
           if (source == middle.describe) {
               return "file_description";
           }
           
           if (source == middle.tag) {
               return "extreclassify";
           }
           
           return null;
        }
        
        /**
         * Retrieve the properties to be passed to the dialog for the given proxy form
         * 
         * @param formName Proteus form key.
         * @return Properties for the dialog.
         */
        private final HashMap<String, String> getProxyFormDialogProperties(String formName) {
        	HashMap<String, String> properties = new HashMap<String, String>();
        	
        	// add default properties from the item region's token properties
        	// or from the current feed region
        	ProxyFormPropertiesSource propSource = setProxyFormProperties(properties);
        	GWT.log("set proxy form properties from " + propSource);
        	
        	// NONE throws, so a proxied click with neither pT/pD properties nor a matching feed
        	// region raises an error and opens no dialog.
        	switch (propSource) {
        	case ITEM_REGION:
        		// add some properties based on the form and source
	        	if ("extshare".equals(formName)) {
	    			properties.put("title", i18n.core.extshare_dialog_title_file());
	    		}   		
        		break;
        		
        	case FEED_REGION:
        		// add some properties based on the form and source
	        	if ("extshare".equals(formName)) {
	        		properties.put("title", i18n.core.extshare_dialog_title_search_result());
	        	}        		
        		break;
        		
        	case NONE:
        		throw new GwtTractionRuntimeException("Unable to find the data to use to launch the 'extshare' proxy " +
        				                              "form dialog (no proxy ID?).");
        		
			default:
	        	break;
        	}
        	
        	// add some properties based on the form
        	if ("exttask".equals(formName)) {
 				properties.put("title", i18n.core.gwtrpc_add_task());
 			}
        	
        	// file_description forms are for describing the entire item;
        	// set properties on the dialog from the region token properties and
        	// allow the token properties to change which specific form is opened
        	if ("file_description".equals(formName)) {
        	    GetProperty rtProps = curTargetProps.getRegionTokenProperties();
        	    
        		// use the specified form, instead of the common one
        		formName = ParseProperty.asString(rtProps, "desc_a_form", formName);
        		
        		// only set properties that start with 'desc_a_', stripping 
        		// that prefix for the start of the property name
        		for (String propName : rtProps.getPropertyNames()) {
        			if (propName != null && propName.startsWith("desc_a_")) {
        				properties.put(propName.substring("desc_a_".length()), 
        						       rtProps.getProperty(propName));
        			}
        		}
        	}
        	
        	// set a default 'onsave' behavior in case it wasn't set yet
        	if (properties.get("onsave") == null) {
        		String onsaveDefault = getDefaultOnSave(formName);
	        	properties.put("onsave", onsaveDefault);
        	}
        	
        	return properties;
        }
        
        /**
         * Handle clicking a button on proxied content to edit it.
         * @param event Button click event.
         */
        private void handleClickOnProxiedContent(ClickEvent event) {
           // get the specific form template to render, if requested
           final String formName = getProxiedContentActionForm(event);
           if (formName == null) {
              return;
           }

           // get the dialog properties for the named form
           final HashMap<String, String> properties = getProxyFormDialogProperties(formName);

           // launch the proxy form dialog, using the form named by the region token if one is set
           launchProxyFormDialog("file_description".equals(formName)
                   ? ParseProperty.asString(curTargetProps.getRegionTokenProperties(), "desc_a_form", formName)
                   : formName, properties);
        }
        
        /**
         * Add properties to represent the current region from the feed region (if in a feed)
         * or item region (if this is displayed on a single entry page) to help the form when 
         * saving newly proxied content and to display an identity for otherwise unlabled content.
         */
        private final ProxyFormPropertiesSource setProxyFormProperties(HashMap<String, String> properties) {
            // TODO ... we should move this logic to the FeedRegion, and just use that
            // throughout.
            if (setFormPropertiesFromCurrentItemRegion(properties)) {
                return ProxyFormPropertiesSource.ITEM_REGION;
            }
            
        	if (setFormPropertiesFromCurrentFeedRegion(properties)) {
        		return ProxyFormPropertiesSource.FEED_REGION;
        	}
        	
        	return ProxyFormPropertiesSource.NONE;
        }
        
        /**
         * Launch the Traction-managed dialog that renders a proxied content UI form template.
         * @param form Proteus form key.
         * @param properties Properties to populate the dialog.
         */
        private final void launchProxyFormDialog(String form, HashMap<String, String> properties) {
            // The form key and proxy id are added last, so they override any matching keys from
            // the token properties.
            properties.put("form", form);
            properties.put("default_property__proxy_id", curTargetProps.getProxyId());
        	
        	final ProxyFormDialog dialog = new ProxyFormDialog(properties);
        	
        	// if the dialog was launched from a feed region, pass that feed along
        	dialog.setFeedRegion(getCurrentFeedRegion());

        	dialog.render();	
        }
        
        /*
         * Sets the title/desc suggestion properties from the "pT" and "pD"
         * region token properties of the current target.
         * 
         * @param properties The properties to set.
         * @return True if properties were set, false otherwise
         */
        private final boolean setFormPropertiesFromCurrentItemRegion(HashMap<String, String> properties) {
            String proxyTitle = curTargetProps.getRegionTokenProperty("pT");
            String proxyDesc = curTargetProps.getRegionTokenProperty("pD");

            // if none of these properties exist then return false
            if (proxyTitle == null && proxyDesc == null) {
                return false;
            }

            if (proxyTitle != null) {
                properties.put("default_property__proxy_title", proxyTitle);
            }
            if (proxyDesc != null) {
                properties.put("default_property__proxy_desc", proxyDesc);
            }		

            return true;
        }
        
        /*
         * Sets the title/desc suggestion properties from the content of the
         * current feed region.
         * 
         * @param properties The properties to set.
         * @return True if properties were set, false otherwise
         */
        private final boolean setFormPropertiesFromCurrentFeedRegion(HashMap<String, String> properties) {
      	   FeedRegion fr = getCurrentFeedRegion();
      	   if (fr == null) {
      	      return false;
      	   }
      	   
      	   // description and title of the item
      	   String desc = GQuery.$(".snippet", fr.getElement()).html();
      	   String title= GQuery.$(".external-title", fr.getElement()).html();
      	   
      	   properties.put("default_property__proxy_desc", desc);
      	   properties.put("default_property__proxy_title", title);

      	   return true;
        }
     
        /**
         * Identify an appropriate default for the onsave property.
         * @param form Proteus form key.
         * @return Default value to use for 'onsave' property.
         */
        private final String getDefaultOnSave(String form) {
        	final String onSave = curTargetProps.getRegionTokenProperty("onsave");
        	
        	if (onSave != null) {
        		return onSave;
        	}
        	
        	return OnSaveMode.REFRESH_VIEW.value;
        }
        
        /**
         * Handle clicking a button on traction-managed content
         * @param event Button click event.
         */
        private void handleClickOnTractionContent(ClickEvent event) {
          Object source = event.getSource();
          
          String command = null;
          
          if (source == middle.comment) {
            command = "Comment";
          } else if (source == middle.tag) {
            // For entry-level targets the tag button runs the Reclassify command. Item-level
            // targets get the inline or floating label editor.
            if (curTargetProps.type.isEntryLevel()) {
               command = "Reclassify";
            } else {
               reclassify(curTargetProps.itemId, "item");
            }
          } else if (source == middle.task) {
            renderTaskItemDialog();
          } else if (source == middle.schedule) {
              renderScheduleItemDialog();
          } else if (source == middle.edit) {
              if (curTargetProps.isExactVersion) {
               command = "UpdateExact";
            } else {
               command = "Update";
            }            
          } else if (source == middle.more) {
            showMenu(event.getNativeEvent());    
          }
          
          // do the command if we have one
          if (command != null) {
             execute(event, command);
          }
        }
        
        /**
         * Create and show a dialog that prompts the user to task this item.
         */
        private final void renderTaskItemDialog() {
            final TaskItemDialog dialog = TaskItemDialog.createDefault(getUrlEncodedItemId(), isTopLevel());
            dialog.render();
        }
        
        /**
         * Create and show a dialog that prompts the user to schedule an event for this item.
         */
        private final void renderScheduleItemDialog() {
            final ScheduleItemDialog dialog = ScheduleItemDialog.createDefault(getUrlEncodedItemId(), isTopLevel());
            dialog.render();
        }
        
        /**
         * Returns the current item ID, padded with ".00" when it has no period.
         */
        private final String getUrlEncodedItemId() {
            String urlEncodedItemId = curTargetProps.itemId;
            if (!urlEncodedItemId.contains(".")) {
               urlEncodedItemId = urlEncodedItemId + ".00";
            }
            return urlEncodedItemId;
	    }
	    
	    /**
	     * Returns a flag that indicates that this item is non-nested within another entry.
	     */
	    private final boolean isTopLevel() {
	        return curTargetProps.isTopLevel;
	    }
    }

    /**
     * When the mouse is moved away, we check if the target of the mouseover
     * is actually outside our area, if so hide ourselves.
     */
    private final class ItemMouseOutHandler implements MouseOutHandler {
       /**
        * Hides the hover when the mouse moved outside of the hover menu, 
        * the id box and the context menu.
        */
       public final void onMouseOut(MouseOutEvent event) {
          if (currentVisible && isReallyOutside(event)) {
             unHoverCurrent();
             setVisible(false);
          }
       }
       
       /**
        * determines if the mouse move away should be treated as a real "move away" or
        * if it's OK since we've still got focus in menu or elements we're 
        * supposed to "cover"
        */
       private final boolean isReallyOutside(MouseOutEvent event) {
          // A null related target means the pointer left for outside the document, which counts as
          // leaving.
          EventTarget enterTarget = event.getRelatedTarget();
          if (enterTarget == null) {
             return true;
          }

          Element targetElement = Element.as(enterTarget);
          // Moving onto the hover's own middle panel or id box, or into the context menu, keeps
          // the hover showing.
          if (isHoverMenuOrId(targetElement)) {
              return false;
          }

          if (inContextMenu(targetElement)) {
              return false;
          }

          return true;
       }
       
       /**
        * Returns true if the current target is in the hover menu or id box, else returns false.
        * @param targetElement The current target.
        */
       private final boolean isHoverMenuOrId(Element targetElement) {
          if (middle.getElement().isOrHasChild(targetElement) ||
              id.getElement().isOrHasChild(targetElement)) {
             return true;
          }
          return false;
       }
       
       /**
        * Returns true if the current target is inside the context menu (or its submenus), else returns false.
        * @param targetElement The current target.
        */
       private final boolean inContextMenu(Element targetElement) {
           Element elm = targetElement;
           while(elm != null) {
              // This walks up to the root, so submenus nested anywhere inside a "cm-menu" element
              // count.
              if (elm.hasClassName("cm-menu")) {
                 return true;
              }
              
              elm = elm.getParentElement();
           }
           return false;
       }
    }

    /**
     * Ensures an item ID contains a period. If no period is found, treats it
     * as an entry id and pads it with ".00".
     * @param id ID to test.
     */
    public static final String ensureItemId(String id) {
      // Entry ids have no period, and "x" becomes "x.00". A null id throws.
      if (!id.contains(".")) {
         id = id + ".00";
     }
      return id;
    }
    
    /**
     * clear the cached context menu data so the context menu is reloaded
     */
    public static final native void clearCachedContextMenuData() 
    /*-{
    }-*/;
}
