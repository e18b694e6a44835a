package com.ralvelin.pm.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.view.action.NewArticle;

/**
 * New article action for the ISProjects project. It can be configured to require
 * a project:* label on the target {@link Entry}, which is then passed on to the editor.
 */
public final class NewISProjectsEntry extends NewArticle {
    
    /**
     * Tool display that offers the new-article action only when the ISProjects author checks and
     * the optional project label requirement all pass.
     */
    protected class Display extends NewArticle.NewArticleDisplay {
        
        // whether the logic wants us to prompt for a label
        private final boolean requiresProjectLabel;

        private Display(Context context, boolean rpl) {
            super(context);
            this.requiresProjectLabel = rpl;
        }

        /**
         * -1 shows the tool and 0 hides it; all four conditions must hold.
         */
        public final int showToolMode() {
            Project isProjects = context.getSdkFactory().createProject("ISProjects");
            if (isProjects.isValid() && context.getSecurityManager().checkAuthorQ(isProjects) 
                && getEntryClass().canAuthor(context, null) && hasRequiredProjectLabelName()) {
                return -1;
            } else {
                return 0;
            }
        }
        
        /**
         * @return true if no project label is required, or if the target {@link Entry}
         *  has a project:* label. Else false.
         */
        private final boolean hasRequiredProjectLabelName() {
            if (!this.requiresProjectLabel) {
                return true;
            }
            
            // Null also covers an invalid ISProjects project, which hides the tool when a label is
            // required.
            LabelName labelName = getProjectLabelName(getEntry());
            if (labelName == null) {
                return false;
            }
            
            return true;
        }

        /**
         * Passes the required project label, if any, to the GWT action as its default project.
         * 
         * @see com.bralatix.view.action.NewArticle.NewArticleDisplay#modifyNormalGwtActionProperties(com.bralatix.sdk.props.GetPutProperty)
         */
        @Override
        protected void modifyNormalGwtActionProperties(GetPutProperty gwtActionProps) {
            super.modifyNormalGwtActionProperties(gwtActionProps);
            LabelName requiredLabelName = getRequiredProjectLabelName();
            
            if (requiredLabelName != null) {
                // The same label is supplied to the GWT editor under the form property read by
                // PMOProjectFormTag.
                gwtActionProps.putProperty("default_ralvelin_project", requiredLabelName.getRapidSelectorFormat());
            }
        }
        
        protected boolean useTIP() {
            return false;
        }
        
        /**
         * Hook to modify the URL to include appropriate edit labels, if necessary and/or selectable.
         */
        @Override
        protected void modifyNormalNewUrl(TractionUrl url) {
            super.modifyNormalNewUrl(url);
            
            LabelName requiredLabelName = getRequiredProjectLabelName();
            if (requiredLabelName != null) {
                // The non-GWT editor gets the label through the URL instead, in the same rapid
                // selector format.
                url.setParameter("edit_labels", requiredLabelName.getRapidSelectorFormat());
            }
        }
        
        /**
         * Only returns a value if a project label is required and there is a project:* label
         * of ISProjects on the target {@link Entry} (see {@link #getEntry()}).
         * 
         * @return the first such project:* label name if found, otherwise null.
         */
        private final LabelName getRequiredProjectLabelName() {
            if (!this.requiresProjectLabel) {
                return null;
            }
            return getProjectLabelName(getEntry());
        }
        
        /**
         * @return the current entry of the scope, or the main entry of the view if there is none
         */
        private final Entry getEntry() {
            // Falls back to the view's main entry; the result may still be null.
            Entry entry = context.getCurrentScope().getCurrentEntry();
            if (entry == null) {
                entry = context.getTractionView().getMainEntry();
            }
            return entry;
        }
        
        /**
         * @param entry - the target to look on for the label name
         * @return the first project:* label name of ISProjects on the {@link Entry}, or null if
         *  there is none or the ISProjects project is not valid.
         */
        private final LabelName getProjectLabelName(Entry entry) {
            Project parent = context.getSdkFactory().createProject("ISProjects");
            if (entry == null || !parent.isValid()) {
                return null;
            }
            
            // Only normal labels of the title item are searched, and the first match in iteration
            // order is returned.
            LabelIterator labels = entry.getTitleItem().getLabels().getNormal();
            while (labels.hasNext()) {
                Label label = labels.next();
                LabelName labelName = label.getLabelName();
                // Uses the short name here, whereas PMOProjectFormTag matches on the local name.
                if (labelName.getProject().equals(parent)
                        && labelName.getShortName().startsWith("project:")) {
                    return labelName;
                }
            }
            
            return null;
        }
    }
    
    public NewISProjectsEntry(Configuration configuration) {
        super(configuration);
    }
    
    @Override
    public ViewActionDisplay createActionDisplay(Context context) {
        // Read once per display; a missing property gives the default of loadBoolean without a
        // default argument.
        boolean requireProjectLabel = SimpleProperties.loadBoolean(getConfiguration(), "ralvelin_require_project_label");
        return new Display(context, requireProjectLabel);
    }

}
