package com.bralatix.gwt.regions.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JsArray;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Touch;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.FlowPanel;
import com.bralatix.gwt.regions.client.event.ImageClickEvent;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.TractionId;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.util.Geometry;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.traction.client.util.Rect;
import com.bralatix.gwt.traction.client.util.UserAgent;

import java.util.ArrayList;

public class RegionAwarePanel extends FlowPanel implements RegionManager, HasClickHandlers {
// ------------------------------ FIELDS ------------------------------

    /**
     * Global preview handler for clicks and key presses, installed once for all panels.
     */
    private static final KeyboardHandler keyboard = new KeyboardHandler();

    private static final RegionDragController dragController = new RegionDragController();

    public static final class KeyboardHandler implements Event.NativePreviewHandler {
        public KeyboardHandler() {
            Event.addNativePreviewHandler( this );
        }

        public final void onPreviewNativeEvent( final Event.NativePreviewEvent e ) {

            switch ( e.getTypeInt() ) {
            case Event.ONCLICK:
                onClick( e.getNativeEvent() );
                break;
            case Event.ONKEYDOWN:
                onKeyUpOrDown( e.getNativeEvent(), true );
                break;
            case Event.ONKEYUP:
                onKeyUpOrDown( e.getNativeEvent(), false );
                break;
            }
        }

        private final void onClick( final NativeEvent ne ) {
            Element elm = getEventTarget( ne );

            String tagName = getTagName( elm );
            // An image wrapped in a link to its own source fires an image click instead of
            // following the link. The return skips the anchor handling below.
            if ( "img".equalsIgnoreCase( tagName ) && isAttachedImage( elm ) && GwtUtil.isUnmodifiedLeftClick( ne ) ) {
                Global.events.fireEvent(
                        new ImageClickEvent( ne, RegionAwarePanel.getUrl( elm ), RegionAwarePanel.getAltText( elm ), RegionAwarePanel.getTitle( elm ) ) );
                return;
            }

            // Any ancestor with data-image-src is treated as an image, even if the target itself
            // is not an img.
            Element imageSrcElement = getImageSrcElement( elm );
            if ( imageSrcElement != null && GwtUtil.isUnmodifiedLeftClick( ne ) ) {
                Global.events.fireEvent(
                        new ImageClickEvent( ne, RegionAwarePanel.getUrl( imageSrcElement ), RegionAwarePanel.getAltText( imageSrcElement ), RegionAwarePanel.getTitle( imageSrcElement ) ) );
                return;
            }


            elm = getAnchor( elm );
            if ( null == elm ) {
                return;
            }

            // History is forced only where the user agent property says GWT hyperlinks are
            // unsupported. The property defaults to true.
            boolean supportsGwtHyperlink = UserAgent.getPropertyBoolean( "supports_gwt_hyperlink", true );
            if ( supportsGwtHyperlink ) {
                return; //GWT will handle History stuff - do nothing
            }

            // Anchors with a widget listener, a region attribute or a target are left to their own
            // handling so history is not changed twice.
            if ( hasAlternativeLinkHandling( elm ) ) {
                return; //Let the elm handle it
            }

            String token = getLocalHistoryToken( elm );
            if ( null != token ) {
                // Force the history change for the local link
                GWT.log( "Forcing History.newItem: " + token );
                History.newItem( token );
                // The default is prevented so the browser does not navigate away after the history
                // token has been set.
                ne.preventDefault();
            }
        }

