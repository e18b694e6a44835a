/*
 * Adds a tool that opens a GWT form for a new audit profile, offered only when TomUtil resolves a
 * process from the current scope or view entry. The launched properties carry the process's
 * original id. They carry the process's project when it has exactly one associated project, or no
 * project at all. A view refresh on save is requested when the process is the view's main entry.
 */
package com.bralatix.audit.view;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.tom.TomUtil;
import com.bralatix.view.action.NewArticle;

/**
 * Launches a GWT action to create a new audit profile for the current process.
 */
public final class NewAuditProfile
    extends NewArticle
{

    /**
     * Name of the GWT action property that receives the process id.
     */
    private static final String PROP_NAME_PROCESS = "tom_process";

    public NewAuditProfile( final Configuration configuration )
    {

        super(configuration);
    }

    @Override
    public final ViewActionDisplay createActionDisplay( final Context context )
    {

        return new Display( context );
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    protected final boolean supportsViewBasedEntryCreation()
    {

        // The action requires a target entry and will throw an error otherwise.
        return false;
    }

    private final class Display
        extends NewArticleDisplay
    {

        private Display( final Context context )
        {

            super( context );
        }

        @Override
        public final int showToolMode()
        {
            // Returns -1 when a process is found and 0 otherwise, without consulting the
            // superclass mode.
            return null == getProcess() ? 0 : -1;
        }

        private final Entry getProcess()
        {

            return TomUtil.getProcess( getEntryFromScopeOrView() );
        }

        /**
         * Any attempt to build the non-GWT URL fails here, since only the GWT form is supported.
         */
        @Override
        protected final void modifyNormalNewUrl( final TractionUrl url )
        {

            // Only the GWT form is supported.
            throw new UnsupportedOperationException();
        }

        @Override
        protected final void modifyNormalGwtActionProperties( final GetPutProperty gwtActionProps )
        {

            super.modifyNormalGwtActionProperties( gwtActionProps );

            Entry process = getProcess();

            if ( null == process )
            {

                throw new ConfigurationException( "No process." );
            }

            // With one associated project, the project id is saved; otherwise both project
            // properties set by the superclass are removed, leaving the profile unassigned.
            Project onlyProject = TomUtil.getProcessAssociatedOnlyProject( process );

            if ( null == onlyProject )
            {

                gwtActionProps.removeProperty( "project" );
                gwtActionProps.removeProperty( "projid" );
            }
            else
            {

                SimpleProperties.saveInt( gwtActionProps, "project", onlyProject.getId() );
            }

            gwtActionProps.putLongProperty(
                PROP_NAME_PROCESS,
                process.getOriginalId().getFqid()
            );

            // Refresh the view on save when the profile is created from the main entry.
            if ( process.equals( context.getTractionView().getMainEntry() ) )
            {
                // Asks the form to refresh the view after saving, so the new profile appears on
                // the process being shown.
                gwtActionProps.putProperty( "onsave", "rv" );
            }
        }
    }
}
