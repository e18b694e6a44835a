/*
 * Provides an update view action whose display edits the entry of the context's current scope
 * instead of the inherited candidate. When getEntry() reports an exact entry, it adds an exact
 * flag to both the edit URL and the GWT action properties.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.view.ViewActionDisplay;

/**
 * The UpdateScoped viewaction.
 */
public class UpdateScoped extends Update{

    public UpdateScoped(Configuration config){
        super(config);
    }

    public ViewActionDisplay createActionDisplay(Context context){
        // Each call builds a new display bound to the given context.
        return new UpdateScopedDisplay(context);
    }

    protected class UpdateScopedDisplay extends Update.UpdateDisplay{

        protected UpdateScopedDisplay(Context context){
            super(context);
        }

        //use the scoped target entry
        @Override
        protected Entry getCandidateEntry() {
            // Overrides the parent's candidate choice with the current scope's entry.
            return context.getCurrentScope().getCurrentEntry();
        }

        @Override
        protected void modifyNormalEditUrl(TractionUrl url){
            // The parent's URL changes are applied first, then the exact flag is added.
            super.modifyNormalEditUrl(url);
            if (getEntry().isExact()) {
                url.setParameter("edit_exactentry", String.valueOf(true));
            }
        }

        @Override
        protected void modifyNormalGwtActionProperties(GetPutProperty gwtActionProps){
            super.modifyNormalGwtActionProperties(gwtActionProps);
            if (getEntry().isExact()) {
                // A non-exact entry leaves the properties as the parent set them, with no "exact"
                // key added.
                gwtActionProps.putProperty("exact", "true");
            }
        }

    }
}