        private final void onKeyUpOrDown( final NativeEvent ne, final boolean down ) {
            // Keys only matter when some panel has been made current, by a mouse move or
            // setCurrentRegionPanel, and it holds a selection.
            if ( currentRegionPanel == null ) {
                return;
            }
            Region selection = currentRegionPanel.selection;
            if ( selection == null ) {
                return;
            }

            // Is the main body target selected?
            Element elm = getEventTarget( ne );
            String tagName = getTagName( elm );
            // Keys are only routed to the selection when focus is on the page body or a div, so
            // typing in inputs is not intercepted.
            if ( "BODY".equalsIgnoreCase( tagName ) || "HTML".equalsIgnoreCase( tagName ) || "DIV".equalsIgnoreCase( tagName ) ) {
                // Only key down reaches the region handler. Key up still reaches the backspace
                // block below.
                if ( down && !GwtUtil.hasSpecialModifierKeys( ne ) ) {
                    currentRegionPanel.onRegionKeyPress( ne, selection );
                }

                switch ( ne.getKeyCode() ) {
                case KeyCodes.KEY_BACKSPACE:
                    // We don't want backspace to go backward in history when a item is in focus
                    ne.stopPropagation();
                    ne.preventDefault();
                    break;
                }
            }
        }

        /**
         * Finds the local history token of an anchor, either from a plain hash or from a link to this same server.
         *
         * @param elm The anchor element as an Element
         *
         * @return the history token or null if there isn't one
         */
        private final String getLocalHistoryToken( final Element elm ) {
            String ret = null;
            String href = elm.getAttribute( "href" );
            if ( null != href ) {
                if ( href.startsWith( "#" ) ) {
                    ret = href.substring( 1 );
                } else if ( isSameTractionServer( href ) ) {
                    // Handle ".../traction#/..." and ".../traction?...#/..." links
                    int tractionHashSlash = href.indexOf( "/traction#/" );
                    if ( tractionHashSlash != -1 ) {
                        // The offset 10 is the length of "/traction#", so the token keeps its
                        // leading slash: ".../traction#/a" gives "/a".
                        ret = href.substring( tractionHashSlash + 10 );
                    } else {
                        int tractionQuestion = href.indexOf( "/traction?" );
                        if ( tractionQuestion != -1 ) {
                            // The search for "#/" starts 10 characters past the match, the length
                            // of "/traction?", so it only looks inside the query and fragment.
                            int hashSlash = href.indexOf( "#/", tractionQuestion + 10 );
                            if ( hashSlash != -1 ) {
                                // Adding 1 skips only the '#', so the token starts with '/'.
                                ret = href.substring( hashSlash + 1 );
                            }
                        } else {
                            final String permalinkPrefix = "/traction/permalink/";
                            int permalink = href.indexOf( permalinkPrefix );
                            if ( permalink != -1 ) {
                                // Everything after the permalink prefix is taken as the traction
                                // id, the project followed by the record.
                                String tractionId = href.substring( permalink + permalinkPrefix.length() );
                                String proj = TractionId.getProjectFromTractionId( tractionId );
                                // The record is whatever follows the project part of the id, so
                                // this assumes the id starts with the returned project string.
                                String rec = tractionId.substring( proj.length() );
                                ret = "/single&proj=" + proj + "&rec=" + rec;
                            }
                        }

                    }
                }
            }

            return ret;
        }

        private boolean isSameTractionServer( final String href ) {
            // A root-relative href always points at the current server.
            if ( href.startsWith( "/" ) ) {
                return true;
            }

            String locationHost = stripToSlashTraction( Window.Location.getHref() );
            String hrefHost = stripToSlashTraction( href );
            // Both URLs are cut at the first "/traction". An href without that segment is compared
            // whole against the location's prefix.
            return hrefHost.equals( locationHost );
        }

        private String stripToSlashTraction( final String url ) {
            final String traction = "/traction";

            int index = url.indexOf( traction );
            return index != -1 ? url.substring( 0, index ) : url;
        }

        private Element getEventTarget( final NativeEvent ne ) {
            EventTarget target = ne.getEventTarget();
            if ( Element.is( target ) ) {
                return Element.as( target );
            }

            return null;
        }

        private String getTagName( final Element e ) {
            return e != null ? e.getTagName() : null;
        }

        /**
         * @return true if the image is wrapped in an anchor linking to the image itself
         */
        private boolean isAttachedImage( final Element image ) {
            // This assumes an attached img always has a parent element.
            Element parent = image.getParentElement();
            if ( "a".equalsIgnoreCase( parent.getTagName() ) ) {
                String src = image.getAttribute( "src" );
                String href = parent.getAttribute( "href" );

                return src != null && src.equals( href );
            }

            return false;
        }

