/*
 * Keeps a CSS class on a form's root element in step with an on/off view. setup attaches a click
 * handler that defers a sync until the click has been handled; the sync asks the view whether it
 * is on and adds or removes the class to match. syncToggle needs setup to have run first, since
 * the view is only stored there.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.traction.client.ui.ElementPanel;

public class ToggleClassController {

	public interface ToggleClassView extends HasClickHandlers {
		boolean isToggleOn();
	}

	/** Syncs the CSS class with the view's toggle state. */
	private final class ToggleSyncCommand implements Scheduler.ScheduledCommand {
		@Override
		public final void execute() {
			syncToggle();
		}
	}

	private final class ToggleSyncClickHandler implements ClickHandler {
		@Override
		public final void onClick(ClickEvent event) {
			// Defer the sync until after the click has been handled.
			Scheduler.get().scheduleDeferred(new ToggleSyncCommand());
		}
	}

	private String toggleClass = null;
	private Element toggleElement = null;
	private ToggleClassView toggleView = null;
	/**
	 * Prevents a second click handler when setup is called again; a later call replaces the view,
	 * class and element but leaves the handler on the first view.
	 */
	private boolean didSetUpToggleSyncClickHandler = false;

	public void setup(ToggleClassView view, Form form, String newToggleClass) {

		if (!didSetUpToggleSyncClickHandler) {
			didSetUpToggleSyncClickHandler = true;
			view.addClickHandler(new ToggleSyncClickHandler());
		}

		toggleView = view;
		toggleClass = newToggleClass;
		toggleElement = form.getFormWidget().getElement();
	}

	public void setToggleOn(boolean on) {

		// With no class configured, as before setup, this does nothing.
		if (toggleClass != null) {
			ElementPanel.toggleStyleName(
					toggleElement,
					toggleClass,
					on);
		}
	}

	public boolean isToggleClassOn() {
		// False whenever no class is configured.
		return toggleClass != null
				&& ElementPanel.hasStyleName(
						toggleElement,
						toggleClass);
	}

	public void syncToggle() {
		setToggleOn(
				toggleView.isToggleOn());
	}
}
