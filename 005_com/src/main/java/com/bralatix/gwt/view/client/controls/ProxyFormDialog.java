/*
 * Form dialog whose save handler, when a feed region has been set, refreshes and shows that region
 * through the view engine's feed manager and then hides the dialog instead of running the parent's
 * success handling. With no feed set, saving behaves exactly as in EntryFormDialog.
 */
package com.bralatix.gwt.view.client.controls;

import com.bralatix.gwt.forms.client.rpc.FormResult;
import com.bralatix.gwt.regions.client.FeedRegion;
import com.bralatix.gwt.view.client.ViewEngine;

import java.util.HashMap;

/*
 * A lightweight wrapper around the EntryFormDialog that refreshes the
 * associated feed region after a successful save.
 */
public class ProxyFormDialog extends EntryFormDialog
{
    private FeedRegion feed;
    
    public ProxyFormDialog(HashMap<String,String> properties)
    {
        super(properties);
    }
    
    public void setFeedRegion(FeedRegion feed) {
        this.feed = feed;
    }
    
    @Override
    protected FormEditor.Handler getFormEditorHandler() {
        return new DefaultProxyEntryFormEditorHandler();
    }
 
    protected class DefaultProxyEntryFormEditorHandler extends DefaultEntryFormEditorHandler {
        protected DefaultProxyEntryFormEditorHandler() {
            super();
        }    
        @Override
        protected void onSaveSuccess(FormEditor fm,
                FormResult result) {
            // The branch is chosen when the save succeeds, so setFeedRegion only has to be called
            // before then.
            if (ProxyFormDialog.this.feed != null) {
                ViewEngine.components.getFeedManager().refreshAndShowRegion(ProxyFormDialog.this.feed);
                ProxyFormDialog.this.hide();
            }
            else {
                super.onSaveSuccess(fm, result);
            }
        }
    }

}