        /**
         * Searches up the hierarchy to find an anchor
         *
         * @param elm The structure to start searching for an anchor on
         *
         * @return the anchor if found otherwise null
         */
        public Element getAnchor( final Element elm ) {
            // Recursion ends at the document root, where getParentElement returns null.
            if ( null == elm ) {
                return null;
            }

            if ( "a".equalsIgnoreCase( elm.getTagName() ) ) {
                return elm;
            }

            return getAnchor( elm.getParentElement() );
        }

        /**
         * Searches up the hierarchy to find an element with an image source
         *
         * @param elm The structure to start searching for an image on
         *
         * @return the image if found otherwise null
         */
        private Element getImageSrcElement( final Element elm ) {
            if ( null == elm ) {
                return null;
            }

            if ( elm.hasAttribute( "data-image-src" ) ) {
                return elm;
            }

            return getImageSrcElement( elm.getParentElement() );
        }


        /**
         * Find out if there is any alternative click event handling
         *
         * @param elm The anchor element
         *
         * @return true if anything is listening for an anchor
         */
        private final boolean hasAlternativeLinkHandling( final Element elm ) {
            // GWT stores a widget's event listener in the "__listener" property, so a non-null
            // value means a widget owns this anchor.
            if ( elm.getPropertyString( "__listener" ) != null ) {
                return true;
            }

            if ( elm.hasAttribute( "rg" ) ) {
                return true;
            }

            if ( elm.hasAttribute( "target" ) ) {
                return true;
            }

            return false;
        }

    }


    /**
     * Converts a short touch that stays on one element into a click, then suppresses the browser's
     * synthetic click that follows near the same point.
     */
    public static final class Touch2ClickConverter {
        // 10 pixels from original touch is the most movement a user is allowed before it isn't really a 'click'
        // anymore
        private static final int TOUCH_MOVE_RADIUS = 10;

        // All click events will be ignored if inside of this radius
        private static final int IGNORE_CLICK_RADIUS = 25;
        /**
         * Each converted touch point suppresses clicks within 25 pixels for 2.5 seconds.
         */
        private static final int IGNORE_CLICK_DELAY_MILLIS = 2500;

        private final ArrayList<Rect> ignoreClickPoints = new ArrayList<>();

        private Rect start;
        private Element target;

        public Touch2ClickConverter() {
            reset();
        }

        public void onTouchStart( final Event event ) {
            Element touchStartTarget = DOM.eventGetTarget( event );
            // Don't intercept touches on text inputs
            if ( !isTargetInput( touchStartTarget ) ) {
                // Start is null if the event carries no touches, which leaves the converter not
                // live.
                start = getTouchPoint( event );
                target = touchStartTarget;
            }
        }

        public void onTouchMove( final Event event ) {
            if ( isLive() && !isInsideMoveRadius( event ) ) {
                reset();
            }
        }

        public boolean shouldConvertTouchEnd( final Event event ) {
            // The ignore point is recorded only for converted touches. Any touch end resets the
            // state.
            boolean ret = isLive() && isSameTarget( event ) && isInsideMoveRadius( event );
            if ( ret ) {
                addPointToIgnore();
            }

            reset();

            return ret;

        }

        public boolean shouldHandleOnClick( final Event event ) {
            for ( Rect rect : ignoreClickPoints ) {
                if ( isInsideClickRadius( event, rect ) ) {
                    event.stopPropagation();
                    // The default is prevented only for region targets, so synthetic clicks on
                    // other elements keep their default action.
                    if ( isClickOnRegion( event ) ) {
                        event.preventDefault();
                    }

                    return false;
                }
            }

            return true;
        }

        private boolean isClickOnRegion( final Event event ) {
            Element target = DOM.eventGetTarget( event );
            return Region.isRegion( target );
        }

        private void reset() {
            start = null;
            target = null;
        }

        /**
         * @return true if the touch target is an input element
         */
        private boolean isTargetInput( final Element touchStartTarget ) {
            String tagName = touchStartTarget.getTagName();
            return "input".equalsIgnoreCase( tagName ) || "textarea".equalsIgnoreCase( tagName );
        }

