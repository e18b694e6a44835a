/*
 * Adds a tool action on an audit event that redirects to the email form, addressed to every entry
 * AuditUtil lists for approval. Display shows the action only as a tool, only on an audit event
 * and only when the user can email. Handler resolves the audit event from the first standard URL
 * target. It then places a copied URL on the context with links, labels and related content turned
 * off and an approval title set. The email URL is built from that context and the approval
 * entries' ids, so updateUrl has to run before getEmailArticlesUrl.
 */
package com.bralatix.audit.view;

import com.bralatix.audit.AuditUtil;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;
import com.bralatix.sdk.view.ViewCompleteException;
import com.bralatix.view.action.Email;

import java.util.LinkedHashSet;
import java.util.SequencedSet;
import java.util.stream.Collectors;

/**
 * Opens an email form for an approval request of an audit event, targeting all entries of the
 * audit that are up for approval.
 */
public final class NewExternalAuditApprovalRequest
    extends Email
{

    public NewExternalAuditApprovalRequest( final Configuration config )
    {

        super( config );
    }

    @Override
    public ViewActionDisplay createActionDisplay( final Context context )
    {

        return new Display( context );
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public ViewActionHandler createActionHandler( final Context context )
    {

        return new Handler( context );
    }

    /**
     * Action Display.
     */
    private final class Display
        extends EmailDisplay
    {

        public Display( final Context context )
        {

            super(context);
        }

        @Override
        public final boolean showForEntries()
        {

            // Never listed among entry actions; together with showForView this leaves the tool
            // mode as the only place it appears.
            return false;
        }

        @Override
        public final boolean showForView()
        {

            return false;
        }

        @Override
        public final int showToolMode()
        {

            // Mode 1 needs both an audit event as the current entry and permission to email;
            // otherwise mode 0.
            return ( hasCurrentAudit() && canEmail() ) ? 1 : 0;
        }

        @Override
        public final String getEntryDisplayName()
        {

            // The entry, view and tool names all use the same message key.
            return i18n.msg( "@tom", "action_NewExternalAuditApprovalRequest" );
        }

        @Override
        public final String getViewDisplayName()
        {

            return i18n.msg( "@tom", "action_NewExternalAuditApprovalRequest" );
        }

        @Override
        public final String getToolDisplayName()
        {

            return i18n.msg( "@tom", "action_NewExternalAuditApprovalRequest" );
        }

        private final boolean hasCurrentAudit()
        {

            Entry entryFromScopeOrView = getEntryFromScopeOrView();

            // True only when the scope or view entry is itself of class audit_event.
            return SdkServiceUtil.checkRequiredEntryClass( entryFromScopeOrView, "audit_event" );
        }
    }

    /**
     * Action handler. Redirects to the email form for the entries of the audit that are up for
     * approval.
     */
    @SuppressWarnings( "unchecked")
    private final class Handler
        extends ViewAction.RedirectViewActionHandler
    {

        public Handler( final Context context )
        {

            super(context);
        }

        /**
         *
         * {@inheritDoc}
         */
        @Override
        protected final String getRedirectUrl()
        {

            // The audit is resolved first, because both the URL update and the target list depend
            // on it.
            Entry audit = getAudit();

            updateUrl( audit );

            return getEmailArticlesUrl( context, getTargets( audit ) );
        }

        private final Entry getAudit()
        {

            // Only the first standard URL target is used; any further targets are ignored.
            SequencedSet<? extends TractionId> targets =
                ViewAction.getStandardUrlTargets( context );

            if ( targets.isEmpty() )
            {

                // An empty target set stops the redirect, since there is no audit to build the
                // request from.
                throw new ConfigurationException( "No targets." );
            }

            Entry auditEvent;

            try
            {

                // Loads the entry by the target's original id through a clean journal request from
                // the context.
                auditEvent = context.getJournal().getEntry(
                    targets.getFirst().getOriginal(),
                    context.createCleanJournalRequest()
                );
            }
            catch ( AuthenticationException ae )
            {

                // An authentication failure sends a login prompt and then ends the view with
                // ViewCompleteException instead of returning a URL.
                TractionSecurityException.sendLoginPrompt( ae, context );
                throw new ViewCompleteException();
            }
            catch ( TractionRuntimeException tre )
            {
                // Runtime exceptions of the platform's own type pass through unchanged, so they
                // are not wrapped a second time below.
                throw tre;
            }
            catch ( Exception e )
            {

                // Any other exception is converted to a TractionRuntimeException.
                throw TractionRuntimeException.fromException( e );
            }

            if ( !SdkServiceUtil.checkRequiredEntryClass(
                    auditEvent,
                    "audit_event"
                ) )
            {

                // The loaded target must be an audit event; otherwise a message naming its id is
                // raised.
                throw new MessageException( auditEvent.getTractionId() + " is not an audit." );
            }

            return auditEvent;
        }

        private final void updateUrl( final Entry audit )
        {

            // Works on a copy and installs it with setUrl, so the changes reach the context only
            // as a whole.
            TractionUrl url = context.getUrl().copy();

            url.putBooleanProperty( "edit_email_include_links", false );
            url.putBooleanProperty( "edit_email_include_labels", false );
            url.putBooleanProperty( "edit_email_include_related", false );
            // For an audit titled "Plant Review", the email title becomes "Approval Request: Plant
            // Review".
            url.putProperty( "edit_title", "Approval Request: " + audit.getTitleText() );

            context.setUrl( url );
        }

        private final SequencedSet<? extends TractionId> getTargets( final Entry audit )
        {

            // Collecting into a LinkedHashSet keeps AuditUtil's order and drops repeated ids, so
            // each approval entry is addressed once.
            return AuditUtil.getAllEntriesForApproval( audit ).stream()
                .map( Entry::getTractionId )
                .collect( Collectors.toCollection( LinkedHashSet::new ) );
        }
    }
}
