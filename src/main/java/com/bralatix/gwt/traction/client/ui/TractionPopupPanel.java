package com.bralatix.gwt.traction.client.ui;

import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.logical.shared.HasOpenHandlers;
import com.google.gwt.event.logical.shared.OpenEvent;
import com.google.gwt.event.logical.shared.OpenHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Event.NativePreviewEvent;
import com.google.gwt.user.client.ui.PopupPanel;

/**
 * The popup panel of the Traction user interface (menus, user dialogs). Besides the close events
 * of every popup it fires an OpenEvent each time it is shown, so openers can follow its state
 * (see ToggleClassWithDialog). An auto-hiding panel also closes on the Escape key, like a click
 * outside it.
 */
public class TractionPopupPanel extends PopupPanel implements HasOpenHandlers<PopupPanel> {

	public TractionPopupPanel() {
		this(false, false);
	}

	public TractionPopupPanel(boolean autoHide) {
		this(autoHide, false);
	}

	public TractionPopupPanel(boolean autoHide, boolean modal) {
		super(autoHide, modal);
	}

	@Override
	public HandlerRegistration addOpenHandler(OpenHandler<PopupPanel> handler) {
		return addHandler(handler, OpenEvent.getType());
	}

	@Override
	public void show() {
		final boolean wasShowing = isShowing();
		super.show();
		if (!wasShowing && isShowing()) {
			OpenEvent.fire(this, this);
		}
	}

	@Override
	protected void onPreviewNativeEvent(NativePreviewEvent event) {
		super.onPreviewNativeEvent(event);
		final NativeEvent nativeEvent = event.getNativeEvent();
		if (isAutoHideEnabled() && event.getTypeInt() == Event.ONKEYDOWN && nativeEvent.getKeyCode() == KeyCodes.KEY_ESCAPE) {
			hide(true);
		}
	}
}
