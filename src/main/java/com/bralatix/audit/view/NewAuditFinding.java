/*
 * Adds a new-entry tool for audit findings. It is offered only when AuditUtil resolves an audit
 * event from the current scope or view entry. When the GWT form is launched, the event's original
 * id goes into the audit_event property and the project properties are removed.
 */
package com.bralatix.audit.view;

import com.bralatix.audit.AuditUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.view.action.NewArticle;

/**
 * Launches a GWT action to create a new audit finding for the current audit event.
 */
public final class NewAuditFinding
    extends NewArticle
{

    public NewAuditFinding( final Configuration configuration)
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
            // No event means mode 0 instead of the superclass mode, so the tool depends entirely
            // on getEvent.
            return hasEvent() ? super.showToolMode() : 0;
        }

        @Override
        public final String getToolDisplayName()
        {

            return getNewEntryActionDisplayText( getEntryClass() );
        }

        private final Entry getEvent()
        {

            // Resolved again on each call, so visibility and the launched properties both use the
            // event found from the current entry.
            return AuditUtil.getEvent( getEntryFromScopeOrView() );
        }

        private final boolean hasEvent()
        {

            return null != getEvent();
        }

        @Override
        protected final void modifyNormalGwtActionProperties( final GetPutProperty gwtActionProps )
        {

            // The superclass properties are applied first, as in the other new-entry
            // actions.
            super.modifyNormalGwtActionProperties( gwtActionProps );
            Entry event = getEvent();

            if ( null == event )
            {

                // Guards the property step separately, since view-based creation is disabled and
                // an event is required.
                throw new ConfigurationException( "No audit event." );
            }

            // Project properties set by the superclass are dropped, so the form is tied to the
            // event rather than a project.
            gwtActionProps.removeProperty( "project" );
            gwtActionProps.removeProperty( "projid" );

            // The original id is sent, not the id of the resolved entry itself.
            gwtActionProps.putLongProperty(
                "audit_event",
                event.getOriginalId().getFqid()
            );
        }
    }
}
