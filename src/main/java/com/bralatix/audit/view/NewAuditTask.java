/*
 * Adds a tool that opens a GWT form for a new task, but only when the current scope or view entry
 * is itself an audit finding. The finding's original id goes into the audit_finding property, and
 * the view refreshes on save when the finding is the main entry. Only the GWT form is supported;
 * building the plain URL throws.
 */
package com.bralatix.audit.view;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.view.action.NewArticle;

/**
 * Launches a GWT action to create a new task for the current audit finding.
 */
public final class NewAuditTask
    extends NewArticle
{

    public NewAuditTask( final Configuration configuration)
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
            // Without a finding, mode 0 is reported instead of the superclass mode.
            return null == getFinding() ? 0 : super.showToolMode();
        }

        private final Entry getFinding()
        {

            Entry entryFromScopeOrView = getEntryFromScopeOrView();

            // No related entry is followed here: a finding is found only when the scope or view
            // entry has class audit_finding.
            return SdkServiceUtil.checkRequiredEntryClass( entryFromScopeOrView, "audit_finding" ) ?
                entryFromScopeOrView : null;
        }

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

            Entry finding = getFinding();

            if ( null == finding )
            {

                // Thrown when properties are built without a finding, since view-based creation is
                // turned off.
                throw new ConfigurationException( "No finding." );
            }

            // The finding's original id is stored as a long under audit_finding; the project
            // properties from the superclass are left in place.
            SimpleProperties.saveLong(
                gwtActionProps,
                "audit_finding",
                finding.getOriginalId().getFqid()
            );

            // Refresh the view on save when the task is created from the main entry.
            if ( finding.equals( context.getTractionView().getMainEntry() ) )
            {
                gwtActionProps.putProperty( "onsave", "rv" );
            }
        }
    }
}
