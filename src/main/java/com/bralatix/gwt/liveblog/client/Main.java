/*
 * GWT entry point that puts an auto-sizing text area, named and tab-indexed for form use, into the
 * page element with id "content". It also publishes sync as a global page function. That function
 * works only after onModuleLoad has stored the widget.
 */
package com.bralatix.gwt.liveblog.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.TextArea;
import com.tractionsoftware.gwt.user.client.ui.AutoSizingTextArea;

public class Main implements EntryPoint {

    private static AutoSizingTextArea autosize;

    @Override
    public void onModuleLoad() {
        
        setupJavascript();
        
        RootPanel div = RootPanel.get("content");
        
        autosize = new AutoSizingTextArea();

        TextArea textarea = (TextArea)autosize.getWidget();
        textarea.setName("content");
        textarea.setTabIndex(30);
        
        div.add(autosize);
    }
    
    /**
     * Resizes the stored text area to fit its text; this needs onModuleLoad to have run first.
     */
    public final static void sync() {
        autosize.sync();
    }

    // exports sync() to the page as a global function
    public native static void setupJavascript() /*-{
        $wnd.tractionGwtLiveBlogSync = function(f) {
            return @com.bralatix.gwt.liveblog.client.Main::sync()();
        }
    }-*/;

}
