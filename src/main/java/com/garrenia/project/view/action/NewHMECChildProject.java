/*
 * New-article action whose tool is labelled "New Child Job". For a goal entry it pre-fills the new
 * article's form properties with that goal as parent job and with the next free child job number.
 * Other entries get no pre-filled values.
 */
package com.garrenia.project.view.action;

import com.garrenia.project.HMECProjectUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.view.action.NewArticle;

public final class NewHMECChildProject extends NewArticle
{
    public NewHMECChildProject(Configuration config) { super(config); }

    @Override
    public ViewActionDisplay createActionDisplay(Context context)
    {
        return new Display(context);
    }

    protected class Display extends NewArticleDisplay
    {
        protected Display(Context context)
        {
            super(context);
        }

        @Override
        public String getToolDisplayName()
        {
            return "New Child Job";
        }

        @Override
        protected void modifyNormalGwtActionProperties(GetPutProperty gwtActionProps)
        {
            setParentJob(gwtActionProps);
        }

        private final void setParentJob(GetPutProperty gwtActionProps)
        {
            // When neither the scope nor the view provides an entry, nothing is pre-filled.
            final Entry entry = getEntryFromScopeOrView();
            if (entry == null) {
                return;
            }

            // pre-fill the parent job and the next free child job number for goal entries
            if ("goal".equals(entry.getCustomEntryType())) {
                // The parent is stored as the fqid of the entry's original traction id.
                gwtActionProps.putLongProperty("default_hmec_parent_job", entry.getTractionId().getOriginal().getFqid());
                // This can be an empty string when the goal has no job number of its own.
                gwtActionProps.putProperty("default_property_hmec_project_number", HMECProjectUtil.getNextAvailableChildJobNumber(context, entry));
            }
        }
    }
}
