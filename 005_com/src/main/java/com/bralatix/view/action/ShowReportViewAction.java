package com.bralatix.view.action;

import com.google.common.annotations.Beta;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.report.Report;
import com.bralatix.sdk.util.report.ReportGenerator;
import com.bralatix.sdk.view.ViewActionHandler;

import java.util.Arrays;

/**
 * View action that launches the form of a {@link ReportGenerator} through a GWT action.
 *
 * @param <R>
 *            Type of
 *            {@link Report}
 *            produced by the generator.
 */
@Beta
public abstract class ShowReportViewAction<R extends Report> extends AbstractFormLauncherViewAction {
    /**
     * Namespace of the GWT action properties under which the generator name and
     * its form properties are stored.
     */
    public static final String GWT_ACTION_PROP_NAMESPACE_GENERATOR = "generator";

    /**
     * Key in the generator namespace holding the fqid of the original selected entry.
     */
    public static final String GWT_ACTION_SCOPE_PROP_NAME_ENTRY = "entry";

    /**
     * Key in the generator namespace holding the comma-separated project names,
     * or <code>"*"</code> for all projects.
     */
    public static final String GWT_ACTION_SCOPE_PROP_NAME_PROJ = "proj";

    /**
     * Action property naming the {@link ReportGenerator} of the report form to show.
     */
    protected static final String PROP_NAME_GENERATOR = "generator";

    /**
     * Display that shows the report form launcher when a generator with a form
     * factory is available and eligible for the selected entry.
     */
    protected abstract class ShowReportDisplay extends AbstractFormLauncherDisplay {
        protected ShowReportDisplay() {

        }

        @Override
        public final boolean getUseGwtAction() {
            return true;
        }

        @Override
        public final String getGwtActionKey() {
            return "form";
        }

        @Override
        public final boolean showForItems() {
            return false;
        }

        @Override
        public final boolean showForEntries() {
            if (hasGeneratorAndEligibleEntry()) {
                return true;
            }

            return false;
        }

        @Override
        public final boolean showForView() {
            return showForEntries();
        }

        @Override
        public final int showToolMode() {
            int ret = 0;
            // Sets bit 1 for entries and bit 2 for the view. Since showForView equals
            // showForEntries, the result is either 0 or 3.
            if (showForEntries()) {
                ret |= 1;
            }
            if (showForView()) {
                ret |= 2;
            }
            return ret;
        }

        /**
         * Stores the form, display name, generator and scope (entry or projects)
         * in the GWT action properties.
         */
        @Override
        protected void setGwtActionProperties(GetPutProperty gwtActionProps) {
            // Called only when a generator exists, since showing the action requires one; a null
            // generator would throw here.
            final ReportGenerator<R,?> generator = getGenerator();
            SimpleProperties.saveString(gwtActionProps, "form", generator.getGeneratorFormFactory().getName());
            SimpleProperties.saveString(gwtActionProps, "html", generator.getDisplayName());
            final GetPutProperty generatorProps = gwtActionProps.getNamespace(GWT_ACTION_PROP_NAMESPACE_GENERATOR);
            SimpleProperties.saveString(generatorProps, null, generator.getName());
            Entry entry = getEntry();
            if (entry != null  &&  generator.requiresEntry()) {
                generator.setGwtActionPropertiesForGeneratorForm(generatorProps, entry);
                // Stores the fqid of the original entry, so versions of the same entry resolve to
                // one target.
                SimpleProperties.saveLong(generatorProps, GWT_ACTION_SCOPE_PROP_NAME_ENTRY,
                        entry.getTractionId().getOriginal().getFqid());
            } else {
                generator.setGwtActionPropertiesForGeneratorForm(generatorProps, null);
                CJournalRequest jrequest = context.getDefaultJournalRequest();
                // An all-projects request is stored as "*". Otherwise the project names are joined
                // with commas, for example "alpha,beta".
                if (jrequest.includesAllProjects()) {
                    SimpleProperties.saveString(generatorProps, GWT_ACTION_SCOPE_PROP_NAME_PROJ, "*");
                } else {
                    SimpleProperties.saveString(generatorProps, GWT_ACTION_SCOPE_PROP_NAME_PROJ,
                            StringUtil.join(Iterables.transform(Arrays.asList(jrequest.getProjects()), Project::getName), ','));
                }
            }
            modifyGwtActionPropertiesOther(gwtActionProps);
        }

        protected final boolean hasGeneratorAndEligibleEntry() {
            final ReportGenerator<R,?> generator = getGenerator();
            // No generator, or one without a form factory, hides the action, since there is no
            // form to launch.
            if (generator == null) return false;
            if (generator.getGeneratorFormFactory() == null) return false;
            // The entry may be null, so the generator itself must decide what happens with no
            // selection.
            return generator.isEligible(getEntry());
        }

        /**
         * Get the generator to use for this action.
         *
         * @return the generator, or <code>null</code> if none applies.
         */
        protected abstract ReportGenerator<R,?> getGenerator();

        /**
         * @return entry selected in scope or view, maybe <code>null</code>.
         */
        protected Entry getEntry() {
            return getEntryFromScopeOrView();
        }

        /**
         * Hook for setting additional GWT action properties.
         * <p>
         * Implementation is empty.
         */
        protected void modifyGwtActionPropertiesOther(GetPutProperty gwtActionProps) {
        }
    }

    /**
     * This action has no handler.
     */
    @Override
    public ViewActionHandler createActionHandler() {
        throw new UnsupportedOperationException("No ViewActionHandler for " + getName());
    }
}
