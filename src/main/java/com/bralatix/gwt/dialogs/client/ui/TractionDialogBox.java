package com.bralatix.gwt.dialogs.client.ui;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.user.client.Window;

public class TractionDialogBox extends com.tractionsoftware.gwt.user.client.ui.TractionDialogBox {

    /**
     * Builds a JavaScript function, wrapped in $entry so GWT exception handling applies, that
     * closes this dialog. A third argument wins over the second, so callers may pass state in the
     * command position.
     */
    static private native JavaScriptObject bind(TractionDialogBox dialog)/*-{          
      return $entry(function(event,privateCommand,command){
        command = command || privateCommand; // you can pass state in place of command
        return dialog.@com.tractionsoftware.gwt.user.client.ui.TractionDialogBox::close(Ljava/lang/String;)(command);
      });
    }-*/;
    
    public TractionDialogBox(boolean autoHide, boolean modal) { 
        this(autoHide, modal, true); 
    }
    
    public TractionDialogBox(boolean autohide, boolean modal, boolean closeBtn) {
        super(autohide, modal, closeBtn);
        addStyleName("gwt-Proteus");  
    }
    
    /**
     * Make a change to keep the top of the dialog visible
     */
    public void setPopupPosition(int left, int top) {
        // Clamps top to the current scroll offset so the dialog's top edge is never above the
        // visible viewport, e.g. scrollTop 400 and top 250 gives 400.
        top = Math.max(Window.getScrollTop(), top);
        super.setPopupPosition(left,top);
    }
    
    public void center() {
        if(isAnimationEnabled()) {
            super.center();
        }
        else {
            // Without animation the dialog must be attached to measure its size, so it is shown
            // hidden first and made visible only after positioning.
            boolean initiallyShowing = isShowing();
            if(!initiallyShowing) {
                setVisible(false);
                show();
            }
            
            // fetch useful data
            int w = Window.getClientWidth();
            int wOff = getOffsetWidth();
            
            // calculate position
            int left = (w - wOff) >> 1;
            
            // fetch useful data
            int h = Window.getClientHeight();
            int hOff = getOffsetHeight();
            
            // calculate position
            int top = (h - hOff) >> 2;
            
            // offset to get the scroll too
            int sLeft = Window.getScrollLeft();
            int sTop = Window.getScrollTop();
            // Clamps to zero so a dialog wider or taller than the window never gets a negative
            // position.
            int useLeft = Math.max(sLeft+left, 0);
            int useTop = Math.max(sTop+top, 0);
            
            setPopupPosition(useLeft, useTop);
            
            if(!initiallyShowing) {
                setVisible(true);
            }
        }
    }
}
