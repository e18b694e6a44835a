package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.view.client.event.DOMChangeEvent;

/**
 * A class that manages properties on HasClickHandlers widgets that make them toggle a class
 * on the containing form when they are clicked.
 */
public class ToggleClassController {
    /**
     * A HasClickHandler widget that knows whether clicks on it will toggle it on.
     */
    public interface ToggleClassView extends HasClickHandlers {
        boolean isToggleOn();
    }

    /**
     * As soon as a click event occurs, schedule a deferred task that syncs the toggle.
     */
    private final class ToggleSyncClickHandler implements ClickHandler {
        @Override
        public final void onClick(final ClickEvent event) {
            Scheduler.get().scheduleDeferred(new ToggleSyncCommand());
        }
    }

    /**
     * A command that makes the toggle class reflect the current state of the togglable widget.
     */
    private final class ToggleSyncCommand implements Scheduler.ScheduledCommand {
        @Override
        public final void execute() {
            syncToggle();
        }
    }

    private String toggleClass = null;
    private Element toggleElement = null;
    private ToggleClassView toggleView = null;
    private boolean didSetUpToggleSyncClickHandler = false;

    /**
     * Set up the toggle controller to connect to the supplied view.
     * 
     * @param view the view that will make the toggle class happen.
     * @param form the form whose element gets the toggle class.
     * @param newToggleClass the CSS class to add or remove.
     */
    public void setup(final ToggleClassView view, final Form form, final String newToggleClass) {
        if (!didSetUpToggleSyncClickHandler) {
            didSetUpToggleSyncClickHandler = true;
            view.addClickHandler(new ToggleSyncClickHandler());
        }
        toggleView = view;
        toggleClass = newToggleClass;
        toggleElement = form.getFormWidget().getElement();
    }

    /**
     * Forces the state of the toggle on or off.
     * 
     * @param on true if the element with the class should be on.
     */
    public void setToggleOn(final boolean on) {
        if (toggleClass != null) {
            ElementPanel.toggleStyleName(toggleElement, toggleClass, on);
        }
    }

    /**
     * @return true if the toggle class is on.
     */
    public boolean isToggleClassOn() {
        return (toggleClass != null) && ElementPanel.hasStyleName(toggleElement, toggleClass);
    }

    public void syncToggle() {
        final boolean wasOn = isToggleClassOn();
        setToggleOn(toggleView.isToggleOn());
        if (isToggleClassOn() != wasOn) {
            Global.events.fireEvent(new DOMChangeEvent());
        }
    }

}
