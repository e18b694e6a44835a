/*
 * Offers a new-article action for creating an RFC task linked to an existing one, which is the
 * scope or view entry whose class is "rfc_task". The display adjusts the normal GWT action
 * properties. It stores the linked task's original fqid under "rfc_task" and sets a title naming
 * the task's id. It sets "onsave" to "rv" only when that task is the view's main entry and no
 * onsave is present yet. View-based entry creation is turned off.
 */
package com.valbetia.grsprfctracker.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.view.action.NewArticle;

public final class NewRelatedRFCTask extends NewArticle {

    private final class Display extends NewArticle.NewArticleDisplay {

        private Display(Context context) {
            super(context);
        }

        protected final void modifyNormalGwtActionProperties(GetPutProperty gwtActProps) {

            Entry rfcTask = this.getRFCTask();
            // Without an RFC task the normal properties are left exactly as they came in.
            if (rfcTask == null)
                return;

            SimpleProperties.saveLong(gwtActProps, "rfc_task", rfcTask.getTractionId().getOriginal().getFqid());
            String shortTid = String.valueOf(rfcTask.getTractionId());
            SimpleProperties.saveString(gwtActProps, "title", "Create an RFC Task Linked to" + " " + shortTid);
            // can specify gwtaction_onsave here too otherwise use default
            if (rfcTask.equals(this.context.getTractionView().getMainEntry()) && !gwtActProps.hasProperty("onsave"))
                SimpleProperties.saveString(gwtActProps, "onsave", "rv");
        }

        private final Entry getRFCTask() {
            Entry entry = this.getEntryFromScopeOrView();
            if (entry != null)
                if ("rfc_task".equals(entry.getEntryClass().getName()))
                    return entry;
            return null;
        }
    }

    public NewRelatedRFCTask(Configuration configuration) {
        super(configuration);
    }

    public final ViewActionDisplay createActionDisplay(Context context) {
        return new Display(context);
    }

    protected final boolean supportsViewBasedEntryCreation() {
        return false;
    }
}