        private boolean isLive() {
            return start != null && target != null;
        }

        private Rect getTouchPoint( final Event event ) {
            Rect ret = null;
            JsArray<Touch> touches = event.getTouches();
            if ( touches != null && touches.length() > 0 ) {
                Touch touch = touches.get( 0 );
                ret = new Rect( touch.getClientX(), touch.getClientY(), 0, 0 );
            }

            return ret;
        }

        /**
         * @return true if it is the same target
         */
        private boolean isSameTarget( final Event event ) {
            // This is only called after isLive() has confirmed the target is non-null.
            return target.equals( DOM.eventGetTarget( event ) );
        }

        /**
         * @return true if the touch is still within a 10 pixel radius
         */
        private boolean isInsideMoveRadius( final Event event ) {
            Rect point = getTouchPoint( event );
            // A touch end has no active touches, so a missing point counts as inside the radius.
            // Only changedTouches would hold the lifted finger.
            return point == null || Math.abs( point.x - start.x ) <= TOUCH_MOVE_RADIUS &&
                    Math.abs( point.y - start.y ) <= TOUCH_MOVE_RADIUS;
        }

        /**
         * @param event The click event
         * @param rect  The rectangle
         *
         * @return true if the click is within the ignore radius of the point
         */
        private boolean isInsideClickRadius( final Event event, final Rect rect ) {

            return Math.abs( rect.x - event.getClientX() ) <= IGNORE_CLICK_RADIUS &&
                    Math.abs( rect.y - event.getClientY() ) <= IGNORE_CLICK_RADIUS;
        }

        private void addPointToIgnore() {
            ignoreClickPoints.add( start );

            new Timer() {
                @Override
                public void run() {
                    // Points expire in insertion order because every point uses the same delay, so
                    // removing index 0 drops the oldest.
                    ignoreClickPoints.remove( 0 );
                }
            }.schedule( IGNORE_CLICK_DELAY_MILLIS );
        }
    }


    private static final String[] KEEP_BROWSER_CONTEXT_MENU = new String[]{ "a", "img" };

    private static RegionAwarePanel currentRegionPanel = null;

    /**
     * Falls back from data-image-src to image-src to src, skipping blank values. The final src may
     * itself be null.
     */
    public static final String getUrl( final Element imgElement ) {
        String title = imgElement.getAttribute( "data-image-src" );
        if ( title != null && !title.trim().isEmpty() ) {
            return title;
        }

        title = imgElement.getAttribute( "image-src" );
        if ( title != null && !title.trim().isEmpty() ) {
            return title;
        }

        return imgElement.getAttribute( "src" );
    }

    public static final String getAltText( final Element imgElement ) {
        String title = imgElement.getAttribute( "data-alt" );
        if ( title != null && !title.trim().isEmpty() ) {
            return title;
        }

        title = imgElement.getAttribute( "alt" );
        if ( title != null && !title.trim().isEmpty() ) {
            return title;
        }

        return "";
    }

    public static final String getTitle( final Element imgElement ) {
        String title = imgElement.getAttribute( "data-title" );
        if ( title != null && !title.trim().isEmpty() ) {
            return title;
        }

        title = imgElement.getAttribute( "title" );
        if ( title != null && !title.trim().isEmpty() ) {
            return title;
        }

        return "";
    }

    public static RegionAwarePanel getCurrentRegionPanel() {
        return currentRegionPanel;
    }

    /**
     * Collects the regions from the start element up through its parents.
     *
     * @param start   The event start element
     * @param stop    The element at which the search stops (not included)
     * @param regions The list to add the regions to
     * @param limit   The limit of how many regions you want
     */
    public static final void findRegions( Element start, final Element stop, final ArrayList<RegionData> regions, int limit ) {
        if ( null == start ) {
            return;
        }

        // Stop is compared by identity, so the search ends at that exact element and does not
        // include it.
        if ( start == stop ) {
            return;
        }

        RegionData rg = RegionData.create( start );
        if ( null != rg ) {
            regions.add( rg );
            limit--;
        }

        if ( 0 == limit ) {
            return;
        }

        findRegions( start.getParentElement(), stop, regions, limit );
    }


// ------------------------------ FIELDS ------------------------------
    private ArrayList<Region> current = new ArrayList<>();

