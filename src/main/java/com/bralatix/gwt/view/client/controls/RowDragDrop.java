/*
 * Lets the user reorder list rows by dragging. On drag start a DragState takes the row out of flow
 * with absolute positioning and puts a spacer of the same height where the row would land. Each
 * move event shifts the row and walks its prev/next neighbours by comparing the row's edges with
 * neighbour midpoints. Near the viewport edges a repeating timer scrolls the page. On stop the
 * HasRows owner's onDrop decides whether the DOM move is committed, and either way the timer,
 * spacer and inline styles are cleared. Drag and stop events that arrive with no state are
 * ignored.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.Timer;
import com.bralatix.gwt.regions.client.Region;
import com.bralatix.gwt.regions.client.event.DragRegionEvent;
import com.bralatix.gwt.regions.client.event.DragRegionHandler;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.util.Geometry;
import com.bralatix.gwt.traction.client.util.Rect;

public class RowDragDrop<R extends Region> implements DragRegionHandler<R>
{
    /**
     * Gives the drag logic the row order; a null from getPrevious or getNext is treated as the end
     * of the list.
     */
    public interface HasRows<S>
    {
        public S getPrevious(S row);
        public S getNext(S row);

        /*
         * Called when the drag stops; returning true moves 'dragging' after 'prev'
         * (or before 'next' if there is no 'prev').
         * 
         * 'prev'     : the previous row or null
         * 'dragging' : the row that was dragged
         * 'next'     : the next row or null
         */
        public boolean onDrop(S prev, S dragging, S next);
    }
    
    /**
     * Per-drag state, built on the start event and dropped after stop. Row positions are kept
     * relative to the top of the feed, the dragging row's parent element; mouse positions are page
     * coordinates.
     */
    private class DragState
    {
        // where the dragging row sits now:
        private R prev;
        /**
         * The dragged row never changes during a drag, while prev and next are the rows it would
         * be dropped between.
         */
        private R dragging;
        private R next;
        
        /**
         * Holds open the gap the dragged row would occupy; updateSpacer moves it and reset removes
         * it and sets it to null.
         */
        private Element spacer;
        
        // dragging state:
        private Element draggingElement;
        private Rect    draggingBounds;
        
        private int yMousePrevious; // last known mouse position
        private int yMouseStart; // initial mouse position 
        private int yDraggingTopStart; // initial top of dragging element (relative to feed) 
        private int yFeedTop; // stash the y position of the feed to convert dragging top y to relative
        private int yMin = Integer.MIN_VALUE; // prevents the moused row from moving upwards beyond the top row
        private int yMax = Integer.MAX_VALUE; // prevents the moused row from moving downwards beyond the last row
        
        public DragState(final DragRegionEvent<R> event)
        {
            // Start and previous mouse positions begin equal, so the first move's delta is
            // measured from the grab point.
            this.yMouseStart    = yMouse(event);
            this.yMousePrevious = yMouseStart;
            
            this.dragging = event.getRegion();
            // The starting neighbours are the row's real siblings in the HasRows order.
            this.prev = rows.getPrevious(dragging);
            this.next = rows.getNext(this.dragging);
            
            draggingElement = dragging.getElement();
            
            draggingBounds = Geometry.getBounds(draggingElement);  
                        
            // The feed's page y turns page coordinates into offsets relative to the feed.
            final Element feedElement = draggingElement.getParentElement();
            this.yFeedTop = Geometry.getY(feedElement);

            // The spacer is inserted before the row is taken out of flow, so the list keeps its
            // height and the rows below do not jump up.
            spacer = createSpacer(draggingBounds.h);
            updateSpacer();
            
            // adjust dragging element so that it lines up with where the user started dragging
            this.yDraggingTopStart = draggingBounds.y - this.yFeedTop;
            
            final Style style = draggingElement.getStyle();
            // Example: row at page y 300 with the feed at 250 gives top 50 px. The width is pinned
            // because an absolutely positioned element would otherwise shrink to fit its content.
            style.setTop(this.yDraggingTopStart, Style.Unit.PX);
            style.setWidth(draggingBounds.w, Style.Unit.PX);
            style.setPosition(Style.Position.ABSOLUTE);
            
            toggleDragging(dragging, true);
        }
        
        /**
         * Adds the document scroll to the client y, so scrolling changes the result even when the
         * mouse stays still.
         */
        private int yMouse(final DragRegionEvent<R> event)
        {
            return event.getEvent().getClientY() + Document.get().getScrollTop();
        }
        
        /**
         * Measures the row in the DOM on every call, so positions that moved since the drag began
         * are seen.
         */
        private int yMidpoint(final R row)
        {
            final Element element = row.getElement();
            final Rect bounds = Geometry.getBounds(element);
            return bounds.getCenterY() - yFeedTop;
        }
        
        private Element createSpacer(int height)
        {
            DivElement elm = Document.get().createDivElement();            
            elm.setClassName("li-spacer");

            Style style = elm.getStyle();
            style.setHeight(height, Style.Unit.PX);
            return elm;
        }
        
        /**
         * Puts the spacer before next, or after prev when next is null. With both null nothing is
         * inserted. DOM insertion moves an already attached node, so repeated calls relocate the
         * one spacer.
         */
        private void updateSpacer()
        {
            if (this.next != null)
            {
                final Element nextElement = this.next.getElement();
                nextElement.getParentElement().insertBefore(this.spacer, nextElement);
            }
            else if (this.prev != null)
            {
                final Element prevElement = this.prev.getElement();
                prevElement.getParentElement().insertAfter(this.spacer, prevElement);
            }
        }
        
        public void update(final DragRegionEvent<R> event)
        {
            final int yMouseCurrent = yMouse(event);
            updateWithMousePosition(yMouseCurrent);            
            // Repositioning comes first, so the autoscroll decision uses the same mouse position.
            startAutoScrollPage(yMouseCurrent);
        }
        
        public void updateWithMousePosition(int yMouseCurrent) {
            // Example: start mouse 400, current 430 and top start 50 give top 80, which is then
            // clamped to yMin/yMax.
            final int yMouseDelta = yMouseCurrent - this.yMouseStart;
            
            int yDraggingTop = this.yDraggingTopStart + yMouseDelta;
            
            // keep the dragging element between the first and last rows
            if (yDraggingTop < this.yMin) yDraggingTop = this.yMin;
            if (yDraggingTop > this.yMax) yDraggingTop = this.yMax;
            
            // The direction passed on is the change since the last event, not since the start, so
            // each event walks up or down on its own.
            updatePosition(yDraggingTop, yMouseCurrent - this.yMousePrevious);
            
            this.yMousePrevious = yMouseCurrent;
        }
        
        private void updatePosition(int yDraggingTop, int delta)
        {            
            final int yDraggingBottom = yDraggingTop + draggingBounds.h;

            final Style style = draggingElement.getStyle();
            style.setTop(yDraggingTop, Style.Unit.PX);
            
            // drag down to lower row (ey, they all start out at this position):
            // 1. 'next' is now at 'dragging.top()'
            // 2. 'dragging' gets 'next.top()'
            // 3. 'prev' is now at 'next.top()'
            // drag up to higher row:
            // 1. 'prev' is now at 'dragging.top()'
            // 2. 'dragging' gets 'prev.top()'
            // 3. 'next' is now at 'prev.top()'
            
            updateNextAndPrevious(yDraggingTop, yDraggingBottom, delta);
            
            updateSpacer();
        }
        
        /**
         * Null while not scrolling; at most one timer runs at a time.
         */
        private Timer autoScrollTimer = null;        
        /**
         * Trigger bands are fractions of the viewport height. Distances are pixels per tick and
         * the interval is in milliseconds.
         */
        private final float SCROLL_TRIGGER_PERCENTAGE_SLOW = 0.10f;
        private final float SCROLL_TRIGGER_PERCENTAGE_FAST = 0.04f;
        private final int   SCROLL_DISTANCE_SLOW           = 5;
        private final int   SCROLL_DISTANCE_FAST           = 10;
        private final int   SCROLL_INTERVAL                = 25;
        
        /*
         * Scroll step for the given mouse position; the fast band near the viewport edge is checked first.
         */
        private int getAutoScrollDelta(int yMouseCurrent)
        {
            final Rect viewportBounds = Geometry.getViewportBounds();
            
            int delta = getAutoScrollDeltaForRegion(yMouseCurrent, viewportBounds, SCROLL_TRIGGER_PERCENTAGE_FAST, SCROLL_DISTANCE_FAST);
            if (delta == 0)
            {
                delta = getAutoScrollDeltaForRegion(yMouseCurrent, viewportBounds, SCROLL_TRIGGER_PERCENTAGE_SLOW, SCROLL_DISTANCE_SLOW);
            }
            return delta;
        }
        
        private int getAutoScrollDeltaForRegion(int yMouseCurrent, Rect viewportBounds, float percentage, int distance)
        {
            int autoScrollDelta = 0;
            
            // Example: viewport top 1000 and height 800 give a fast band of 32 px and a slow band
            // of 80 px. A mouse at 1020 scrolls −10 per tick and at 1060 −5; at exactly 1000
            // nothing happens, because the bounds are exclusive.
            final int autoScrollAreaHeight = (int) (percentage * (float) viewportBounds.h);
            
            if (viewportBounds.top() < yMouseCurrent && yMouseCurrent < (viewportBounds.top() + autoScrollAreaHeight)) {
                autoScrollDelta = -distance;
            }
            else if ((viewportBounds.bottom() - autoScrollAreaHeight) < yMouseCurrent && yMouseCurrent < viewportBounds.bottom()) {
                autoScrollDelta = distance;
            }

            return autoScrollDelta;
        }

        private void scrollPage()
        {
            // Timer ticks carry no event, so the last mouse position is used. After the page
            // scrolls, the mouse is treated as moved by the same amount so the row follows, and
            // scrolling stops once that position leaves both bands.
            int autoScrollDelta = getAutoScrollDelta(this.yMousePrevious);
            if (autoScrollDelta != 0) {
                final Document doc = Document.get();
                doc.setScrollTop(doc.getScrollTop() + autoScrollDelta);
                
                updateWithMousePosition(this.yMousePrevious + autoScrollDelta);
            }
            else {
                cancelAutoScrollPage();
            }
        }
        
        private void startAutoScrollPage(int yMouseCurrent)
        {            
            int autoScrollDelta = getAutoScrollDelta(yMouseCurrent);
            if (autoScrollDelta != 0) {
                // A running timer is kept rather than replaced, so repeated move events inside a
                // band do not stack timers; each tick recomputes direction and speed.
                if (this.autoScrollTimer == null) {
                    this.autoScrollTimer = new Timer() {
                        @Override
                        public void run()
                        {
                            scrollPage();
                        }                        
                    };
                    
                    this.autoScrollTimer.scheduleRepeating(SCROLL_INTERVAL);
                }
            }
            else
            {
                cancelAutoScrollPage();
            }
        }
        
        private void cancelAutoScrollPage()
        {
            if (this.autoScrollTimer != null) {
                this.autoScrollTimer.cancel();
                this.autoScrollTimer = null;
            }
        }
        
        /**
         * Moving up, while the row's top is above prev's midpoint the window shifts one row up;
         * moving down, while its bottom is below next's midpoint it shifts one row down. The loop
         * lets a single fast event pass several rows. Reaching either end sets yMin or yMax so the
         * row stops there.
         */
        private void updateNextAndPrevious(final int top, final int bottom, final int delta)
        {   
            if (delta < 0) // moved up
            {
                if (this.prev == null) return;
                
                // continue moving up
                while (true)
                {   
                    if (top < yMidpoint(this.prev))
                    {
                        this.next = this.prev;
                        this.prev = findPrevious(this.prev);
                        
                        if (this.prev == null)
                        {
                            final Element firstElement = this.next.getElement();
                            // yMin becomes the first row's top relative to the feed.
                            this.yMin = Geometry.getY(firstElement) - yFeedTop;
                            break;
                        }
                    }
                    else break;
                }
            }
            else // (delta >= 0), moved down or not at all
            {
                if (this.next == null) return;
                
                // continue moving down
                while (true)
                {
                    if (bottom > yMidpoint(this.next))
                    {
                        this.prev = this.next;
                        this.next = findNext(this.next);
                        
                        if (this.next == null)
                        {
                            final Element lastElement = this.prev.getElement();
                            // Example: last row at y 600 with height 40, dragged height 30 and
                            // feed 250 give 600+40−30−250 = 360, lining the dragged row's bottom
                            // up with the last row's bottom.
                            this.yMax = (Geometry.getY(lastElement) + Geometry.getH(lastElement) - draggingBounds.h) - yFeedTop;
                            break;
                        }
                    }
                    else break;
                }
            }
        }
        
        private R findNext(R row)
        {
            row = rows.getNext(row);
            // The dragged row still sits in the HasRows order, so it is skipped so that it never
            // becomes its own neighbour.
            if (row != null && row.equals(this.dragging)) row = rows.getNext(row);
            return row;
        }
        
        private R findPrevious(R row)
        {
            row = rows.getPrevious(row);
            if (row != null && row.equals(this.dragging)) row = rows.getPrevious(row);
            return row;
        }
               
        public R getPrevious()
        {
            return prev;
        }
        
        public R getDragging()
        {
            return dragging;
        }
        
        public R getNext()
        {
            return next;
        }
        
        /**
         * Moves the dragged element after prev, or before next when there is no prev; with
         * neither, the element stays where it is.
         */
        public void drop()
        {
            if (this.autoScrollTimer != null)
            {
                this.autoScrollTimer.cancel();
                this.autoScrollTimer = null;
            }
            
            // finalize the span position by adding it within the rows we've accumulated
            if (this.prev != null)
            {
                this.prev.getElement().getParentElement().insertAfter(this.draggingElement, this.prev.getElement());
            }
            else if (this.next != null)
            {
                this.next.getElement().getParentElement().insertBefore(this.draggingElement, this.next.getElement());
            }
            
            // reset the span with css styles it needs to get back into the list
            reset();
        }
        
        /**
         * Clears the drag class and the inline position, top and width so the row returns to
         * normal flow. A stop after a drop calls this twice, and the spacer null check keeps the
         * second call from touching the removed spacer.
         */
        public void reset()
        {
            cancelAutoScrollPage();
            toggleDragging(this.dragging, false);
            
            final Style style = this.dragging.getElement().getStyle();
            style.clearPosition();
            style.clearTop();
            style.clearWidth();
            
            if (this.spacer != null)
            {
                this.spacer.removeFromParent();
                this.spacer = null;
            }
        }
        
        private void toggleDragging(R region, final boolean on)
        {
            toggleRegionClassName(region, "li-dragging", on);
        }
        
        private void toggleRegionClassName(final R region, final String className, final boolean on)
        {
            if (region != null)
            {
                ElementPanel.toggleStyleName(region.getElement(), className, on);
            }
        }
    };
    
    private HasRows<R> rows;
    private DragState state;
        
    public RowDragDrop(HasRows<R> rowsIn)
    {
        this.rows = rowsIn;
    }

    @Override
    public void onDrag(final DragRegionEvent<R> event)
    {
        // The drag state codes 0, 1 and 2 are handled as start, drag and stop.
        switch (event.getDragState())
        {
        case 0: // start
            this.state = new DragState(event);
            break;
        case 1: // drag
            if (this.state != null) this.state.update(event);
            break;
        case 2: // stop
            if (this.state != null)
            {
                // When onDrop returns false the element is never moved, and the reset below
                // returns it to its original slot, which it never left in the DOM.
                if (this.rows.onDrop(this.state.getPrevious(), this.state.getDragging(), this.state.getNext()))
                    this.state.drop();
            }
            
            hideAndReset();
            break;
        }        
    }
    
    private void hideAndReset()
    {
        reset();
    }
    
    private void reset()
    {        
        if (this.state != null) this.state.reset();
        this.state = null;
    }
}
