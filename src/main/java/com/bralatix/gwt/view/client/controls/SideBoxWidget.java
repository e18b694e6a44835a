/*
 * Puts one typed main widget into the box's content panel and an optional controls widget just
 * above it in container. When the main widget implements HasActionHandler, the action link is
 * shown and its clicks go to that widget's onAction. reg is non-null exactly while that click
 * handler is registered.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Widget;

public class SideBoxWidget<T extends Widget> extends SideBox
{
    
    private T widget;
    private Widget controls;
    private HandlerRegistration reg = null;
    
    public SideBoxWidget(String contentClassName)
    {
        if (contentClassName != null) {
            content.setStyleName(contentClassName);
        }
    }
    
    
    /**
     * Set the controls for this box.  If there are 
     * controls already set, then they are removed.
     * 
     * @param controls the new controls
     */
    public void setControls(Widget controls) 
    {
        if (this.controls != null) {
            container.remove(this.controls);
        }
        
        this.controls = controls;
        
        // Inserting at content's current index places the controls directly before content.
        container.insert(controls, container.getWidgetIndex(content));
    }
    
    public Widget getControls() {
        return this.controls;
    }
    
    /**
     * Set the main body of the widget
     * @param newWidget the new main widget
     */
    public void setMain(T newWidget) 
    {
        if (this.widget != null) {
            content.remove(this.widget);
        }
        
        this.widget = newWidget;

        content.add(widget);
        
        // Replacing the main widget re-evaluates the action link, so a widget without
        // HasActionHandler hides it.
        if (widget instanceof HasActionHandler) {
            addHandler();
        } else {
            removeHandler();
        }
    }

    public final void addHandler()
    {
        // Registers at most once; later calls while reg is set do nothing.
        if (reg == null) {
            action.setVisible(true);
            reg = action.addClickHandler(new ClickHandler() {
                public void onClick(ClickEvent e) {
                    // Checked again on click because widget may have been replaced after the
                    // handler was added, or addHandler may have been called directly for a widget
                    // without HasActionHandler.
                    if (widget instanceof HasActionHandler) {
                        ((HasActionHandler)widget).onAction(SideBoxWidget.this);
                    }
                }
            });
        }
    }
    
    public final void removeHandler()
    {
        if (reg != null) {
            action.setVisible(false);
            reg.removeHandler();
            reg = null;
        }
    }
    
    public T getMain()
    {
        return this.widget;
    }

}