    // Reused for the next regions so a new list isn't allocated on every mouse move.
    private final ArrayList<RegionData> nextdata = new ArrayList<>();

    private final Touch2ClickConverter touch2click = new Touch2ClickConverter();

    private Region selection = null;

// --------------------------- CONSTRUCTORS ---------------------------

    public RegionAwarePanel( final int eventsToSink ) {
        sinkEvents( eventsToSink );
    }

    public RegionAwarePanel() {
        // Context menu events are not sunk by default. They are reached only by falling through
        // from a right mouse down.
        this( Event.ONMOUSEOUT | Event.ONCLICK | Event.ONMOUSEUP | Event.ONMOUSEMOVE | Event.ONMOUSEDOWN | Event.ONTOUCHSTART | Event.ONTOUCHMOVE | Event.ONTOUCHEND );
    }


// ------------------------ INTERFACE METHODS ------------------------


// --------------------- Интерфейс HasClickHandlers ---------------------
    @Override
    public HandlerRegistration addClickHandler( final ClickHandler handler ) {
        return addDomHandler( handler, ClickEvent.getType() );
    }

// -------------------------- OTHER METHODS --------------------------

    public void setCurrentRegionPanel() {
        currentRegionPanel = this;
    }

    /**
     * Gets the selected region if a region is selected
     *
     * @return the selected region or null if none is selected
     */
    @Override
    public Region getSelectedRegion() {
        return selection;
    }

    /**
     * Gets the region being dragged
     *
     * @return the region that is being dragged or null if not being dragged
     */
    @Override
    public Region getDraggingRegion() {
        return dragController.getDraggingRegion();
    }

    /**
     * Set the selected state of the specific region
     *
     * @param region The region to be set
     * @param on     If true selected state for this region is turned on. If false selected state for this region is
     *               turned off
     */
    public void setSelectedRegion( final Region region, final boolean on ) {
        if ( on ) {
            setSelectedRegion( region );
        } else {
            region.setSelected( false );
            if ( region.equals( selection ) ) {
                selection = null;
            }
        }
    }

    /**
     * Sets the selected region.
     *
     * @param region The region to be selected.
     */
    @Override
    public void setSelectedRegion( final Region region ) {
        if ( null == region ) {
            clearSelection();
        } else {
            if ( null != selection ) {
                selection.setSelected( false );
            }

            selection = region;
            selection.setSelected( true );
        }
    }


    /**
     * Clears the current selected region.
     */
    public void clearSelection() {
        if ( selection != null ) {
            selection.setSelected( false );
            selection = null;
        }
    }


    /**
     * Gets all current regions the user is currently over
     *
     * @return list of currently highlighted regions
     */
    @Override
    public ArrayList<Region> getCurrentRegions() {
        return current;
    }

    @Override
    public Element getContainerElement() {
        return getElement();
    }

