/*
 * Draws a side box whose loading and collapsed looks are CSS classes on container, toggled through
 * ElementPanel. setLoading applies its change later with a one-shot timer, and cur remembers the
 * pending show-loading timer so that a later setLoading(false) can cancel it. For example, true
 * then false within 750 ms means the box never shows as loading. The collapse link flips the
 * collapsed class, and isCollapsed reads the state back from that same class.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.user.client.Timer;
import com.bralatix.gwt.traction.client.ui.ElementPanel;

public class SideBox extends AbstractSideBox
{
    
    private final class DelayedSetLoading extends Timer {

        private boolean loading;
        /**
         * Set by cancel so that run does nothing even if the timer still fires, as the cancel
         * comment below warns.
         */
        private boolean canceled = false;

        public DelayedSetLoading(boolean loading)
        {
            this.loading = loading;
        }
        
        @Override
        public void run()
        {
            if (!canceled) {
                showLoading(loading);
            }
            // Clears the pending reference, if it is still this timer, even when canceled, so the
            // next setLoading starts fresh.
            if (cur == this) {
                cur = null;
            }

        }
        
        public void schedule()
        {
            // Showing the loading look waits 750 ms; clearing it is scheduled after just 1 ms.
            schedule(loading ? 750 : 1);
        }
        
        /**
         * Cancel this timer and prevent it from running even
         * if it's queued up
         */
        @Override
        public void cancel()
        {
            super.cancel();
            canceled = true;
            cur = null;
        }
        
    }

    private DelayedSetLoading cur;

    public SideBox()
    {

    }

    public void showLoading(boolean loading)
    {
        ElementPanel.toggleStyleName(container.getElement(), "boxloading",
                loading);
    }

    public void setLoading(boolean loading)
    {
        DelayedSetLoading set = new DelayedSetLoading(loading);
        if (loading) {
            // Only a show is remembered as pending. A hide first cancels that pending show, whose
            // cancel also clears cur, and then schedules its own hide.
            cur = set;
        } else if (cur != null) {
            cur.cancel();
        }
        set.schedule();
    }

    public void setCollapsed(boolean collapsed)
    {
        ElementPanel.toggleStyleName(container.getElement(), "collapsed",
                collapsed);
    }

    public final boolean isCollapsed()
    {
        return ElementPanel.hasStyleName(container.getElement(), "collapsed");
    }

    public final void toggleCollapsed()
    {
        setCollapsed(!isCollapsed());
    }

    public final void setCollapseVisible(boolean visible) {
        collapse.setVisible(visible);
    }
    
    @Override
    public void collapseClick(ClickEvent event)
    {
        toggleCollapsed();
    }
    
    public void setBoxTitle(String html) {
        this.title.getElement().setInnerHTML(html);
    }
    
    public void setContent(String html) {
        this.content.getElement().setInnerHTML(html);
    }
    
    public void setContentClearStyle() {
        this.content.setStyleName("content clear");
    }
}
