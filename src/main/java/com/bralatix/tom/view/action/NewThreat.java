/*
 * Fills the new threat form from the entry in scope or view. A qm_feedback entry is stored as the
 * 'qm_feedback_followup' default. A tom_process entry is stored as the 'tom_process' default, and
 * the process's only project is preselected when the user can author there. After that, onsave is
 * set to 'rv' whatever entry is current. '+:Open' is written as 'tom_overall_status' both in the
 * form defaults and in the top-level action properties.
 */
package com.bralatix.tom.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.tom.TomUtil;
import com.bralatix.view.action.NewArticle;

public final class NewThreat extends NewArticle {

    public NewThreat(final Configuration config) {
        super(config);
    }

    public final ViewActionDisplay createActionDisplay(final Context context) {
        return new NewThreatDisplay(context);
    }

    private final class NewThreatDisplay extends NewArticleDisplay {
        private NewThreatDisplay(final Context context) {
            super(context);
        }

        /**
         * This display does not support the URL-based path; any call throws
         * UnsupportedOperationException.
         */
        protected final void modifyNormalNewUrl(TractionUrl url) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected void modifyNormalGwtActionProperties(
                                                       final GetPutProperty gwtActionProps) {
            super.modifyNormalGwtActionProperties(gwtActionProps);

            applyCurrentEntry(gwtActionProps);

            SimpleProperties
                .saveString(
                            getGwtActionPropertiesFormDefaults(gwtActionProps),
                            "tom_overall_status", "+:Open");

            gwtActionProps.putProperty("onsave", "rv");

            SimpleProperties.saveString(gwtActionProps,
                                        "tom_overall_status", "+:Open");
        }

        private final boolean applyCurrentEntry(
                                                final GetPutProperty gwtActionProps) {
            // Returns true for qm_feedback and tom_process entries; a null entry or any other
            // class writes nothing and returns false.
            boolean rv = false;
            final Entry entry = getEntryFromScopeOrView();
            if (entry == null) {
                return rv;
            }

            final EntryClass entryClass = entry.getEntryClass();
            switch (entryClass.getName()) {
            case "qm_feedback": {
                setDefault(gwtActionProps, entry, "qm_feedback_followup");
                rv = true;
            }
                break;
            case "tom_process": {
                setDefault(gwtActionProps, entry, "tom_process");
                rv = true;

                // try to guess/set the project
                final Project project = TomUtil
                    .getProcessAssociatedOnlyProject(entry);
                // The single associated project replaces 'project' only if the user can author
                // into it; otherwise the superclass value stays.
                if (project != null
                    && this.context.getSecurityManager()
                        .checkAuthorQ(project)) {
                    SimpleProperties.saveInt(gwtActionProps, "project",
                                             project.getId());
                }
            }
                break;
            }

            return rv;
        }

        /**
         * Saves the entry's original fqid as a long default under the given field name.
         */
        private final void setDefault(final GetPutProperty gwtActionProps,
                                      final Entry entry, final String name) {
            SimpleProperties.saveLong(
                                      getGwtActionPropertiesFormDefaults(gwtActionProps), name,
                                      entry.getOriginalId().getFqid());
        }
    }
}
