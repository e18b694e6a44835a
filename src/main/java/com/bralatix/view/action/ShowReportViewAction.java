package com.bralatix.view.action;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.report.Report;
import com.bralatix.sdk.util.report.ReportGenerator;
import com.bralatix.sdk.view.ViewActionHandler;

/**
 * Base class for all the report type actions.
 * 
 *
 * @param <R> the report type
 */
@Beta
public abstract class ShowReportViewAction<R extends Report> extends AbstractFormLauncherViewAction {

    protected abstract class ShowReportDisplay extends AbstractFormLauncherDisplay {

        protected ShowReportDisplay(Context context) {
            super(context);
        }

        /**
         * @see com.bralatix.view.action.AbstractFormLauncherViewAction.AbstractFormLauncherDisplay#getUseGwtAction()
         */
        @Override
        public final boolean getUseGwtAction() {
            return true;
        }

        /**
         * @see com.bralatix.view.action.AbstractFormLauncherViewAction.AbstractFormLauncherDisplay#getGwtActionKey()
         */
        @Override
        public final String getGwtActionKey() {
            return "form";
        }

        /**
         * @see com.bralatix.sdk.view.ViewAction.AbstractViewActionDisplay#showForItems()
         */
        @Override
        public final boolean showForItems() {
            return false;
        }

        /**
         * @see com.bralatix.sdk.view.ViewAction.AbstractViewActionDisplay#showForEntries()
         */
        @Override
        public final boolean showForEntries() {
            if (hasGeneratorAndEligibleEntry()) {
                return true;
            }

            return false;
        }

        /**
         * @see com.bralatix.sdk.view.ViewAction.AbstractViewActionDisplay#showForView()
         */
        @Override
        public final boolean showForView() {
            return showForEntries();
        }

        /**
         * @see com.bralatix.sdk.view.ViewAction.ToolViewActionDisplay#showToolMode()
         */
        @Override
        public final int showToolMode() {
            int ret = 0;
            if (showForEntries()) {
                ret |= 1;
            }
            if (showForView()) {
                ret |= 2;
            }
            return ret;
        }

        /**
         * @see com.bralatix.view.action.AbstractFormLauncherViewAction.AbstractFormLauncherDisplay#setGwtActionProperties(com.bralatix.sdk.props.GetPutProperty)
         */
        @Override
        protected void setGwtActionProperties(GetPutProperty gwtActionProps) {
            ReportGenerator<R, ?> generator = getGenerator();
            SimpleProperties.saveString(gwtActionProps, "form", generator.getGeneratorFormFactory().getName());
            SimpleProperties.saveString(gwtActionProps, "html", generator.getDisplayName());

            GetPutProperty generatorProps = gwtActionProps.getNamespace(GWT_ACTION_PROP_NAMESPACE_GENERATOR);
            SimpleProperties.saveString(generatorProps, null, generator.getName());
            Entry entry = getEntry();
            if (entry == null || !generator.requiresEntry()) {
                generator.setGwtActionPropertiesForGeneratorForm(generatorProps, null);
                CJournalRequest jrequest = context.getDefaultJournalRequest();
                if (jrequest.includesAllProjects()) {
                    SimpleProperties.saveString(generatorProps, GWT_ACTION_SCOPE_PROP_NAME_PROJ, "*");
                } else {
                    SimpleProperties.saveString(generatorProps, GWT_ACTION_SCOPE_PROP_NAME_PROJ,
                        StringUtil.join(jrequest.getProjects().stream().map(Project::getName),
                            ','));
                }
            } else {
                generator.setGwtActionPropertiesForGeneratorForm(generatorProps, entry);
                SimpleProperties.saveLong(generatorProps, GWT_ACTION_SCOPE_PROP_NAME_ENTRY,
                    entry.getTractionId().getOriginal().getFqid());
            }
            modifyGwtActionPropertiesOther(gwtActionProps);
        }

        /**
         * @return true if the generator for this type of report exists and
         *         current context contains an eligible entry
         */
        protected final boolean hasGeneratorAndEligibleEntry() {
            ReportGenerator<R, ?> generator = getGenerator();
            if (generator == null) {
                return false;
            }
            if (generator.getGeneratorFormFactory() == null) {
                return false;
            }
            return generator.isEligible(getEntry());
        }

        /**
         * @return the generator for this report, or null if there is none in the current context
         */
        protected abstract ReportGenerator<R, ?> getGenerator();

        /**
         * @return the entry to use for this report
         */
        protected Entry getEntry() {
            return getEntryFromScopeOrView();
        }

        /**
         * Override for non-entry scope stuff like list of projects.
         * 
         * @param gwtActionProps
         */
        protected void modifyGwtActionPropertiesOther(GetPutProperty gwtActionProps) {
            // default is noop
        }
    }

    /**
     * Namespace used to record the generator for the report.
     */
    public static final String GWT_ACTION_PROP_NAMESPACE_GENERATOR = "generator";

    /**
     * Used to record the comma-separated project names, or "*" for all projects, for the optional scope.
     */
    public static final String GWT_ACTION_SCOPE_PROP_NAME_PROJ = "proj";

    /**
     * Used to record the fqid of the target entry for the optional scope.
     */
    public static final String GWT_ACTION_SCOPE_PROP_NAME_ENTRY = "entry";

    /**
     * Name of the generator to use for this report, it's an
     * {@link com.bralatix.sdk.util.report.ReportGenerator} with a
     * corresponding form.
     */
    protected static final String PROP_NAME_GENERATOR = "generator";

    /**
     * @param config the config details for the instance
     */
    public ShowReportViewAction(Configuration config) {
        super(config);
    }

    /**
     * Report actions have no handler.
     * 
     * @see com.bralatix.view.action.AbstractFormLauncherViewAction#createActionHandler(com.bralatix.sdk.Context)
     */
    @Override
    public ViewActionHandler createActionHandler(Context context) {
        throw new UnsupportedOperationException("No ViewActionHandler for " + getName());
    }
}
