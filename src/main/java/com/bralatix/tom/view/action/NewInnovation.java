/*
 * Prepares the new-entry form for innovation entries by writing GWT action properties. The
 * inherited NewArticleDisplay logic runs first, and then defaults are taken from the entry
 * currently in scope or view. A feedback, process or risk entry has its original fqid stored as a
 * form default, and a process also preselects its project. Every form then gets the fixed tag
 * default from setBasicFormProperties, which is public and static and needs no display instance.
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

public final class NewInnovation extends NewArticle {

    public NewInnovation(final Configuration config) {
        super(config);
    }

    public final ViewActionDisplay createActionDisplay(final Context context) {
        return new NewInnovationDisplay(context);
    }

    public static final void setBasicFormProperties(final Context context,
                                                    final GetPutProperty gwtActionProps) {

        // Writes the quoted tag value under a null key in the 'tags' namespace of the form
        // defaults, so the tag is set whether or not an entry was applied.
        getGwtActionPropertiesFormDefaults(gwtActionProps)
            .getNamespace("tags").putProperty(null, "+:\"to do\"");
    }

    private final class NewInnovationDisplay extends NewArticleDisplay {
        private NewInnovationDisplay(final Context context) {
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
            // The superclass runs first, so the entry-specific defaults and the tag are written
            // after whatever it sets.
            super.modifyNormalGwtActionProperties(gwtActionProps);
            if (applyCurrentEntry(gwtActionProps)) {
                // if we are anchored on an entry, set the onsave value to
                // go return to to it
                gwtActionProps.putProperty("onsave", "rv");
            }
            setBasicFormProperties(context, gwtActionProps);
        }

        /**
         * Returns true only when the current entry is a qm_feedback, tom_process or tom_risk
         * entry. For a null entry or any other class nothing is written and false is returned, so
         * onsave keeps whatever the superclass set.
         */
        private final boolean applyCurrentEntry(
                                                final GetPutProperty gwtActionProps) {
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
                setDefault(gwtActionProps, entry, "tom_innovation_target");
                rv = true;

                // try to guess/set the project
                final Project project = TomUtil
                    .getProcessAssociatedOnlyProject(entry);
                // A project is used only when the helper finds one the process maps to alone.
                // 'project' receives the project's name, while the team default receives its
                // numeric id. When the helper returns null, both are left unset.
                if (project != null) {
                    gwtActionProps.putProperty("project", project.getName());
                    getGwtActionPropertiesFormDefaults(gwtActionProps)
                    .putIntProperty("tom_innovation_mbu_team",
                                    project.getId());
                }
            }
                break;
            case "tom_risk": {
                setDefault(gwtActionProps, entry, "tom_innovation_target");
                rv = true;
            }
                break;
            }

            return rv;
        }

        /**
         * Stores the entry's original fqid as a long default under the given field name; for
         * example, a feedback entry goes under 'qm_feedback_followup'.
         */
        private final void setDefault(final GetPutProperty gwtActionProps,
                                      final Entry entry, final String name) {
            SimpleProperties.saveLong(
                                      getGwtActionPropertiesFormDefaults(gwtActionProps), name,
                                      entry.getOriginalId().getFqid());
        }
    }
}
