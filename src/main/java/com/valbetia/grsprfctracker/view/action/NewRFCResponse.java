/*
 * Offers a new-article action for creating an RFC response. It is shown only when the entry from
 * the scope or view has entry class "rfc_task". Without such a task the display returns tool mode
 * 0 and leaves the GWT properties alone. With one, it adds the task's original fqid, "onsave" set
 * to "rv", and a title built from the task's id. View-based entry creation is turned off.
 */
package com.valbetia.grsprfctracker.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.view.action.NewArticle;

public final class NewRFCResponse extends NewArticle {

    private final class Display extends NewArticle.NewArticleDisplay {

        private Display(Context context) {
            super(context);
        }

        /**
         * When an RFC task is found, the inherited tool mode is used unchanged.
         */
        public final int showToolMode() {
            if (this.hasRFCTask())
                return super.showToolMode();
            return 0;
        }

        protected final void setGwtActionProperties(GetPutProperty gwtActProps) {
            Entry rfcTask = this.getRFCTask();
            if (rfcTask == null)
                return;
            // The inherited properties are written first and the RFC-specific keys after them.
            // With no task the method returns before both, so no properties are set.
            super.setGwtActionProperties(gwtActProps);
            // The long stored under "rfc_task" is the fqid of the id's original, while the title
            // below uses the id's string form.
            SimpleProperties.saveLong(gwtActProps, "rfc_task", rfcTask.getTractionId().getOriginal().getFqid());
            SimpleProperties.saveString(gwtActProps, "onsave", "rv");
            String shortTid = String.valueOf(rfcTask.getTractionId());
            SimpleProperties.saveString(gwtActProps, "title", "Create an RFC Response" + " for " + shortTid);
        }

        private final boolean hasRFCTask() {
            if (this.getRFCTask() == null)
                return false;
            return true;
        }

        private final Entry getRFCTask() {
            // Each call repeats the lookup, so showToolMode and setGwtActionProperties each
            // resolve the entry on their own.
            Entry entry = this.getEntryFromScopeOrView();
            if (entry != null)
                if ("rfc_task".equals(entry.getEntryClass().getName()))
                    return entry;
            return null;
        }
    }

    public NewRFCResponse(Configuration configuration) {
        super(configuration);
    }

    public final ViewActionDisplay createActionDisplay(Context context) {
        return new NewRFCResponse.Display(context);
    }

    protected final boolean supportsViewBasedEntryCreation() {
        return false;
    }

}