    /**
     * Collects all regions from the start element up to, but not including, this panel's element.
     *
     * @param start   The element to start collecting regions from
     * @param regions The list that regions are added to
     */
    public final void findRegions( final Element start, final ArrayList<RegionData> regions ) {
        findRegions( start, getElement(), regions, Integer.MAX_VALUE );
    }


// -------------------------- OVERRIDE METHODS --------------------------
    @Override
    public void onBrowserEvent( final Event event ) {
        super.onBrowserEvent( event );

        boolean keepFiring = true;

        switch ( DOM.eventGetType( event ) ) {
        case Event.ONCLICK: {
            // The click after a drag drop is swallowed once. The flag is cleared on every click.
            if ( !dragController.ignoreNextMouseClick() ) {
                if ( touch2click.shouldHandleOnClick( event ) ) {
                    handleClick( event );
                }
            }

            dragController.clearIgnoreNextMouseClick();
            break;
        }
        case Event.ONMOUSEDOWN: {
            if ( event.getButton() != Event.BUTTON_RIGHT ) {
                if ( event.getButton() == Event.BUTTON_LEFT && !GwtUtil.hasModifierKeys( event ) ) {
                    // Is the clicked target inside of a draggable region?
                    Element target = DOM.eventGetTarget( event );
                    Region dragging = findDraggableRegion( target );
                    // This is called even with null, so a plain click clears any stale drag state
                    // and resets didDragStart.
                    dragController.startDraggingRegion( dragging, this );
                    if ( dragging != null ) {
                        event.preventDefault();
                    }
                }
                // The break applies only to non-right buttons. A right button falls through into
                // the context menu case.
                break;
            }
            // A right mouse down is handled like a context menu
        }
        case Event.ONCONTEXTMENU: {
            Element target = DOM.eventGetTarget( event );
            // Links and images keep the browser's own context menu.
            if ( !GwtUtil.hasModifierKeys( event ) && !ElementPanel.isOrIsInsideAnyTag( target, KEEP_BROWSER_CONTEXT_MENU ) ) {
                for ( Region r : current ) {
                    // Each region type fires at most once, on its innermost region, until a
                    // handler returns false. Selection happens even for the handler that stops the
                    // chain.
                    if ( keepFiring && isNextFirstOfType( r ) ) {
                        keepFiring = onRegionContextMenu( event, r );
                        if ( r.isSelectable() ) {
                            setSelectedRegion( r );
                        }
                    }
                }
            }

            break;
        }
        case Event.ONMOUSEMOVE: {
            currentRegionPanel = this;
            handleMouseMove( event, true );
            break;
        }
        case Event.ONMOUSEOUT: {
            // Check for mouse going outside the entire region
            if ( !Geometry.isMouseInside( event, getElement() ) ) {
                for ( Region r : current ) {
                    // Fire first blur event only?
                    if ( isCurrentFirstOfType( r ) && !onRegionBlur( event, r, true ) ) {
                        break;
                    }
                }

                current.clear();
            }
            break;
        }
        case Event.ONTOUCHSTART: {
            touch2click.onTouchStart( event );
            break;
        }
        case Event.ONTOUCHMOVE: {
            touch2click.onTouchMove( event );
            break;
        }
        case Event.ONTOUCHEND: {
            if ( touch2click.shouldConvertTouchEnd( event ) ) {
                handleClick( event );
            }

            break;
        }
        }
    }

    private final Region findDraggableRegion( final Element target ) {
        if ( current != null ) {
            for ( Region r : current ) {
                if ( r.isDraggable( target, current ) ) {
                    return r;
                }
            }
        }

        return null;
    }

    protected boolean handleClick( final Event event ) {
        boolean keepFiring = true;
        if ( GwtUtil.isUnmodifiedLeftClick( event ) ) {
            // Verify the current regions against the click target before firing.
            verifyCurrentRegions( event );
            for ( Region r : current ) {
                if ( keepFiring && isNextFirstOfType( r ) ) {
                    keepFiring = onRegionClick( event, r );
                    if ( r.isSelectable() ) {
                        setSelectedRegion( r );
                    }
                }
            }
        }

        return keepFiring;
    }

