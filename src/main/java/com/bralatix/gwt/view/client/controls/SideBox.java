/*
 * Side box that switches "boxloading" and "collapsed" styles on its container. Turning loading on
 * waits 750 ms before the style appears, and turning it off cancels any pending show, so a load
 * ending sooner never shows it. A collapse click saves the new state through SideBoxState under
 * the element id.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.user.client.Timer;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.view.client.SideBoxState;

public class SideBox extends AbstractSideBox {
	/**
	 * The pending show-loading timer, or null.
	 */
	private DelayedSetLoading cur;

	private final class DelayedSetLoading extends Timer {
		private boolean loading;
		private boolean canceled = false;
		
		public DelayedSetLoading(boolean loading) {
			this.loading = loading;
		}
		
		@Override
		public void run() {
			if (!canceled) showLoading(loading);
			cur = null;
		}
		
		public void schedule() {
			// 750 ms before loading appears, 1 ms before it is removed.
			schedule((loading) ? 750 : 1);
		}
		
		@Override
		public void cancel() {
			super.cancel();
			canceled = true;
			cur = null;
		}
	}

	public void showLoading(boolean loading) {
		ElementPanel.toggleStyleName(container.getElement(), "boxloading", loading);
	}

	public void setLoading(boolean loading) {
		DelayedSetLoading set = new DelayedSetLoading(loading);
		
		if (loading) {
			// For example, on at 0 ms and off at 300 ms: the first timer is cancelled and the
			// second clears the style at about 301 ms.
			if (cur != null) cur.cancel();
			cur = set;
		}else{
			if (cur != null) cur.cancel();
		}
		
		set.schedule();
	}

	public void setCollapsed(boolean collapsed) {
		ElementPanel.toggleStyleName(container.getElement(), "collapsed", collapsed);
	}

	public final boolean isCollapsed() {
		return ElementPanel.hasStyleName(container.getElement(), "collapsed");
	}

	public final void toggleCollapsed() {
		setCollapsed(!isCollapsed());
	}

	public final void setCollapseVisible(boolean visible) {
		collapse.setVisible(visible);
	}
	
	@Override
	public void collapseClick(ClickEvent event) {
		toggleCollapsed();
		// Saved after the toggle, so the stored value matches the new style.
		SideBoxState.setCollapsed(getElement().getId(), isCollapsed());
	}
	
	public void setBoxTitle(String html) {
		title.getElement().setInnerHTML(html);
	}
	
	public void setContent(String html) {
		content.getElement().setInnerHTML(html);
	}

	public void setContentClearStyle() {
		content.setStyleName("content clear");
	}
}
