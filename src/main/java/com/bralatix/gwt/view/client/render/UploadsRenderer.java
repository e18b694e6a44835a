package com.bralatix.gwt.view.client.render;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public final class UploadsRenderer extends PersistentRenderer<SimplePanel> {

    @Override
    public SimplePanel create(ViewRequest request, ViewData view, Panel container) {

        SimplePanel panel = new SimplePanel();
        // The unique id lets the native init code find this panel through a '#id' selector.
        panel.getElement().setId(DOM.createUniqueId());

        return panel;
    }

    @Override
    public void render(
            final SimplePanel widget,
            ViewRequest request,
            ViewData view,
            Panel container) {

        // defer render to insure the dom update occurs before initializing the
        // upload form
        Scheduler.get().scheduleDeferred(new Command() {

            @Override
            public void execute() {
                // The id is read when the command runs, so it is the one set in create.
                UploadsRenderer.init(widget.getElement().getId());
            }
        });
    }

    /**
     * Called to render the upload block. This method implements a native
     * javascript call to perform the actual rendering of the upload instance.
     * 
     * @param selector the id of the container element
     */
    public static native void init(String selector)/*-{
        var selectorId = selector;
        var myParent =  $wnd.$('#' + selectorId);


        myParent.Forms({
        
            parent      :   myParent,
            idName      :   selectorId,
            save        :   function(f) {
                
                // build an array of attachments...
                var A = [];
                
                // loop up
                for (var i = 0, max = this.progress.count; i < max; i++) {
                    // check for bins
                    var name = f.find("#out_uuid" + i);
                    // don't send along any PENDING..
                    if (name.val() !== 'PENDING') {
                        var x = { 
                            name: name.val() || '',
                            size: f.find("#out_size" + i).val() || 0,
                            type: f.find("#out_type" + i).val() || '',
                            attachable: max == 1
                        };
                        A.push(x);
                    }
                }
                return JSON.stringify(A);
            },
            clear       : function() {
            }
        });
    }-*/;
}