    public void verifyCurrentRegions( final Event event ) {
        handleMouseMove( event, false );
    }


// -------------------------- OTHER METHODS --------------------------
    private void handleMouseMove( final Event event, final boolean stopPropagation ) {
        Element target = DOM.eventGetTarget( event );
        ArrayList<Region> next = new ArrayList<Region>();
        nextdata.clear();
        findRegions( target, nextdata );

        ArrayList<Region> focus = new ArrayList<Region>();
        ArrayList<Region> blur = new ArrayList<Region>();

        for ( Region r : current ) {
            // Runs after findRegions, so nextdata already holds the new target's regions.
            if ( isCurrentFirstOfType( r ) && !isNextFirstOfType( r ) ) {
                blur.add( r );
            }
        }

        for ( RegionData rd : nextdata ) {
            Region cur = getCurrent( rd );
            if ( null != cur ) {
                next.add( cur );
                if ( isNextFirstOfType( cur ) && !isCurrentFirstOfType( cur ) ) {
                    focus.add( cur );
                }
            } else {
                cur = Region.create( rd );
                next.add( cur );
                if ( isNextFirstOfType( cur ) ) {
                    focus.add( cur );
                }
            }
        }


        // Current is replaced before handlers fire, so handlers see the new region list.
        current = next;
        // Now fire the functions
        if ( event != null ) {
            for ( Region b : blur ) {
                if ( !onRegionBlur( event, b, stopPropagation ) ) {
                    break;
                }
            }

            for ( Region f : focus ) {
                if ( !onRegionFocus( event, f, stopPropagation ) ) {
                    break;
                }
            }
        }
    }

    private final Region getCurrent( RegionData data ) {
        for ( Region r : current ) {
            if ( r.data.equals( data ) ) {
                return r;
            }
        }

        return null;
    }

    private final boolean isCurrentFirstOfType( final Region r ) {
        for ( Region cur : current ) {
            if ( cur.data.getType() == r.data.getType() ) {
                // Only the first region of the matching type decides the result, so an outer
                // region of that type never counts.
                return cur.data.equals( r.data );
            }
        }

        return false;
    }

    private final boolean isNextFirstOfType( final Region r ) {
        for ( RegionData rd : nextdata ) {
            if ( r.data.getType() == rd.getType() ) {
                return r.data.equals( rd );
            }
        }

        return false;
    }

    @Override
    protected void onDetach() {
        super.onDetach();

        if ( currentRegionPanel == this ) {
            currentRegionPanel = null;
        }

        // Selection is dropped without calling setSelected(false), so the region keeps its
        // selected state.
        selection = null;
    }

    /**
     * Allows subclasses to provide alternative gwt event buses.
     *
     * @return The default Global event bus.
     */
    public EventBus getEventBus() {
        return Global.events;
    }

    /**
     * Called when a key is pressed over a region
     *
     * @param event  The event that happened that caused this event
     * @param region The selected region
     *
     * @return false if you wish to cancel subsequent regions from getting this event
     */
    public boolean onRegionKeyPress( final NativeEvent event, final Region region ) {
        event.stopPropagation();
        return region.getEvents().fireKeyPressEvent( getEventBus(), event, region, this );
    }

    /**
     * Called when a region gets focus
     *
     * @param event           The event that happened that caused this event
     * @param region          The region that is under the user's mouse
     * @param stopPropagation If true, the browser event is stopped from propagating further.
     *
     * @return false if you wish to cancel subsequent regions from getting this event
     */
    public boolean onRegionFocus( final Event event, final Region region, final boolean stopPropagation ) {
        if ( stopPropagation ) {
            event.stopPropagation();
        }

        return region.getEvents().fireFocusEvent( getEventBus(), event, region, this );
    }

    /**
     * Called when a region loses focus
     *
     * @param event           The event that happened that caused this event
     * @param region          The region that is under the users mouse
     * @param stopPropagation If true, the browser event is stopped from propagating further.
     *
     * @return false if you wish to cancel subsequent regions from getting this event
     */
    public boolean onRegionBlur( final Event event, final Region region, final boolean stopPropagation ) {
        if ( stopPropagation ) {
            event.stopPropagation();
        }

        return region.getEvents().fireBlurEvent( getEventBus(), event, region, this );
    }

    /**
     * Called when a region is clicked
     *
     * @param event  The event that happened that caused this event
     * @param region The region that is under the user's mouse
     *
     * @return false if you wish to cancel subsequent regions from getting this event
     */
    public boolean onRegionClick( final Event event, final Region region ) {
        event.stopPropagation();
        return region.getEvents().fireClickEvent( getEventBus(), event, region, this );
    }

    public boolean onRegionContextMenu( final Event event, final Region region ) {
        event.stopPropagation();
        return region.getEvents().fireContextMenuEvent( getEventBus(), event, region, this );
    }

}
