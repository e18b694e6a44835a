package com.bralatix.view.action;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.view.ViewActionDisplay;

import java.util.Map;

/**
 * The UpdateScoped viewaction.
 */
public class UpdateScoped extends Update{

    public UpdateScoped(){
        super();
    }

    public ViewActionDisplay createActionDisplay(){
        return new UpdateScopedDisplay();
    }

    /**
     * Display whose target is the entry in the current scope rather than the view's main entry.
     */
    static protected class UpdateScopedDisplay extends Update.UpdateDisplay{

        protected UpdateScopedDisplay(){
            super();
        }

        //use the scoped target entry
        @Override
        protected Entry getInitTargetEntry() {
            return context.getCurrentScope().getCurrentEntry();
        }

        @Override
        protected void modifyNormalEditUrl(TractionUrl url){
            super.modifyNormalEditUrl(url);
            // Adds the exact flag only when the scoped entry is exact. This assumes an entry is
            // present, since getEntry() is dereferenced here.
            if (getEntry().isExact()) {
                url.setParameter("edit_exactentry", String.valueOf(true));
            }
        }

        @Override
        protected void modifyNormalGwtActionProperties(Map<String,String> gwtActionProps){
            super.modifyNormalGwtActionProperties(gwtActionProps);
            if (getEntry().isExact()) {
                gwtActionProps.put("exact", "true");
            }
        }

    }
}
