/*
 * Extends the new-IP action so that, when it is triggered from an audit finding, the form opens
 * with the finding and its related entries filled in. It sets default label values for the finding
 * and for the process, profile and event found from it. The values are written where the dialog
 * will read them.
 */
package com.bralatix.audit.view;

import com.bralatix.audit.AuditUtil;
import com.bralatix.cisystem.view.action.NewIP;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.tom.TomUtil;
import com.bralatix.view.action.AbstractFormLauncherViewAction;

public final class NewAuditFindingIP
    extends NewIP
{

    public NewAuditFindingIP( final Configuration configuration)
    {

        super(configuration);
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public ViewActionDisplay createActionDisplay( final Context context )
    {

        return new NewAuditInnovationIPDisplay( context );
    }

    private final class NewAuditInnovationIPDisplay
        extends NewIPDisplay
    {

        private NewAuditInnovationIPDisplay( final Context context )
        {

            super( context );
        }

        @Override
        protected final void modifyNormalGwtActionPropertiesForOtherTrigger(
            final GetPutProperty gwtActionProps,
            final Entry otherEntry
        )
        {
            // Other trigger entries are left alone; only audit findings get the extra defaults.
            if ( !SdkServiceUtil.checkRequiredEntryClass( otherEntry, "audit_finding" ) )
            {
                return;
            }

            // For a setup dialog, the defaults go into the "next" namespace so they reach the form
            // that follows setup; otherwise they go on the top-level properties.
            GetPutProperty namespace = AbstractFormLauncherViewAction.FormDialogType.FORM_SETUP.equals( getFormDialogType() ) ?
                gwtActionProps.getNamespace( "next" ) : gwtActionProps;

            // Triggered from an audit finding.
            setDefaultEntryLabelNameBucketValue(
                namespace,
                otherEntry,
                "audit_finding",
                "audit_finding"
            );

            // The process, profile and event are each looked up from the finding, and each one
            // fills its own matching bucket.
            setDefaultEntryLabelNameBucketValue(
                namespace,
                TomUtil.getProcess( otherEntry ),
                "tom_process",
                "tom_process"
            );

            setDefaultEntryLabelNameBucketValue(
                namespace,
                AuditUtil.getProfile( otherEntry ),
                "audit_profile",
                "audit_profile"
            );

            setDefaultEntryLabelNameBucketValue(
                namespace,
                AuditUtil.getEvent( otherEntry ),
                "audit_event",
                "audit_event"
            );
        }
    }
}
